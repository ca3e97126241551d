/*
 * Lays out up to MAX_USER video tiles in a grid, with one RelativeLayout container per uid, and
 * keeps a matching list of player ids and hidden flags for callers. Three structures share the
 * state: mUidList sets the grid order, mUserViewList maps each listed uid to its container, and
 * playerIds maps uids to player ids given through addUserInfo. Adding, replacing or removing a
 * tile edits the first two, then rebuilds the whole grid, which also rebuilds videoOrder.
 * setConfig and calculateSizes must run before the first tile is added, because getParams reads
 * their values.
 */
package com.torsarix.agora.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import com.torsarix.utils.DorianUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VideoGridContainer extends GridLayout {
    private static final int STAT_LEFT_MARGIN = 34;
    /**
     * Cap on tiles: when the grid is full, the local user evicts the first entry, but a new remote
     * user is dropped.
     */
    private static final int MAX_USER = 10;
    /**
     * addUserVideoView and getVideoView search this map by value to turn a player id back into a
     * uid, taking the first match in HashMap iteration order.
     */
    private Map<Integer, String> playerIds = new HashMap<>();
    private SparseArray<ViewGroup> mUserViewList = new SparseArray<>(MAX_USER);
    /**
     * Grid order of uids; every uid here needs a container in mUserViewList, since
     * updateVideoOrder and layout dereference it without a null check.
     */
    private List<Integer> mUidList = new ArrayList<>(MAX_USER);
    /**
     * Entry i describes the i-th grid cell, because both writers walk mUidList in order.
     */
    private List<VideoData> videoOrder = new ArrayList<>(MAX_USER);
    FrameLayout frameLayout;

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoGridContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VideoGridContainer(Context context, FrameLayout frameLayout) {
        super(context);
        init();
        this.frameLayout = frameLayout;

        Log.d("AGORA", "INIT VideoGridContainer");
    }

    private int layoutWidth = 0;
    private int layoutHeight = 0;

    private int MAX_ITEMS_PER_ROW;
    private float MARGIN_WIDTH_PERCENT;
    private float X_BUFFER_PERCENT;
    private float Y_BUFFER_PERCENT;
    private float MAX_VIDEO_WIDTH;
    private float VIDEO_HEIGHT_RATIO;
    private float STARTING_Y;

    private void init() {
        int resID = DorianUtils.getDrawable("live_room_bg");
        setBackgroundResource(resID);
    }

    /**
     * Missing keys fall back to the defaults given here; the percent values are fractions of the
     * container size, so 0.02 means 2%.
     */
    public void setConfig(JSONObject config) {
        MAX_ITEMS_PER_ROW = config.optInt("MAX_ITEMS_PER_ROW", 6);
        MARGIN_WIDTH_PERCENT = (float) config.optDouble("MARGIN_WIDTH_PERCENT", 0.02f);
        X_BUFFER_PERCENT = (float) config.optDouble("X_BUFFER_PERCENT", 0.01f);
        Y_BUFFER_PERCENT = (float) config.optDouble("Y_BUFFER_PERCENT", 0.01f);
        MAX_VIDEO_WIDTH = (float) config.optDouble("MAX_VIDEO_WIDTH", 0.25f);
        VIDEO_HEIGHT_RATIO = (float) config.optDouble("VIDEO_HEIGHT_RATIO", 1f);
        STARTING_Y = (float) config.optDouble("STARTING_Y", 0.11f);
    }

    /**
     * Only stores the size; the new values take effect at the next grid rebuild.
     */
    public void calculateSizes(int width, int height) {
        layoutWidth = width;
        layoutHeight = height;
    }

    /**
     * Refreshes videoOrder but does not rebuild the grid, so tile views stay where they are.
     */
    public void addUserInfo(int uid, String playerId) {
        playerIds.put(uid, playerId);
        updateVideoOrder();
    }

    /**
     * Recomputes videoOrder without re-adding views; uids with no registered player id get an
     * empty string.
     */
    public void updateVideoOrder() {
        videoOrder.clear();
        int count = mUidList.size();
        for (int i = 0; i < count; i++) {
            Integer uid = mUidList.get(i);
            String playerId = playerIds.containsKey(uid) ? playerIds.get(uid) : "";
            boolean hide = mUserViewList.get(uid).getVisibility() != View.VISIBLE;
            VideoData vdata = new VideoData(playerId, hide);
            videoOrder.add(vdata);
        }
    }
    public List<VideoData> getVideoOrder() {
        return videoOrder;
    }

    /**
     * A player id that no uid maps to makes the call do nothing, so addUserInfo must come first.
     */
    public void addUserVideoView(String playerId, ViewGroup videoWindow) {
        if (videoWindow == null) return;

        int uid = -1;
        for (Map.Entry<Integer, String> item : playerIds.entrySet()) {
            if (item.getValue().equals(playerId)) {
                uid = item.getKey();
                break;
            }
        }
        if (uid == -1) return;

        ViewGroup view = mUserViewList.get(uid, null);
        // An existing tile gets the window as an extra child, and getVideoView still returns child
        // 0.
        if (view != null) {
            view.addView(videoWindow, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            requestGridLayout();
            return;
        }

        int index;
        // Uid 0 counts as the local user: its old entry is dropped, and a full grid evicts its
        // first entry so the local tile can go in front.
        if (uid == 0) {
            if (mUidList.contains(0)) {
                mUidList.remove(Integer.valueOf(0));
                mUserViewList.remove(0);
            }

            if (mUidList.size() == MAX_USER) {
                // remove(0) with an int literal removes by position, unlike
                // remove(Integer.valueOf(0)) above, which removes the uid 0.
                int evicted = mUidList.remove(0);
                mUserViewList.remove(evicted);
            }

            index = 0;
        } else if (mUidList.contains(uid)) {
            mUidList.remove(Integer.valueOf(uid));
            mUserViewList.remove(uid);

            // With MAX_USER (10) entries still listed, index is -1 and the window is not added at
            // all.
            index = mUidList.size() < MAX_USER ? uid : -1;
        } else
            index = mUidList.size() < MAX_USER ? uid : -1;

        // index is 0 for front insertion, the uid itself for appending, or -1 to skip.
        if (index == 0) {
            mUidList.add(0, Integer.valueOf(uid));
        } else if (index != -1) {
            mUidList.add(Integer.valueOf(uid));
        }

        if (index != -1) {
            // The window gets a tile container like createVideoView's, so getVideoView finds it.
            RelativeLayout container = new RelativeLayout(getContext());
            container.addView(videoWindow, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mUserViewList.append(uid, container);
            requestGridLayout();
        }
    }

    /**
     * Follows the same placement rules as addUserVideoView; local always drops the uid-0 entry and
     * puts the given uid in front, and a remote uid of 0 also lands in front because index takes
     * the uid value.
     */
    public void addUserVideoSurface(int uid, SurfaceView surface, boolean local) {
        if (surface == null) return;
        int index;
        if (local) {
            if (mUidList.contains(0)) {
                mUidList.remove(Integer.valueOf(0));
                mUserViewList.remove(0);
            }

            if (mUidList.size() == MAX_USER) {
                int evicted = mUidList.remove(0);
                mUserViewList.remove(evicted);
            }
            index = 0;
        } else if (mUidList.contains(uid)) {
            mUidList.remove(Integer.valueOf(uid));
            mUserViewList.remove(uid);

            index = mUidList.size() < MAX_USER ? uid : -1;
        } else
            index = mUidList.size() < MAX_USER ? uid : -1;

        if (index == 0) {
            mUidList.add(0, Integer.valueOf(uid));
        } else if (index != -1) {
            mUidList.add(Integer.valueOf(uid));
        }

        if (index != -1) {
            mUserViewList.append(uid, createVideoView(surface, local));
            requestGridLayout();
        }
    }

    /**
     * Returns the inner window, child 0 of the tile container, or null if the player id is unknown
     * or has no tile.
     */
    public ViewGroup getVideoView(String playerId) {
        int uid = -1;
        for (Map.Entry<Integer, String> item : playerIds.entrySet()) {
            if (item.getValue().equals(playerId)) {
                uid = item.getKey();
                break;
            }
        }
        if (uid >= 0) {
            ViewGroup view = mUserViewList.get(uid, null);
            if (view != null) {
                return (ViewGroup) view.getChildAt(0);
            }
        }
        return null;
    }

    /**
     * The inner layout holds the surface and is what getVideoView returns; the outer one is the
     * tile whose visibility hide and show toggle, and remote tiles start INVISIBLE until
     * showUserVideo.
     */
    private ViewGroup createVideoView(SurfaceView surface, boolean local) {
        RelativeLayout videoWindow = new RelativeLayout(getContext());
        videoWindow.setId(surface.hashCode());
        RelativeLayout.LayoutParams windowLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoWindow.addView(surface, windowLayout);

        if (!local) videoWindow.setVisibility(View.VISIBLE);

        RelativeLayout container = new RelativeLayout(getContext());
        container.addView(videoWindow, windowLayout);
        if (!local) container.setVisibility(View.INVISIBLE);
        return container;
    }

    /**
     * With local set, it acts on the uid-0 tile when one exists and otherwise falls back to uid;
     * videoOrder keeps its old hide flags until updateVideoOrder or a rebuild.
     */
    public void hideUserVideo(int uid, boolean local) {
        if (local && mUidList.contains(0)) {
            ViewGroup local_view = mUserViewList.get(0);
            local_view.setVisibility(View.INVISIBLE);
        } else if (mUidList.contains(uid)) {
            ViewGroup vg = mUserViewList.get(uid);
            vg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors hideUserVideo, including the fallback to uid and the unchanged videoOrder.
     */
    public void showUserVideo(int uid, boolean local) {
        if (local && mUidList.contains(0)) {
            ViewGroup local_view = mUserViewList.get(0);
            local_view.setVisibility(View.VISIBLE);
        } else if (mUidList.contains(uid)) {
            ViewGroup vg = mUserViewList.get(uid);
            vg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores the local flag; returns null when no player id was registered for uid.
     */
    public String getPlayerIdForUid(int uid, boolean local) {
        if (playerIds.containsKey(uid)) {
            return playerIds.get(uid);
        }
        return null;
    }

    /**
     * Rebuilds the grid even when nothing matched, which also refreshes videoOrder.
     */
    public void removeUserVideo(int uid, boolean local) {
        if (local && mUidList.contains(0)) {
            mUidList.remove(Integer.valueOf(0));
            mUserViewList.remove(0);
        } else if (mUidList.contains(uid)) {
            mUidList.remove(Integer.valueOf(uid));
            mUserViewList.remove(uid);
        }

        requestGridLayout();
    }
    // # rebuild the grid from the current uid list
    private void requestGridLayout() {
        // Every tile is detached and re-added in list order, so a moved tile lands in its new
        // cell.
        removeAllViews();
        layout(mUidList.size());
    }

    private void layout(int size) {
        videoOrder.clear();
        if (size > 0) {
            GridLayout.LayoutParams[] params = getParams(size);
            for (int i = 0; i < size; i++) {
                Integer uid = mUidList.get(i);

                addView(mUserViewList.get(uid), params[i]);

                String playerId = playerIds.containsKey(uid) ? playerIds.get(uid) : "";
                // The hide flag is the container's visibility at the moment of the rebuild.
                boolean hide = mUserViewList.get(uid).getVisibility() != View.VISIBLE;
                VideoData vdata = new VideoData(playerId, hide);
                videoOrder.add(vdata);
            }
        }
    }

    // # size and position of each video view in the grid
    private GridLayout.LayoutParams[] getParams(int size) {
        // Both stay 0 if calculateSizes was never called, which gives every tile zero size.
        int containerWidth = layoutWidth;
        int containerHeight = layoutHeight;

        // If setConfig never ran, MAX_ITEMS_PER_ROW is 0, so gridSize becomes 0 and size /
        // gridSize below throws ArithmeticException.
        int gridSize = size > MAX_ITEMS_PER_ROW ? MAX_ITEMS_PER_ROW : size;
        int margin_width = (int) (MARGIN_WIDTH_PERCENT * containerWidth);

        // With the defaults and a 1000x800 container: margin_width 20, maxSize = min(0.25, 0.1667
        // - 0.01) = 0.1567, width = 960 x 0.1567 = 150, videoWindowMargin = (960 - 900) / 7 = 8,
        // height 150.
        float maxSize = Math.min(MAX_VIDEO_WIDTH, ((100f / MAX_ITEMS_PER_ROW) / 100f) - X_BUFFER_PERCENT);
        int width = ( int ) ((containerWidth - (2 * margin_width)) * maxSize);

        // Splits the leftover width evenly into gridSize + 1 gaps, one before each tile and one
        // after the last.
        int videoWindowMargin = ( int ) ((containerWidth - (2 * margin_width) - (width * gridSize)) / (gridSize + 1f));

        int yBuffer = (int) (Y_BUFFER_PERCENT * containerHeight);
        int height = ( int ) (width * VIDEO_HEIGHT_RATIO);

        int columnCount = gridSize;
        // Integer division plus one: 8 tiles in 6 columns give 2 rows, and 6 tiles also give 2.
        int rowCount = size / gridSize + 1;

        // Only the first column adds the outer margin (28 px in the example), and only the first
        // row starts at STARTING_Y of the height (88 px at 800 px).
        int lLeftMargin = margin_width + videoWindowMargin;
        int lTopMargin = (int) (containerHeight * STARTING_Y);

        setColumnCount(columnCount);
        setRowCount(rowCount);
        GridLayout.LayoutParams[] result = new GridLayout.LayoutParams[size];

        int row = 0;
        int column = 0;
        for(int i=0; i<size; i++){
            // Wraps to the next row once columnCount cells are filled; with 8 tiles, tiles 6 and 7
            // go to row 1, columns 0 and 1.
            if(column == columnCount){
                column = 0;
                row++;
            }
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.height = height;
            p.width = width;
            if (column == 0) {
                p.leftMargin = lLeftMargin;
            } else {
                p.leftMargin = videoWindowMargin;
            }
            if (row == 0) {
                p.topMargin = lTopMargin;
            } else {
                p.topMargin = yBuffer;
            }
            p.columnSpec = spec(column);
            p.rowSpec = spec(row);

            result[i] = p;

            Log.d("AGORA",
                "..... VIDEO grid (" + row + ", " + column + ")     size("+p.width+", "
                    + p.height + ")   margins("+p.leftMargin+ ", "+p.rightMargin+")");

            column++;
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Player ids are cleared as well, so a reattached container starts empty and needs
        // addUserInfo again.
        clearAllVideo();
    }

    private void clearAllVideo() {
        removeAllViews();
        mUserViewList.clear();
        mUidList.clear();
        videoOrder.clear();
        playerIds.clear();
    }
}
