/*
 * A GridLayout that shows participant video views in a single column, every view given the same
 * size and margins, either a large layout or a medium one chosen by activeVideoMode. setConfig
 * must run before calculateSizes, and calculateSizes before any view is added; otherwise every
 * layout size and margin is built from zeros. addUserVideoView records a uid in mUidList (which
 * sets display order) and its view in mUserViewList, then removes every child and re-adds them
 * all. removeUserVideoForPlayerId and setVideoMode act only on the view stored under uid 0, and
 * detaching from the window clears all stored state.
 */
package com.torsarix.agora.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.torsarix.utils.DorianUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BackGridContainer extends GridLayout{

    /**
     * Caps both the uid order list and the view map; a full list evicts the front entry on preview
     * and rejects other new uids.
     */
    private static final int MAX_USER = 10;
    private static final int STAT_LEFT_MARGIN = 34;

    private Map<Integer, String> playerIds = new HashMap<>();
    private SparseArray<ViewGroup> mUserViewList = new SparseArray<>(MAX_USER);
    private List<Integer> mUidList = new ArrayList<>(MAX_USER);

    private List<VideoData> videoOrder = new ArrayList<>(MAX_USER);

    private String activePlayerId = null;

    /**
     * 1 selects the medium size and position in getParams; any other value selects the large one.
     */
    private int activeVideoMode = 0;

    private int MAX_ITEMS_PER_ROW;

    private float MARGIN_WIDTH_PERCENT;
    private float X_BUFFER_PERCENT;
    private float Y_BUFFER_PERCENT;
    private float MAX_VIDEO_WIDTH;
    private float VIDEO_HEIGHT_RATIO;
    private float STARTING_Y;

    private float LARGE_MARGIN_WIDTH_PERCENT;
    private float LARGE_VIDEO_HEIGHT_RATIO;

    private float MEDIUM_VIDEO_HEIGHT;
    private float MEDIUM_VIDEO_HEIGHT_RATIO;

    private int _largeWidth;
    private int _largeHeight;
    private int _largeX;
    private int _largeY;

    private int _mediumWidth;
    private int _mediumHeight;
    private int _mediumX;
    private int _mediumY;

    private int layoutWidth = 0;
    private int layoutHeight = 0;

    FrameLayout frameLayout;

    public BackGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackGridContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BackGridContainer(Context context, FrameLayout layout) {
        super(context);
        init();
        frameLayout = layout;
        Log.d("AGORA", "INIT BackGridContainer");
    }

    private void init() {
        setBackgroundResource(DorianUtils.getDrawable("live_room_bg"));
    }

    /**
     * Missing keys fall back to the given defaults; fractions are relative to the width or height
     * passed later to calculateSizes.
     */
    public void setConfig(JSONObject config) {

        MAX_ITEMS_PER_ROW = config.optInt("MAX_ITEMS_PER_ROW", 6);
        MARGIN_WIDTH_PERCENT = (float) config.optDouble("MARGIN_WIDTH_PERCENT", 0.02f);
        X_BUFFER_PERCENT = (float) config.optDouble("X_BUFFER_PERCENT", 0.01f);
        Y_BUFFER_PERCENT = (float) config.optDouble("Y_BUFFER_PERCENT", 0.01f);
        MAX_VIDEO_WIDTH = (float) config.optDouble("MAX_VIDEO_WIDTH", 0.25f);
        VIDEO_HEIGHT_RATIO = (float) config.optDouble("VIDEO_HEIGHT_RATIO", 1.0f);
        STARTING_Y = (float) config.optDouble("STARTING_Y", 0.11f);

        LARGE_MARGIN_WIDTH_PERCENT = (float) config.optDouble("LARGE_MARGIN_WIDTH_PERCENT", 0.02f);
        LARGE_VIDEO_HEIGHT_RATIO = (float) config.optDouble("LARGE_VIDEO_HEIGHT_RATIO", 1.0f);

        MEDIUM_VIDEO_HEIGHT = (float) config.optDouble("MEDIUM_VIDEO_HEIGHT", 0.25f);
        MEDIUM_VIDEO_HEIGHT_RATIO = (float) config.optDouble("MEDIUM_VIDEO_HEIGHT_RATIO", 1.0f);
    }

    /**
     * Worked example with the defaults, width 1000 and height 2000: the margin is 20, the row
     * width is min(0.25, 0.1667 - 0.01) of 960, about 150, so videoHeight is 150 and startingY is
     * 220; the large view is 960 by 960 at (20, 445), and the medium view is 500 by 500 at (250,
     * 420).
     */
    public void calculateSizes(final int width, final int height) {
        layoutWidth = width;
        layoutHeight = height;

        // set user video
        // 100 / MAX_ITEMS_PER_ROW / 100.f     will give a percent (i.e. 5 will give you .2)
        int videoWidth = (int) (width * MARGIN_WIDTH_PERCENT);

        // calculate the videos sizes
        videoWidth = (int) ((width - videoWidth - videoWidth) *
                Math.min(MAX_VIDEO_WIDTH, ((100.f / MAX_ITEMS_PER_ROW) / 100.f) - X_BUFFER_PERCENT));

        // calculate the buffers and video sizes.
        int yBuffer = (int) (height * Y_BUFFER_PERCENT);
        int videoHeight = (int) (videoWidth * VIDEO_HEIGHT_RATIO);
        int startingY = (int) (height * STARTING_Y);

        final int padding = (int) (width * LARGE_MARGIN_WIDTH_PERCENT);
        _largeWidth = width - padding - padding;
        _largeHeight = (int) (_largeWidth * LARGE_VIDEO_HEIGHT_RATIO);

        _largeX = padding;
        // The large view sits one and a half small-video heights below the starting offset.
        _largeY = startingY + videoHeight + videoHeight / 2;

        // Derived from the height, this value ends up as the medium height, while the ratio-scaled
        // value becomes the medium width and is the one used to center horizontally.
        int mediumWidth = (int) (height * MEDIUM_VIDEO_HEIGHT);
        int mediumHeight = (int) (mediumWidth * MEDIUM_VIDEO_HEIGHT_RATIO);
        int centerx = (int) ((width - mediumHeight) / 2.f);

        _mediumWidth = mediumHeight;
        _mediumHeight = mediumWidth;
        _mediumX = centerx;
        _mediumY = (int) (videoHeight + yBuffer + yBuffer + (height * .1f) + (width * .03f));
    }


    /**
     * When isPreview is false a uid already present is replaced in place, and a new one is
     * accepted only while fewer than MAX_USER are held; a rejected view is dropped without a
     * relayout.
     */
    public void addUserVideoView(int uid, String playerId, ViewGroup view, boolean isPreview) {
        if (view == null) {
            return;
        }
        // -1 means the view is rejected, 0 means insert at the front of the order, and any other
        // value means append at the end.
        int _uid = -1;
        if (isPreview) {
            // The preview path first clears any entry stored under uid 0, but then stores the view
            // under the uid passed in, so callers keep these consistent by passing 0.
            if (mUidList.contains(0)) {
                mUidList.remove(Integer.valueOf(0));
                mUserViewList.remove(0);
            }
            if (mUidList.size() == MAX_USER) {
                // An int argument selects remove(int), so this drops whatever sits at index 0 of
                // the list, and its view goes with it.
                int evicted = mUidList.remove(0);
                mUserViewList.remove(evicted);
            }
            _uid = 0;
        } else {
            if (mUidList.contains(uid)) {
                mUidList.remove(Integer.valueOf(uid));
                mUserViewList.remove(uid);
            }
            if (mUidList.size() < MAX_USER) {
                _uid = uid;
            }
        }
        if (_uid == 0) {
            // Position 0 in mUidList puts this view in the first grid row.
            mUidList.add(0, uid);
        } else if (_uid != -1) {
            mUidList.add(uid);
        }
        if (_uid != -1) {
            this.activePlayerId = playerId;
            // SparseArray.append is a fast path for a key larger than all existing keys and
            // otherwise behaves like put, so an existing key is overwritten.
            mUserViewList.append(uid, view);
            requestGridLayout();
        }

        // activePlayerId is updated even when the view was rejected, which changes which player id
        // removeUserVideoForPlayerId will accept.
        this.activePlayerId = playerId;
    }

    /**
     * Does nothing unless the mode changes; with sync it resizes only the uid 0 view in place
     * instead of rebuilding the grid.
     */
    public void setVideoMode(int activeVideoMode, boolean sync) {
        if (this.activeVideoMode != activeVideoMode){
            this.activeVideoMode = activeVideoMode;
            if (sync){
                ViewGroup view = getVideoView(0, null);
                if (view != null){
                    // getParams(1) also resets the grid to one column and two rows as a side
                    // effect.
                    ViewGroup.LayoutParams params[] =  getParams(1);
                    view.setLayoutParams(params[0]);
                }
            }
        }
    }

    /**
     * The playerId argument is ignored; the lookup is by uid alone and returns null when absent.
     */
    public ViewGroup getVideoView(int uid, String playerId) {
        return mUserViewList.get(uid, null);
    }

    public void removeUserVideoForPlayerId(String playerId) {
        // Only the player id last passed to addUserVideoView can remove a view, and only the one
        // stored under uid 0.
        if (playerId == null || !playerId.equals(activePlayerId)){
            return;
        }
        int uid = 0;
        ViewGroup videoView = mUserViewList.get(uid, null);
        if (videoView != null) {
            ViewGroup parent = (ViewGroup) videoView.getParent();
            if (parent != null) {
                parent.removeView(videoView);
            }
            this.activePlayerId = null;
            mUidList.remove(Integer.valueOf(uid));
            mUserViewList.remove(uid);
        }
    }

    /**
     * Every child is detached and re-added so that the grid order always follows mUidList.
     */
    private void requestGridLayout() {
        removeAllViews();

        layout(mUidList.size());
    }

    private void layout(int count) {
        // videoOrder is rebuilt in the same order as the children; a uid missing from playerIds
        // gets an empty player id.
        videoOrder.clear();
        if (count > 0) {
            GridLayout.LayoutParams[] lps = getParams(count);

            for (int i = 0; i < count; i++) {
                int uid = mUidList.get(i);

                addView(mUserViewList.get(uid), lps[i]);

                String playerId = playerIds.containsKey(uid) ? playerIds.get(uid) : "";
                // A view hidden or gone counts as muted.
                boolean videoMuted = mUserViewList.get(uid).getVisibility() != VISIBLE;
                VideoData data = new VideoData(playerId, videoMuted);
                videoOrder.add(data);
            }
        }
    }

    private GridLayout.LayoutParams[] getParams(int count) {
        // With one item per line the column resets at each step, so item i lands in row i, column
        // 0.
        final int maxItemsPerLine = 1;
        setColumnCount(1);
        setRowCount(count + 1);

        GridLayout.LayoutParams lps[] = new GridLayout.LayoutParams[count];

        for (int i = 0, col = 0, row = 0; i < count; i++, col++) {
            if (col == maxItemsPerLine) {
                col = 0;
                row++;
            }
            lps[i] = new GridLayout.LayoutParams();

            // Every item gets the same size and margins, so items differ only by row.
            if (activeVideoMode == 1) {
                lps[i].height = _mediumHeight;
                lps[i].width = _mediumWidth;
                lps[i].leftMargin = _mediumX;
                lps[i].topMargin = _mediumY;
            } else {
                lps[i].height = _largeHeight;
                lps[i].width = _largeWidth;
                lps[i].leftMargin = _largeX;
                lps[i].topMargin = _largeY;
            }
            lps[i].columnSpec = GridLayout.spec(col);
            lps[i].rowSpec = GridLayout.spec(row);
            Log.d("AGORA", "..... VIDEO grid (" + row + ", " + col + ")     size(" + lps[i].width + ", " + lps[i].height + ")   margins(" + lps[i].leftMargin + ", " + lps[i].rightMargin + ")");

        }
        return lps;
    }

    /**
     * Releasing all views and lists here keeps a detached container from holding on to video
     * views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearAllVideo();
    }

    /**
     * Clear all data
     */
    private void clearAllVideo() {
        removeAllViews();
        mUserViewList.clear();
        mUidList.clear();
        videoOrder.clear();
        playerIds.clear();
    }
}
