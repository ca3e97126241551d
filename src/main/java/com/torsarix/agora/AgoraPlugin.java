/*
 * Connects a Cordova web app to the Agora RTC engine. execute maps each JavaScript action to a
 * private handler, most of which run on Cordova's thread pool and answer through their
 * CallbackContext. Joining creates the engine, registers this plugin with the shared
 * AgoraEventHandler, sets the encoder and role, and joins by user account. On the UI thread it
 * then lays a transparent video grid over the web view and a back grid under it. Engine events are
 * moved to the UI thread to change tiles, and refreshVideoOrder reports the resulting order
 * through a kept callback. Mute, role and large-video fields outlive engine rebuilds, so rejoin,
 * warning recovery and resume can apply them again.
 */
package com.torsarix.agora;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.torsarix.agora.rtc.AgoraEventHandler;
import com.torsarix.agora.rtc.EngineConfig;
import com.torsarix.agora.rtc.EventHandler;
import com.torsarix.agora.ui.BackGridContainer;
import com.torsarix.agora.ui.VideoData;
import com.torsarix.agora.ui.VideoGridContainer;
import com.torsarix.agora.utils.FileUtil;
import com.torsarix.agora.utils.PrefManager;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.UserInfo;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgoraPlugin extends CordovaPlugin implements EventHandler {

    private final static String LOG_TAG = "AgoraPlugin";

    private final static String KEY_ERROR = "error";
    private final static String KEY_MESSAGE = "message";

    /**
     * Keys and action name used to build the permission result objects, shaped as
     * {"hasPermission": bool, "permissions": {"microphone": bool, "camera": bool}} on success, or
     * {"error": "requestPermission", "message": text} on failure.
     */
    private static final String KEY_PERMISSION_VALUES = "permissions";
    private static final String KEY_RESULT_PERMISSION = "hasPermission";
    private static final String ACTION_REQUEST_PERMISSION = "requestPermission";

    /**
     * Request code passed to cordova.requestPermissions; onRequestPermissionResult does not check
     * it, because this plugin issues a single kind of permission request.
     */
    private static final int REQUEST_CODE_ENABLE_PERMISSION = 55433;

    private static final String TAG = "Agora";

    /**
     * Indices into VIDEO_SIZES, VIDEO_BITRATE and VIDEO_FRAMERATE. configVideo picks only the
     * small or the large entry, while updateVideoConfig accepts any app_index from 0 to 2.
     */
    private static final int CONFIG_SMALL = 0;
    private static final int CONFIG_MEDIUM = 1;
    private static final int CONFIG_LARGE = 2;

    /**
     * The live engine, or null before the first join and during a rebuild. Several methods check
     * it for null; configVideo, internalJoinChannel, prepareRtcVideo and removeRtcVideo call
     * through rtcEngine() and need it set.
     */
    public RtcEngine mRtcEngine;
    public EngineConfig mGlobalConfig = new EngineConfig();
    /**
     * Passed to RtcEngine.create as the engine's only event handler, and forwards events to every
     * registered EventHandler. Removing this plugin from it stops event delivery to the plugin
     * without touching the engine.
     */
    public AgoraEventHandler mHandler = new AgoraEventHandler();

    /**
     * Kept JavaScript callback that receives an OK result of 1 each time local audio reaches the
     * encoding state; it stays null until registerForAudioStatusCallback runs.
     */
    private CallbackContext audioStatusCallback = null;

    protected RtcEngine rtcEngine() {
        return mRtcEngine;
    }

    protected EngineConfig config() {
        return mGlobalConfig;
    }

    /**
     * Registration goes through mHandler rather than the engine, so it can be undone and redone
     * across RtcEngine.destroy and create without passing a new handler to the engine.
     */
    protected void registerRtcEventHandler(EventHandler handler) {
        mHandler.addHandler(handler);
    }

    protected void removeRtcEventHandler(EventHandler handler) {
        mHandler.removeHandler(handler);
    }

    // layout vars
    private int MAX_ITEMS_PER_ROW;
    /**
     * Grid layout values as fractions of the screen, seeded from the k constants in initialize,
     * replaced key by key in setConfig, and copied into the grid containers when they are created.
     */
    private float MARGIN_WIDTH_PERCENT;
    private float X_BUFFER_PERCENT;
    private float Y_BUFFER_PERCENT;
    private float MAX_VIDEO_WIDTH;
    private float VIDEO_HEIGHT_RATIO;
    private float STARTING_Y;

    /**
     * Values for the large and medium layouts, which are sent only to the back grid;
     * MEDIUM_VIDEO_HEIGHT starts at 1.00 / 4 = 0.25.
     */
    private float LARGE_MARGIN_WIDTH_PERCENT;
    private float LARGE_VIDEO_HEIGHT_RATIO;
    private float MEDIUM_VIDEO_HEIGHT;
    private float MEDIUM_VIDEO_HEIGHT_RATIO;

    /**
     * Created once on the first successful broadcast start and reused afterwards. leaveChannel
     * only detaches them from the web view's parent, and the next start adds them back when
     * getParent() is null.
     */
    private VideoGridContainer mVideoGridContainer;
    private BackGridContainer mBackGridContainer;

    /**
     * Channel and account of the last valid join. rejoinChannel and the warning rebuild need both
     * of them to be non-empty.
     */
    private String mChannelName = null;
    private String mPlayerId = null;

    /**
     * The user's chosen audio and video state, as opposed to the engine's. It is kept through
     * pause and resume and through engine rebuilds, so that mutes can be applied again to a new
     * engine.
     */
    private boolean isVideoEnabled = false;
    private boolean isAudioEnabled = false;
    /**
     * Large-video state: isLargeEnabled and largeVideoPlayerId record the latest setLargeVideo
     * request. The pending fields hold a move that could not be done yet because the containers or
     * the player's tile did not exist. attemptPendingLargeVideo completes that move when the tile
     * appears.
     */
    private boolean isLargeEnabled = false;
    private boolean pendingLargeEnabled = false;
    private int pendingLargeUid = 0;
    private String pendingLargePlayerId = null;
    private boolean pendingConfigUpdate = false;
    /**
     * Set once local audio reports the encoding state and cleared on join and leave. While it is
     * false inside a joined room, setVolume also restarts local audio capture.
     */
    private boolean mAudioBroadcastingStarted = false;

    private String largeVideoPlayerId = null;
    /**
     * When true, configVideo encodes with the large size, bitrate and frame rate instead of the
     * small ones.
     */
    private boolean enableLargeConfig = false;

    /**
     * role is the role applied to the engine and is what isBroadcaster tests. nextRole is the role
     * a join, rejoin or setBroadcaster call is about to apply.
     */
    private int role;
    private int nextRole;

    /**
     * Layout mode handed to the back grid. It is stored even while no containers exist, and
     * applied when the back grid is created.
     */
    private int activeVideoMode = 0;

    // array of video sizes in this order: [small, medium, large] Ex. 120x120
    // portrait = width x height
    private int VIDEO_SIZES[] = { 120, 360, 480 };
    // array of video bitrates in this order: [small, medium, large] Ex. "30"
    private int VIDEO_BITRATE[] = { 0, 0, 0 };
    // array of video framerates in this order: [small, medium, large] Ex. "15"
    private int VIDEO_FRAMERATE[] = { 7, 7, 7 };

    /**
     * Default layout values: up to 6 tiles per row, 2 percent side margins, 1 percent buffers,
     * tiles at most 25 percent of the usable width, square tiles, and the first row starting at 11
     * percent of the height.
     */
    public final static int kMaxItemsPerRow = 6;
    public final static float kMarginWidthPercent = 0.02f;
    public final static float kXBufferPercent = 0.01f;
    public final static float kYBufferPercent = 0.01f;
    public final static float kMaxVideoWidth = 0.25f;
    public final static float kVideoHeightRatio = 1.00f;
    public final static float kStartingY = 0.11f;

    /**
     * didJoinRoom gates the audio mute in onPause and the capture restart in setVolume. The other
     * two flags mark pending delayed work: an engine rebuild after a warning, or a broadcast start
     * retried because the engine was missing. Join, rejoin and leave events clear both.
     */
    private boolean didJoinRoom = false;
    private boolean shouldReinitAfterWarning = false;
    private boolean shouldRetryStartBroadcast = false;

    /**
     * Kept in parallel: PERMISSION_STRINGS[i] is the JSON key reporting PERMISSIONS[i], so
     * microphone is index 0 and camera is index 1.
     */
    private String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private String[] PERMISSION_STRINGS = {"microphone", "camera"};

    /**
     * permissionsCallback holds one pending permission request until it is answered, and is then
     * set to null so that it is answered only once. videoOrderCallback and videoOrderArray are the
     * kept layout callback and the last order it was sent.
     */
    private CallbackContext permissionsCallback;
    private CallbackContext videoOrderCallback;
    private JSONArray videoOrderArray;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // layout vars
        this.MAX_ITEMS_PER_ROW = kMaxItemsPerRow;
        this.MARGIN_WIDTH_PERCENT = kMarginWidthPercent;
        this.X_BUFFER_PERCENT = kXBufferPercent;
        this.Y_BUFFER_PERCENT = kYBufferPercent;
        this.MAX_VIDEO_WIDTH = kMaxVideoWidth;
        this.VIDEO_HEIGHT_RATIO = kVideoHeightRatio;
        this.STARTING_Y = kStartingY;
        this.LARGE_MARGIN_WIDTH_PERCENT = kMarginWidthPercent;
        this.LARGE_VIDEO_HEIGHT_RATIO = kVideoHeightRatio;
        this.MEDIUM_VIDEO_HEIGHT = kVideoHeightRatio / 4f;
        this.MEDIUM_VIDEO_HEIGHT_RATIO = kVideoHeightRatio;

        didJoinRoom = false;
        shouldReinitAfterWarning = false;
        shouldRetryStartBroadcast = false;
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        Log.d("AGORA", "onPause");

        // Audio is muted only while in a room with an engine. Video is paused regardless, and
        // pauseBroadcast does nothing when there is no engine.
        if (mRtcEngine != null && didJoinRoom) {
            mRtcEngine.muteLocalAudioStream(true);
        }

        this.pauseBroadcast(true);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        Log.d("AGORA", "onResume  isVideoEnabled[" + isVideoEnabled + "]  isAudioEnabled[" + isAudioEnabled + "]");

        // Resume restores only what the user had enabled, so a stream muted through muteAudio or
        // muteVideo stays muted after the app returns.
        if (isVideoEnabled) {
            this.pauseBroadcast(false);
        }

        if (isAudioEnabled && mRtcEngine != null) {
            mRtcEngine.muteLocalAudioStream(false);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The handler is removed before leaving, so the leave event and any later events do not
        // reach a plugin that is being destroyed. RtcEngine.destroy is static and runs even if no
        // engine was ever created.
        removeRtcEventHandler(this);
        if (mRtcEngine != null)
            mRtcEngine.leaveChannel();
        RtcEngine.destroy();
    }

    private boolean isBroadcaster() {
        // Compares the applied role, not nextRole, so during setBroadcaster it changes only once
        // the UI-thread task has assigned role.
        return role == io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER;
    }

    /**
     * Rebuilds the order as [{playerId, videoMuted}, ...] from the grid, and sends it only if it
     * differs from the last sent array in length or in any playerId or videoMuted at the same
     * position. Example: the last sent [{A,false},{B,false}] and a grid now of [A unmuted, B
     * muted] give a mismatch at index 1, so the new array is sent and stored. videoLayoutUpdated
     * must have run first, because it sets videoOrderArray and videoOrderCallback.
     */
    private void refreshVideoOrder() {
        Log.d("AGORA", "0601 refreshVideoOrder");

        if (mVideoGridContainer != null) {

            List<VideoData> newVideoOrder = mVideoGridContainer.getVideoOrder();

            JSONArray updatedVideoOrder = new JSONArray();

            int oldItemCount = videoOrderArray.length();
            int newItemCount = newVideoOrder.size();
            // A length change alone marks an update, so the per-item comparison below runs only
            // while the counts match and nothing has differed yet.
            boolean updatesFound = oldItemCount != newItemCount;
            for (int i=0; i<newVideoOrder.size(); i++) {
                VideoData data = newVideoOrder.get(i);

                // Null entries are left out of the array that is sent.
                if (data != null) {
                    String playerId = data.playerId;
                    boolean videoMuted = data.videoMuted;

                    if(!updatesFound && i < oldItemCount) {
                        JSONObject oldItem = videoOrderArray.optJSONObject(i);
                        String oldPlayerId = oldItem.optString("playerId");
                        boolean oldVideoMuted = oldItem.optBoolean("videoMuted");

                        if(!playerId.equals(oldPlayerId) || videoMuted != oldVideoMuted) {
                            updatesFound = true;
                        }
                    }

                    JSONObject item = new JSONObject();
                    addProperty(item, "playerId", playerId);
                    addProperty(item, "videoMuted", videoMuted);
                    updatedVideoOrder.put(item);
                }
            }

            if (updatesFound) {
                videoOrderArray = updatedVideoOrder;
                PluginResult result = new PluginResult(PluginResult.Status.OK, updatedVideoOrder);
                // Keeping the callback lets the same JavaScript callback receive every later order
                // change.
                result.setKeepCallback(true);
                videoOrderCallback.sendPluginResult(result);
            }
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("hide")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.postMessage("splashscreen", "hide");
                }
            });
            callbackContext.success();
            return true;
        } else if (action.equals("show")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.postMessage("splashscreen", "show");
                }
            });
            callbackContext.success();
            return true;
        } else if (action.equals("joinChannel")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    joinChannel(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("rejoinChannel")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    rejoinChannel(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("setBroadcaster")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    setBroadcaster(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("leaveChannel")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    leaveChannel(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("registerForAudioStatusCallback")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    registerForAudioStatusCallback(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("resetAudio")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    resetAudio(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("setVolume")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    setVolume(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("muteAudio")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    muteAudio(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("muteVideo")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    muteVideo(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("setLargeVideo")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    setLargeVideo(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("setVideoMode")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    setVideoMode(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("fakeOnUserJoined")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    fakeOnUserJoined(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("fakeOnUserInfoUpdated")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    fakeOnUserInfoUpdated(args, callbackContext);
                }
            });
            return true;
        } else if (action.equals("getPermissionStatus")) {
            // These four handlers can throw JSONException, so the runnable turns it into an error
            // result for the caller.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        getPermissionStatus(args, callbackContext);
                    } catch (JSONException e) {
                        Log.d("JSONException: ", e.getMessage());
                        callbackContext.error("AGORA JSONException: " + e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("requestPermissions")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkPermissions(args, callbackContext);
                    } catch (JSONException e) {
                        Log.d("JSONException: ", e.getMessage());
                        callbackContext.error("AGORA JSONException: " + e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("setConfig")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        setConfig(args, callbackContext);
                    } catch (JSONException e) {
                        Log.d("JSONException: ", e.getMessage());
                        callbackContext.error("AGORA JSONException: " + e.getMessage());
                    }
                }
            });
            return true;
        } else if (action.equals("videoLayoutUpdated")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoLayoutUpdated(args, callbackContext);
                    } catch (JSONException e) {
                        Log.d("JSONException: ", e.getMessage());
                        callbackContext.error("AGORA JSONException: " + e.getMessage());
                    }
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Answers at once without asking the user. When anything is missing, each entry of the
     * per-permission object comes from getEachPermissionStatus; otherwise both entries are true.
     */
    private void getPermissionStatus(
        final JSONArray args,
        final CallbackContext callbackContext
    ) throws JSONException {
        Log.d("AGORA", "getPermissionStatus");

        boolean hasPermission = hasAllPermissions(PERMISSIONS);
        JSONObject result_json = new JSONObject();
        addProperty(result_json, KEY_RESULT_PERMISSION, hasPermission);
        JSONObject permissions_json = new JSONObject();

        if(!hasPermission) {
            boolean[] permission_statuses = getEachPermissionStatus(PERMISSIONS);

            addProperty(permissions_json, PERMISSION_STRINGS[0], permission_statuses[0]);
            addProperty(permissions_json, PERMISSION_STRINGS[1], permission_statuses[1]);
        } else {
            addProperty(permissions_json, PERMISSION_STRINGS[0], true);
            addProperty(permissions_json, PERMISSION_STRINGS[1], true);
        }

        addProperty(result_json, KEY_PERMISSION_VALUES, permissions_json);

        callbackContext.success(result_json);
    }

    /**
     * Stores the callback and stops at the first missing permission, handing it to the
     * asynchronous request path. If nothing is missing, it answers success with every value true.
     */
    private void checkPermissions(
        final JSONArray args,
        final CallbackContext callbackContext
    ) throws JSONException {
        Log.d("AGORA", "PLUGIN checkPermissions");

        permissionsCallback = callbackContext;

        for (String p : PERMISSIONS) {
            if (!permissionGranted(p)) {
                Log.d("AGORA", "PERMISSIONS MISSING: " + p);
                requestPermissionsInternal();
                return;
            }
        }

        // All permissions granted
        Log.d("AGORA", "PERMISSIONS GRANTED!");
        JSONObject resultJson = new JSONObject();

        addProperty(resultJson, KEY_RESULT_PERMISSION, true);

        JSONObject permissionsJson = new JSONObject();

        addProperty(permissionsJson, PERMISSION_STRINGS[0], true);
        addProperty(permissionsJson, PERMISSION_STRINGS[1], true);

        addProperty(resultJson, KEY_PERMISSION_VALUES, permissionsJson);

        if (permissionsCallback != null) {
            permissionsCallback.success(resultJson);
        }

        permissionsCallback = null;
    }

    private boolean permissionGranted(String permission) {
        if (permission == null || permission.length() == 0) {
            return false;
        }

        return cordova.hasPermission(permission);
    }

    /**
     * The request runs on the thread pool. Any exception it throws is turned into an error result
     * on the stored callback, and the callback is then cleared.
     */
    private void requestPermissionsInternal() {
        Log.d("AGORA", "requestPermissions 1");

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    requestPermissionAction();
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject errorJson = new JSONObject();
                    addProperty(errorJson, KEY_ERROR, ACTION_REQUEST_PERMISSION);
                    addProperty(errorJson, KEY_MESSAGE, "Request permission has been denied.");

                    if(permissionsCallback != null) {
                        permissionsCallback.error(errorJson);
                    }

                    permissionsCallback = null;
                }
            }
        });
    }

    private void requestPermissionAction() throws Exception {
        Log.d("AGORA", "requestPermissionAction 1");

        // A null or empty PERMISSIONS answers an error right away, and there is nothing to
        // request.
        if (PERMISSIONS == null || PERMISSIONS.length == 0) {
            JSONObject errorJson = new JSONObject();
            addProperty(errorJson, KEY_ERROR, ACTION_REQUEST_PERMISSION);
            addProperty(errorJson, KEY_MESSAGE, "At least one permission.");

            if(permissionsCallback != null) {
                permissionsCallback.error(errorJson);
            }

            permissionsCallback = null;
        } else {
            // Checks a second time, since a permission may have been granted between
            // checkPermissions and this task. If so, it answers without showing a system dialog.
            if (hasAllPermissions(PERMISSIONS)) {
                JSONObject resultJson = new JSONObject();
                addProperty(resultJson, KEY_RESULT_PERMISSION, true);

                JSONObject permissionsJson = new JSONObject();

                addProperty(permissionsJson, PERMISSION_STRINGS[0], true);
                addProperty(permissionsJson, PERMISSION_STRINGS[1], true);

                addProperty(resultJson, KEY_PERMISSION_VALUES, permissionsJson);

                if(permissionsCallback != null) {
                    permissionsCallback.success(resultJson);
                }

                permissionsCallback = null;
                return;
            }

            // The user's answer arrives later in onRequestPermissionResult, which uses the
            // callback stored by checkPermissions.
            cordova.requestPermissions(this, REQUEST_CODE_ENABLE_PERMISSION, PERMISSIONS);
        }
    }

    /**
     * Stops at the first permission not granted. An empty array yields true.
     */
    private boolean hasAllPermissions(String[] permissions) throws JSONException {
        boolean hasAllPermissions = true;
        for (String p : permissions) {
            if (!cordova.hasPermission(p)) {
                hasAllPermissions = false;
                break;
            }
        }

        return hasAllPermissions;
    }

    /**
     * The result has one entry per argument, but positions follow the PERMISSIONS order: a
     * permission that matches PERMISSIONS[j] is written at index j. A match whose index is past
     * the result length is skipped, and an unmatched permission stays false. Example: for the full
     * PERMISSIONS array with only the camera granted, the result is [false, true].
     */
    private boolean[] getEachPermissionStatus(String[] permissions) throws JSONException {
        boolean[] permissionStatuses = new boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];

            for(int j=0; j<PERMISSIONS.length; j++) {
                if (j > permissionStatuses.length - 1) { // Make sure it does not actually go out of bounds.
                    break;
                }

                if (PERMISSIONS[j].equals(p)) {
                    permissionStatuses[j] = cordova.hasPermission(p);
                    break;
                }
            }
        }

        return permissionStatuses;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) throws JSONException {
        // With no pending request there is nobody to answer, so the result is dropped.
        if (permissionsCallback == null) {
            return;
        }

        JSONObject resultJson = new JSONObject();
        if (permissions != null && permissions.length > 0) {
            // grantResults is not read. The state is queried again through cordova.hasPermission,
            // so the reply reflects what the system actually holds.
            boolean hasAllPermissions = hasAllPermissions(permissions);

            JSONObject permissionsJson = new JSONObject();
            if(!hasAllPermissions) {
                boolean[] permission_statuses = getEachPermissionStatus(permissions);

                addProperty(permissionsJson, PERMISSION_STRINGS[0], permission_statuses[0]);
                addProperty(permissionsJson, PERMISSION_STRINGS[1], permission_statuses[1]);
            } else {
                addProperty(permissionsJson, PERMISSION_STRINGS[0], true);
                addProperty(permissionsJson, PERMISSION_STRINGS[1], true);
            }

            addProperty(resultJson, KEY_PERMISSION_VALUES, permissionsJson);
            addProperty(resultJson, KEY_RESULT_PERMISSION, hasAllPermissions);

            permissionsCallback.success(resultJson);
        } else {
            addProperty(resultJson, KEY_ERROR, ACTION_REQUEST_PERMISSION);
            addProperty(resultJson, KEY_MESSAGE, "Unknown error.");
            permissionsCallback.error(resultJson);
        }

        permissionsCallback = null;
    }

    // channelName, playerId, broadcaster, firstRole, videoConfig
    private void joinChannel(final JSONArray args, final CallbackContext callbackContext) {
        Log.d("AGORA", "PLUGIN joinChannel");

        // Arguments: [channelName, playerId, broadcaster, firstRole, videoConfig]. The video
        // config is merged before validation, so the sizes change even when the join itself is
        // skipped.
        String channelName = args.optString(0, null);
        String playerId = args.optString(1, null);

        boolean configUpdated = updateVideoConfig(args.optJSONArray(4));
        Log.d("AGORA", "joinChannel configUpdated = " + configUpdated);

        // A missing or empty channel name or player id skips the join, but the callback still
        // reports success.
        if (
            channelName != null && channelName.length() > 0
            && playerId != null && playerId.length() > 0
        ) {
            mAudioBroadcastingStarted = false;
            mChannelName = channelName;
            mPlayerId = playerId;

            Log.d("AGORA", "mPlayerId (" + mPlayerId + ")");

            mGlobalConfig.setChannelName(mChannelName);

            boolean broadcaster = args.optBoolean(2, false);
            // firstRole is only logged; the role applied comes from the broadcaster flag.
            int firstRole = args.optInt(3, io.agora.rtc2.Constants.CLIENT_ROLE_AUDIENCE);

            Log.d("AGORA", "PLUGIN joinChannel (" + channelName + ", " + broadcaster + ", " + firstRole + ")");

            nextRole = broadcaster ? io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER : io.agora.rtc2.Constants.CLIENT_ROLE_AUDIENCE;

            for (String p : PERMISSIONS) {
                if (!permissionGranted(p)) {
                    break;
                }
            }

            // The engine must exist before the handler is registered and before configVideo and
            // setClientRole. When create fails, initializeAgoraEngine leaves mRtcEngine as it was,
            // so a null check here reports the error.
            initializeAgoraEngine();
            if (mRtcEngine == null) {
                callbackContext.error("joinChannel failed");
                return;
            }
            registerRtcEventHandler(this);
            configVideo();
            role = nextRole;
            rtcEngine().setClientRole(role);
            // Both streams start enabled on a fresh join, which is what onResume and the warning
            // rebuild restore later.
            isVideoEnabled = true;
            isAudioEnabled = true;
            internalJoinChannel();
            startBroadcastOrWatch();
        }

        callbackContext.success();
    }

    /**
     * Replaces the engine and joins the stored channel again with arguments [broadcaster,
     * audioMuted, videoMuted]. Without a stored channel and player id it does nothing but still
     * reports success.
     */
    private void rejoinChannel(final JSONArray args, final CallbackContext callbackContext) {
        Log.d("AGORA", "PLUGIN rejoinChannel");

        if (
            mChannelName != null && mChannelName.length() > 0
            && mPlayerId != null && mPlayerId.length() > 0
        ) {
            // broadcaster, audioMuted, videoMuted
            boolean broadcaster = args.optBoolean(0, false);
            boolean audioMuted = args.optBoolean(1, false);
            boolean videoMuted = args.optBoolean(2, false);

            nextRole = broadcaster ? io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER : io.agora.rtc2.Constants.CLIENT_ROLE_AUDIENCE;

            // The old engine is destroyed after the handler is removed, and mRtcEngine is set to
            // null so that a failed create is detected below.
            removeRtcEventHandler(this);
            RtcEngine.destroy();
            mRtcEngine = null;

            mGlobalConfig.setChannelName(mChannelName);

            initializeAgoraEngine();
            if (mRtcEngine == null) {
                callbackContext.error("rejoinChannel failed");
                return;
            }
            registerRtcEventHandler(this);
            configVideo();
            role = nextRole;
            rtcEngine().setClientRole(role);
            isVideoEnabled = !videoMuted;
            isAudioEnabled = !audioMuted;
            internalJoinChannel();
            startBroadcastOrWatch();

            // Mutes are applied after startBroadcastOrWatch because the join enables local audio
            // and video; pauseBroadcast queues its change on the UI thread behind the broadcast
            // start.
            if (audioMuted) {
                mRtcEngine.muteLocalAudioStream(true);
            }

            if (videoMuted) {
                pauseBroadcast(true);
                this.isVideoEnabled = !videoMuted;
            }
        }

        callbackContext.success();
    }

    /**
     * Arguments: [broadcaster, audioMuted, videoMuted]. Only a change of role does anything;
     * asking for the current role succeeds without a change.
     */
    private void setBroadcaster(final JSONArray args, final CallbackContext callbackContext) {
        boolean broadcaster = args.optBoolean(0, false);
        boolean audioMuted = args.optBoolean(1, false);
        boolean videoMuted = args.optBoolean(2, false);

        if (broadcaster != isBroadcaster()) {
            nextRole = broadcaster ? io.agora.rtc2.Constants.CLIENT_ROLE_BROADCASTER : io.agora.rtc2.Constants.CLIENT_ROLE_AUDIENCE;

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The role is assigned on the UI thread, so isBroadcaster keeps the old role
                    // until this task runs.
                    role = nextRole;

                    if (rtcEngine() == null) {
                        callbackContext.success();
                        return;
                    }

                    rtcEngine().setClientRole(role);

                    // A new broadcaster gets video only when not muted; an audience member has
                    // local video and audio off.
                    mRtcEngine.enableLocalVideo(isBroadcaster() && !videoMuted);
                    mRtcEngine.enableLocalAudio(isBroadcaster());

                    if (isBroadcaster()) {
                        // The local tile always uses key 0 in the grid. A broadcaster gets a new
                        // local surface, and an audience member has the tile removed.
                        SurfaceView surface = prepareRtcVideo(0, true);
                        mVideoGridContainer.addUserVideoSurface(0, surface, true);
                        mVideoGridContainer.showUserVideo(0, true);
                    } else {
                        mVideoGridContainer.removeUserVideo(0, true);
                    }

                    if (isBroadcaster()) {
                        isAudioEnabled = !audioMuted;
                        mRtcEngine.muteLocalAudioStream(audioMuted);

                        isVideoEnabled = !videoMuted;
                        pauseBroadcast(videoMuted);
                    }

                    // The grid re-sorts before the order is reported, so JavaScript sees the tile
                    // list that includes the role change.
                    mVideoGridContainer.updateVideoOrder();
                    refreshVideoOrder();
                }
            });
        }

        callbackContext.success();
    }

    /**
     * The app id comes from the string resource agora_app_id. Any exception is printed and
     * swallowed, leaving mRtcEngine unchanged. initConfig still runs afterwards, because it reads
     * only shared preferences.
     */
    public void initializeAgoraEngine() {
        try {
            Context con = cordova.getActivity();
            String packageName = con.getPackageName();
            Resources res = con.getResources();
            int resId = res.getIdentifier("agora_app_id", "string", packageName);
            String agoraAppId  = con.getString(resId);
            mRtcEngine = RtcEngine.create(cordova.getContext(), agoraAppId, mHandler);
            mRtcEngine.setChannelProfile(io.agora.rtc2.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            mRtcEngine.setAudioProfile(io.agora.rtc2.Constants.AudioProfile.getValue(io.agora.rtc2.Constants.AudioProfile.MUSIC_HIGH_QUALITY),
                    io.agora.rtc2.Constants.AudioScenario.getValue(io.agora.rtc2.Constants.AudioScenario.GAME_STREAMING));
            // Only one video stream is published per user, since dual-stream mode is off.
            mRtcEngine.enableDualStreamMode(false);
            mRtcEngine.enableVideo();
            mRtcEngine.setLogFile(FileUtil.initializeLogFile(cordova.getContext()));
            Log.d("AGORA", "Agora initialize SDK: " + RtcEngine.getSdkVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        initConfig();
    }

    /**
     * Reads stored preference indices, each defaulting to 0. The mirror indices select entries of
     * Constants.VIDEO_MIRROR_MODES for the local view, remote views and the encoder.
     */
    private void initConfig() {
        SharedPreferences pref = PrefManager.getPreferences(cordova.getContext());

        mGlobalConfig.setVideoDimenIndex(pref.getInt("pref_profile_index", 0));

        mGlobalConfig.setIfShowVideoStats(false);

        mGlobalConfig.setMirrorLocalIndex(pref.getInt("pref_mirror_local", 0));
        mGlobalConfig.setMirrorRemoteIndex(pref.getInt("pref_mirror_remote", 0));

        mGlobalConfig.setMirrorEncodeIndex(pref.getInt("pref_mirror_encode", 0));
    }

    /**
     * The encoder frame is square, size by size in fixed portrait. Example with the defaults: the
     * small config encodes 120x120 at 7 fps with bitrate 0, and the large one 480x480 at 7 fps.
     * The engine must exist.
     */
    private void configVideo() {
        int video_size = enableLargeConfig ? VIDEO_SIZES[CONFIG_LARGE] : VIDEO_SIZES[CONFIG_SMALL];
        int video_bitrate = enableLargeConfig ? VIDEO_BITRATE[CONFIG_LARGE] : VIDEO_BITRATE[CONFIG_SMALL];
        int video_framerate = enableLargeConfig ? VIDEO_FRAMERATE[CONFIG_LARGE] : VIDEO_FRAMERATE[CONFIG_SMALL];
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
            video_size,
            video_size,
            getFrameRate(video_framerate),
            video_bitrate,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        );
        configuration.mirrorMode = Constants.VIDEO_MIRROR_MODES[config().getMirrorEncodeIndex()];
        rtcEngine().setVideoEncoderConfiguration(configuration);
    }

    /**
     * Maps a frame rate number to the SDK enum. Only 1, 7, 10, 15, 24 and 30 are recognized, and
     * any other value, such as 12, becomes 30 fps.
     */
    private VideoEncoderConfiguration.FRAME_RATE getFrameRate(int frameRate) {
        VideoEncoderConfiguration.FRAME_RATE VIDEO_FRAME_RATE = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;

        if (frameRate == 1) {
            VIDEO_FRAME_RATE = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_1;
        } else if (frameRate == 7) {
            VIDEO_FRAME_RATE = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7;
        } else if (frameRate == 10) {
            VIDEO_FRAME_RATE = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10;
        } else if (frameRate == 15) {
            VIDEO_FRAME_RATE = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
        } else if (frameRate == 24) {
            VIDEO_FRAME_RATE = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;
        } else if (frameRate == 30) {
            VIDEO_FRAME_RATE = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
        }

        return VIDEO_FRAME_RATE;
    }

    /**
     * Each non-null entry is {app_index, width, bitrate, framerate}. Missing keys keep the current
     * value, and an app_index outside 0..2 is skipped. Returns true if any value changed. Example:
     * [{"app_index":2,"width":640}] changes VIDEO_SIZES[2] from 480 to 640 and returns true. A
     * JSONException ends the loop early, keeping the changes made so far.
     */
    private boolean updateVideoConfig(JSONArray newVideoConfig) {
        if (newVideoConfig == null) {
            return false;
        }

        boolean updated = false;

        try {
            for (int i = 0; i < newVideoConfig.length(); i++) {
                if (!newVideoConfig.isNull(i)) {
                    JSONObject config = (JSONObject) newVideoConfig.get(i);

                    int appIndex = config.optInt("app_index",-1);
                    if(appIndex < 0 || appIndex >= VIDEO_SIZES.length) {
                        continue;
                    }

                    int size = config.optInt("width", VIDEO_SIZES[appIndex]);
                    int bitrate = config.optInt("bitrate", VIDEO_BITRATE[appIndex]);
                    int framerate = config.optInt("framerate", VIDEO_FRAMERATE[appIndex]);

                    if (size != VIDEO_SIZES[appIndex]) {
                        Log.d("AGORA", "updateVideoConfig VIDEO_SIZES[" + appIndex + "] (" + VIDEO_SIZES[appIndex] + " => " + size + ")");
                        VIDEO_SIZES[appIndex] = size;
                        updated = true;
                    }

                    if (bitrate != VIDEO_BITRATE[appIndex]) {
                        Log.d("AGORA", "updateVideoConfig VIDEO_BITRATE[" + appIndex + "] (" + VIDEO_BITRATE[appIndex] + " => " + bitrate + ")");
                        VIDEO_BITRATE[appIndex] = bitrate;
                        updated = true;
                    }

                    if (framerate != VIDEO_FRAMERATE[appIndex]) {
                        Log.d("AGORA", "updateVideoConfig VIDEO_FRAMERATE[" + appIndex + "] (" + VIDEO_FRAMERATE[appIndex] + " => " + framerate + ")");
                        VIDEO_FRAMERATE[appIndex] = framerate;
                        updated = true;
                    }
                }
            }
        } catch(JSONException e) {
            Log.d("AGORA", "setLargeVideo JSONArray error");
        }

        return updated;
    }

    /**
     * The token comes from the string resource agora_access_token. An empty value, or the literal
     * "#YOUR ACCESS TOKEN#", joins with a null token. The join uses mPlayerId as the user account,
     * so the engine assigns the numeric uid, which then arrives through onLocalUserRegistered.
     */
    private void internalJoinChannel() {
        Context con = cordova.getActivity();
        String packageName = con.getPackageName();
        Resources res = con.getResources();
        int resId = res.getIdentifier("agora_access_token", "string", packageName);
        String agoraAccessToken  = con.getString(resId);

        String token = TextUtils.isEmpty(agoraAccessToken) || TextUtils.equals(agoraAccessToken, "#YOUR ACCESS TOKEN#") ? null : agoraAccessToken;
        rtcEngine().joinChannelWithUserAccount(token, config().getChannelName(), mPlayerId);
    }

    private void startBroadcastOrWatch() {
        Log.d("AGORA", "startBroadcast 1 start");

        if (mRtcEngine != null) {
            // All view work runs on the UI thread. The screen height excludes the status bar when
            // Android defines status_bar_height, so the grids are sized to the area under it.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    didJoinRoom = true;

                    SurfaceView surface = prepareRtcVideo(0, true);

                    Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;

                    int resourceId = cordova.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");

                    if (resourceId > 0) {
                        int statusBarHeight = cordova.getContext().getResources().getDimensionPixelSize(resourceId);

                        height -= statusBarHeight;
                    }

                    // Only a broadcaster captures local video and audio; an audience member just
                    // watches.
                    mRtcEngine.enableLocalVideo(isBroadcaster());
                    mRtcEngine.enableLocalAudio(isBroadcaster());

                    // The web view is made transparent so that the back grid, inserted beneath it
                    // at index 0, shows through. The video grid, added last, sits above the web
                    // view.
                    webView.getView().setBackgroundColor(0x00000000);
                    FrameLayout container = (FrameLayout) webView.getView().getParent();

                    // The video grid receives only the seven basic layout keys. The back grid also
                    // gets the large and medium keys and the current video mode.
                    if (mVideoGridContainer == null) {
                        mVideoGridContainer = new VideoGridContainer(cordova.getContext(), container);

                        JSONObject videoConfig = new JSONObject();
                        addProperty(videoConfig, "MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
                        addProperty(videoConfig, "MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
                        addProperty(videoConfig, "X_BUFFER_PERCENT", X_BUFFER_PERCENT);
                        addProperty(videoConfig, "Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
                        addProperty(videoConfig, "MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
                        addProperty(videoConfig, "VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
                        addProperty(videoConfig, "STARTING_Y", STARTING_Y);

                        mVideoGridContainer.setConfig(videoConfig);
                    }

                    if (mBackGridContainer == null) {
                        mBackGridContainer = new BackGridContainer(cordova.getContext(), container);

                        JSONObject videoConfig = new JSONObject();
                        addProperty(videoConfig, "MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
                        addProperty(videoConfig, "MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
                        addProperty(videoConfig, "X_BUFFER_PERCENT", X_BUFFER_PERCENT);
                        addProperty(videoConfig, "Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
                        addProperty(videoConfig, "MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
                        addProperty(videoConfig, "VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
                        addProperty(videoConfig, "STARTING_Y", STARTING_Y);
                        addProperty(videoConfig, "LARGE_MARGIN_WIDTH_PERCENT", LARGE_MARGIN_WIDTH_PERCENT);
                        addProperty(videoConfig, "LARGE_VIDEO_HEIGHT_RATIO", LARGE_VIDEO_HEIGHT_RATIO);
                        addProperty(videoConfig, "MEDIUM_VIDEO_HEIGHT", MEDIUM_VIDEO_HEIGHT);
                        addProperty(videoConfig, "MEDIUM_VIDEO_HEIGHT_RATIO", MEDIUM_VIDEO_HEIGHT_RATIO);

                        mBackGridContainer.setConfig(videoConfig);
                        mBackGridContainer.setVideoMode(activeVideoMode, isLargeEnabled);
                    }

                    // Sizes are recalculated on every start, including starts that reuse existing
                    // containers.
                    mVideoGridContainer.calculateSizes(width, height);
                    if (isBroadcaster()) {
                        mVideoGridContainer.addUserVideoSurface(0, surface, true);
                        mVideoGridContainer.showUserVideo(0, true);
                    }
                    mVideoGridContainer.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                    // #00000000 has zero alpha, so the video grid is fully transparent apart from
                    // its tiles.
                    mVideoGridContainer.setBackgroundColor(Color.parseColor("#00000000"));

                    if (mVideoGridContainer.getParent() == null) {
                        container.addView(mVideoGridContainer);
                    }

                    mBackGridContainer.calculateSizes(width, height);
                    mBackGridContainer.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                    // The back grid is opaque, so it fills the area behind the transparent web
                    // view.
                    mBackGridContainer.setBackgroundColor(Color.parseColor("#1E1C2C"));

                    if (mBackGridContainer.getParent() == null) {
                        container.addView(mBackGridContainer, 0);
                    }

                    refreshVideoOrder();
                }
            });
        } else {
            Log.d("AGORA", "startBroadcast engine missing (error)");

            // Without an engine, the start is retried once after 2000 ms. A join, rejoin or leave
            // event, or leaveChannel, clears the flag first and cancels the retry.
            shouldRetryStartBroadcast = true;

            new Timer().schedule(new TimerTask(){
                @Override
                public void run(){
                    if(!shouldRetryStartBroadcast) {
                        return;
                    }

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both the engine and the flag are checked again on the UI thread,
                            // because either may have changed while the timer waited. Clearing the
                            // flag here keeps the retry from running twice.
                            if(mRtcEngine != null && shouldRetryStartBroadcast) {
                                shouldRetryStartBroadcast = false;

                                didJoinRoom = true;

                                SurfaceView surface = prepareRtcVideo(0, true);

                                Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);
                                int width = size.x;
                                int height = size.y;

                                int resourceId = cordova.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");

                                if (resourceId > 0) {
                                    int statusBarHeight = cordova.getContext().getResources().getDimensionPixelSize(resourceId);

                                    height -= statusBarHeight;
                                }

                                mRtcEngine.enableLocalVideo(isBroadcaster());
                                mRtcEngine.enableLocalAudio(isBroadcaster());

                                webView.getView().setBackgroundColor(0x00000000);
                                FrameLayout container = (FrameLayout) webView.getView().getParent();

                                if (mVideoGridContainer == null) {
                                    mVideoGridContainer = new VideoGridContainer(cordova.getContext(), container);

                                    JSONObject videoConfig = new JSONObject();
                                    addProperty(videoConfig, "MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
                                    addProperty(videoConfig, "MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
                                    addProperty(videoConfig, "X_BUFFER_PERCENT", X_BUFFER_PERCENT);
                                    addProperty(videoConfig, "Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
                                    addProperty(videoConfig, "MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
                                    addProperty(videoConfig, "VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
                                    addProperty(videoConfig, "STARTING_Y", STARTING_Y);

                                    mVideoGridContainer.setConfig(videoConfig);
                                }

                                if (mBackGridContainer == null) {
                                    mBackGridContainer = new BackGridContainer(cordova.getContext(), container);

                                    JSONObject videoConfig = new JSONObject();
                                    addProperty(videoConfig, "MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
                                    addProperty(videoConfig, "MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
                                    addProperty(videoConfig, "X_BUFFER_PERCENT", X_BUFFER_PERCENT);
                                    addProperty(videoConfig, "Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
                                    addProperty(videoConfig, "MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
                                    addProperty(videoConfig, "VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
                                    addProperty(videoConfig, "STARTING_Y", STARTING_Y);
                                    addProperty(videoConfig, "LARGE_MARGIN_WIDTH_PERCENT", LARGE_MARGIN_WIDTH_PERCENT);
                                    addProperty(videoConfig, "LARGE_VIDEO_HEIGHT_RATIO", LARGE_VIDEO_HEIGHT_RATIO);
                                    addProperty(videoConfig, "MEDIUM_VIDEO_HEIGHT", MEDIUM_VIDEO_HEIGHT);
                                    addProperty(videoConfig, "MEDIUM_VIDEO_HEIGHT_RATIO", MEDIUM_VIDEO_HEIGHT_RATIO);

                                    mBackGridContainer.setConfig(videoConfig);
                                    mBackGridContainer.setVideoMode(activeVideoMode, isLargeEnabled);
                                }

                                mVideoGridContainer.calculateSizes(width, height);
                                if (isBroadcaster()) {
                                    mVideoGridContainer.addUserVideoSurface(0, surface, true);
                                    mVideoGridContainer.showUserVideo(0, true);
                                }
                                mVideoGridContainer.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                                mVideoGridContainer.setBackgroundColor(Color.parseColor("#00000000"));

                                if (mVideoGridContainer.getParent() == null) {
                                    container.addView(mVideoGridContainer);
                                }

                                mBackGridContainer.calculateSizes(width, height);
                                mBackGridContainer.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                                mBackGridContainer.setBackgroundColor(Color.parseColor("#1E1C2C"));

                                if (mBackGridContainer.getParent() == null) {
                                    container.addView(mBackGridContainer, 0);
                                }

                                refreshVideoOrder();
                            }
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * uid 0 with local true binds the camera preview; otherwise the surface is bound to that
     * remote uid. RENDER_MODE_HIDDEN scales the video to fill the surface and crops the overflow.
     */
    protected SurfaceView prepareRtcVideo(int uid, boolean local) {
        SurfaceView surface = new SurfaceView(cordova.getContext());
        if (local) {
            rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN,
                    Constants.VIDEO_MIRROR_MODES[config().getMirrorLocalIndex()].getValue(), 0));
        } else {
            rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN,
                    Constants.VIDEO_MIRROR_MODES[config().getMirrorRemoteIndex()].getValue(), uid));
        }
        return surface;
    }

    /**
     * The handler is removed first, so no later engine event touches the UI being torn down; for
     * the same reason the leave event never arrives here, so a pending rebuild or broadcast retry
     * is cancelled directly. The enabled and started flags reset even without an engine.
     */
    private void leaveChannel(final JSONArray args, final CallbackContext callbackContext) {
        Log.d("AGORA", "PLUGIN leaveChannel");

        didJoinRoom = false;

        removeRtcEventHandler(this);

        final RtcEngine engine = rtcEngine();

        if (engine != null) {

            engine.leaveChannel();

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The local canvas is released before the tiles and grids are taken off the
                    // screen.
                    removeRtcVideo(0, true);

                    if (mVideoGridContainer != null) {
                        mVideoGridContainer.removeUserVideo(0, true);
                    }

                    FrameLayout container = (FrameLayout) webView.getView().getParent();

                    if(mVideoGridContainer != null) {
                        container.removeView(mVideoGridContainer);
                    }

                    if(mBackGridContainer != null) {
                        container.removeView(mBackGridContainer);
                    }

                    refreshVideoOrder();
                }
            });
        }

        isVideoEnabled = false;
        isAudioEnabled = false;
        mAudioBroadcastingStarted = false;
        shouldReinitAfterWarning = false;
        shouldRetryStartBroadcast = false;

        callbackContext.success();

    }

    /**
     * A local view is released by passing a null canvas. A remote view is released by a canvas
     * that has a null view but keeps the uid, so the engine knows which stream to unbind.
     */
    protected void removeRtcVideo(int uid, boolean local) {
        if (local) {
            rtcEngine().setupLocalVideo(null);
        } else {
            rtcEngine().setupRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
    }

    // Register for audio callbacks used when a new audio broadcast starts
    private void registerForAudioStatusCallback(final JSONArray args, final CallbackContext callbackContext) {
        // Only the latest registration is kept. The NO_RESULT reply with keepCallback leaves the
        // JavaScript callback open for the later status results.
        audioStatusCallback = callbackContext;
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        audioStatusCallback.sendPluginResult(result);
    }

    // Restarts local audio capture
    private void resetAudio(final JSONArray args, final CallbackContext callbackContext) {
        Log.d("AGORA", "PLUGIN resetAudio");

        if(mRtcEngine != null) {
            // Turning capture off and back on restarts the microphone without leaving the channel.
            mRtcEngine.enableLocalAudio(false);
            mRtcEngine.enableLocalAudio(true);
        }

        callbackContext.success();
    }

    private void setVolume(final JSONArray args, final CallbackContext callbackContext) {
        // The level defaults to 100 when the argument is missing.
        int volume = args.optInt(0, 100);

        Log.d("AGORA", "PLUGIN setVolume (" + volume + ")");

        if(mRtcEngine != null) {
            mRtcEngine.adjustRecordingSignalVolume(volume);

            // While in a room whose local audio has not yet reached the encoding state, capture is
            // restarted as well.
            if (!mAudioBroadcastingStarted && didJoinRoom) {

                mRtcEngine.enableLocalAudio(false);
                mRtcEngine.enableLocalAudio(true);
            }
        }

        callbackContext.success();
    }

    private void muteAudio(final JSONArray args, final CallbackContext callbackContext) {
        // A missing argument means mute. The flag is updated even without an engine, so a later
        // resume or rebuild follows it.
        boolean muted = args.optBoolean(0, true);

        if (mRtcEngine != null) {
            mRtcEngine.muteLocalAudioStream(muted);
        }

        isAudioEnabled = !muted;

        Log.d("AGORA", "PLUGIN muteAudio (" + muted + ") isAudioEnabled => " + isAudioEnabled);

        callbackContext.success();
    }

    private void muteVideo(final JSONArray args, final CallbackContext callbackContext) {
        // A missing argument means mute; pauseBroadcast does the engine and tile work on the UI
        // thread.
        boolean muted = args.optBoolean(0, true);

        pauseBroadcast(muted);

        isVideoEnabled = !muted;

        Log.d("AGORA", "PLUGIN muteVideo (" + muted + ") isVideoEnabled => " + isVideoEnabled);

        callbackContext.success();
    }

    /**
     * Arguments: [isSelf, playerId, largeEnabled, videoConfig, onlyRemove]. Enabling moves the
     * player's tile from the video grid to slot 0 of the back grid; disabling moves it back. With
     * onlyRemove the tile is taken out of its grid and not placed anywhere.
     */
    private void setLargeVideo(final JSONArray args, final CallbackContext callbackContext) {
        final boolean isSelf = args.optBoolean(0, false);
        final String playerId = args.optString(1, null);
        boolean largeEnabled = args.optBoolean(2, false);
        JSONArray newVideoConfig = args.optJSONArray(3);
        final boolean onlyRemove = args.optBoolean(4, false);

        boolean configUpdated = updateVideoConfig(newVideoConfig);

        Log.d("AGORA", "setLargeVideo configUpdated = " + configUpdated);

        isLargeEnabled = largeEnabled;
        pendingLargeEnabled = false;
        largeVideoPlayerId = largeEnabled ? playerId : null;
        // The encoder switches to the large config when the local user becomes the large video, or
        // when any size value changed. Example: isSelf true and largeEnabled true with no config
        // changes gives 480x480 on the next configVideo.
        enableLargeConfig = (isSelf && largeEnabled) || configUpdated;

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the containers exist, the move is marked pending; onUserInfoUpdated
                // retries it once the player's id is known.
                if(mVideoGridContainer == null || mBackGridContainer == null) {
                    pendingLargeEnabled = true;
                    pendingConfigUpdate = isSelf;
                    return;
                }

                if(!isLargeEnabled) {
                    pendingLargeUid = 0;
                    pendingLargePlayerId = null;
                    // getVideoView(0, playerId) looks up the tile that setLargeVideo and
                    // attemptPendingLargeVideo place at slot 0.
                    ViewGroup videoView = mBackGridContainer.getVideoView(0, playerId);
                    if(videoView != null) {
                        ViewGroup parent = (ViewGroup)videoView.getParent();
                        // A view must be detached from its current parent before another container
                        // can add it.
                        if(parent != null) {
                            parent.removeView(videoView);
                        }

                        if(!onlyRemove) {
                            mVideoGridContainer.addUserVideoView(playerId, videoView);
                        }
                    }

                    if(isSelf) {
                        configVideo();
                    }
                } else {
                    // The remote tile may not exist yet; in that case the move stays pending and
                    // is completed by attemptPendingLargeVideo.
                    ViewGroup videoView = mVideoGridContainer.getVideoView(playerId);
                    if(videoView != null) {
                        ViewGroup parent = (ViewGroup)videoView.getParent();
                        if(parent != null) {
                            parent.removeView(videoView);
                        }
                        if(!onlyRemove) {
                            mBackGridContainer.addUserVideoView(0, playerId, videoView, true);
                        }
                        if(isSelf) {
                            configVideo();
                        }
                    } else {
                        pendingLargeEnabled = true;
                        pendingConfigUpdate = isSelf;
                    }
                }
            }
        });

        callbackContext.success();
    }

    private void setVideoMode(final JSONArray args, final CallbackContext callbackContext) {
        // Only the mode is used. The other two arguments are read but not applied.
        int videoMode = args.optInt(0, 0);
        args.optString(1, null);
        args.optBoolean(2, false);

        // An unchanged mode does nothing. A new mode is stored even without containers, and it is
        // applied when the back grid is created.
        if(activeVideoMode != videoMode) {
            activeVideoMode = videoMode;

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mVideoGridContainer != null && mBackGridContainer != null) {
                        mBackGridContainer.setVideoMode(activeVideoMode, isLargeEnabled);
                    }
                }
            });
        }

        callbackContext.success();
    }

    /**
     * Pausing always disables local video. Resuming re-enables it only for a broadcaster, so an
     * audience member stays without capture. The self tile is hidden or shown only for a
     * broadcaster.
     */
    private void pauseBroadcast(final boolean pause) {
        if(mRtcEngine != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pause) {
                        mRtcEngine.enableLocalVideo(false);

                        if (isBroadcaster() && mVideoGridContainer != null) {
                            mVideoGridContainer.hideUserVideo(0, true);
                        }
                    } else {
                        mRtcEngine.enableLocalVideo(isBroadcaster());

                        if (isBroadcaster() && mVideoGridContainer != null) {
                            mVideoGridContainer.showUserVideo(0, true);
                        }
                    }

                    // The grid re-sorts and the new order is reported whenever a grid exists.
                    if(mVideoGridContainer != null) {
                        mVideoGridContainer.updateVideoOrder();
                        refreshVideoOrder();
                    }
                }
            });
        }
    }

    private void stopBroadcast() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRtcEngine.enableLocalVideo(false);

                removeRtcVideo(0, true);
                mVideoGridContainer.removeUserVideo(0, true);

                refreshVideoOrder();
            }
        });
    }

    /**
     * Merges the object in args[0] into the layout fields, keeping the current value for each
     * missing key. Example: {"MAX_ITEMS_PER_ROW":4} changes only that field. All eleven values are
     * then pushed to each existing container.
     */
    private void setConfig(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        JSONObject newConfig = args.getJSONObject(0);

        MAX_ITEMS_PER_ROW = newConfig.optInt("MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
        MARGIN_WIDTH_PERCENT = (float) newConfig.optDouble("MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
        X_BUFFER_PERCENT = (float) newConfig.optDouble("X_BUFFER_PERCENT", X_BUFFER_PERCENT);
        Y_BUFFER_PERCENT = (float) newConfig.optDouble("Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
        MAX_VIDEO_WIDTH = (float) newConfig.optDouble("MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
        VIDEO_HEIGHT_RATIO = (float) newConfig.optDouble("VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
        STARTING_Y = (float) newConfig.optDouble("STARTING_Y", STARTING_Y);
        LARGE_MARGIN_WIDTH_PERCENT = (float) newConfig.optDouble("LARGE_MARGIN_WIDTH_PERCENT", LARGE_MARGIN_WIDTH_PERCENT);
        LARGE_VIDEO_HEIGHT_RATIO = (float) newConfig.optDouble("LARGE_VIDEO_HEIGHT_RATIO", LARGE_VIDEO_HEIGHT_RATIO);
        MEDIUM_VIDEO_HEIGHT = (float) newConfig.optDouble("MEDIUM_VIDEO_HEIGHT", MEDIUM_VIDEO_HEIGHT);
        MEDIUM_VIDEO_HEIGHT_RATIO = (float) newConfig.optDouble("MEDIUM_VIDEO_HEIGHT_RATIO", MEDIUM_VIDEO_HEIGHT_RATIO);

        JSONObject finalConfig = new JSONObject();
        addProperty(finalConfig, "MAX_ITEMS_PER_ROW", MAX_ITEMS_PER_ROW);
        addProperty(finalConfig, "MARGIN_WIDTH_PERCENT", MARGIN_WIDTH_PERCENT);
        addProperty(finalConfig, "X_BUFFER_PERCENT", X_BUFFER_PERCENT);
        addProperty(finalConfig, "Y_BUFFER_PERCENT", Y_BUFFER_PERCENT);
        addProperty(finalConfig, "MAX_VIDEO_WIDTH", MAX_VIDEO_WIDTH);
        addProperty(finalConfig, "VIDEO_HEIGHT_RATIO", VIDEO_HEIGHT_RATIO);
        addProperty(finalConfig, "STARTING_Y", STARTING_Y);
        addProperty(finalConfig, "LARGE_MARGIN_WIDTH_PERCENT", LARGE_MARGIN_WIDTH_PERCENT);
        addProperty(finalConfig, "LARGE_VIDEO_HEIGHT_RATIO", LARGE_VIDEO_HEIGHT_RATIO);
        addProperty(finalConfig, "MEDIUM_VIDEO_HEIGHT", MEDIUM_VIDEO_HEIGHT);
        addProperty(finalConfig, "MEDIUM_VIDEO_HEIGHT_RATIO", MEDIUM_VIDEO_HEIGHT_RATIO);

        if(mVideoGridContainer != null) {
            mVideoGridContainer.setConfig(finalConfig);
        }

        if(mBackGridContainer != null) {
            mBackGridContainer.setConfig(finalConfig);
        }

        callbackContext.success();
    }

    private void videoLayoutUpdated(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Registers the kept order callback and clears the stored order. The next refresh that
        // finds any tile differs in length and is sent; an empty grid sends nothing.
        videoOrderCallback = callbackContext;

        videoOrderArray = new JSONArray();

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        videoOrderCallback.sendPluginResult(result);
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, int elapsed) {
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The tile is shown only once the first frame has been decoded, which avoids an
                // empty surface on screen.
                mVideoGridContainer.showUserVideo(uid, false);
                mVideoGridContainer.updateVideoOrder();
                refreshVideoOrder();
            }
        });
    }

    /**
     * Runs on the UI thread. If this uid is the one a pending large-video move was waiting for,
     * the move is retried now that its tile exists.
     */
    private void renderRemoteUser(int uid) {
        SurfaceView surface = prepareRtcVideo(uid, false);
        mVideoGridContainer.addUserVideoSurface(uid, surface, false);

        refreshVideoOrder();

        if(isLargeEnabled && pendingLargeUid > 0 && pendingLargeUid == uid && pendingLargePlayerId != null) {
            attemptPendingLargeVideo(pendingLargeUid, pendingLargePlayerId);
        }
    }

    @Override
    public void onWarning(int warn) {
        Log.d("AGORA", "0513 ??????????????????????? onWarning: " + warn);

        // Recovery for this warning code: after 4000 ms the engine is destroyed and rebuilt, then
        // the channel is rejoined with the current role. A join, rejoin or leave event arriving
        // first cancels it, and so does leaveChannel.
        if(warn == 106) {
            shouldReinitAfterWarning = true;

            // rebuild the engine after a delay
            final EventHandler thisPlugin = this;
            // The timer is cancelled inside its own task, so its thread ends after this single
            // run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                @Override
                public void run(){
                    timer.cancel();
                    if(!shouldReinitAfterWarning) {
                        return;
                    }

                    // The rebuild runs on the thread pool, and the flag is checked again there
                    // because a join, rejoin or leave event may have cleared it while the task was
                    // queued.
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            if(!shouldReinitAfterWarning || mChannelName == null || mChannelName.length() <= 0 || mPlayerId == null || mPlayerId.length() <= 0) {
                                return;
                            }

                            removeRtcEventHandler(thisPlugin);

                            Log.d("AGORA", "didOccurWarning REBUILD");

                            RtcEngine.destroy();
                            mRtcEngine = null;

                            mGlobalConfig.setChannelName(mChannelName);

                            for (String p : PERMISSIONS) {
                                if (!permissionGranted(p)) {
                                    break;
                                }
                            }

                            initializeAgoraEngine();
                            if (mRtcEngine == null) {
                                return;
                            }
                            registerRtcEventHandler(thisPlugin);
                            configVideo();
                            // The role already applied is reused, so the rebuilt engine keeps the
                            // user's current role.
                            rtcEngine().setClientRole(role);
                            internalJoinChannel();
                            startBroadcastOrWatch();

                            // The new engine starts unmuted, so the user's mutes are applied again.
                            if (!isAudioEnabled) {
                                mRtcEngine.muteLocalAudioStream(true);
                            }

                            if (!isVideoEnabled) {
                                pauseBroadcast(true);
                            }
                        }
                    });
                }
            }, 4000);
        }
    }

    @Override
    public void onError(int err) {
        Log.d("AGORA", "0513 !!!!!!!!!!!!!!!!!!!!!!! onError: " + err);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.d("AGORA", "0601 onJoinChannelSuccess uid: " + uid + "     channel: " + channel);
        // Cancels any pending engine rebuild or broadcast retry. The enabled flags were set by the
        // join or rejoin call, so mutes chosen since then stay.
        shouldReinitAfterWarning = false;
        shouldRetryStartBroadcast = false;
    }

    @Override
    public void onUserJoined(final int uid, int elapsed) {
        Log.d("AGORA", "0601 onUserJoined uid: " + uid);

        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                renderRemoteUser(uid);
            }
        });
    }

    @Override
    public void onUserOffline(final int uid, int reason) {

        // Removal touches the grids, so it runs on the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeRemoteUser(uid);
            }
        });
    }

    /**
     * The player id is read before the tile is removed, because the lookup uses the grid entry for
     * the uid; that id then removes the same player from the back grid.
     */
    private void removeRemoteUser(int uid) {
        removeRtcVideo(uid, false);

        String playerId = mVideoGridContainer.getPlayerIdForUid(uid, false);
        mVideoGridContainer.removeUserVideo(uid, false);
        mBackGridContainer.removeUserVideoForPlayerId(playerId);

        refreshVideoOrder();
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        shouldReinitAfterWarning = false;
        shouldRetryStartBroadcast = false;
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        shouldReinitAfterWarning = false;
        shouldRetryStartBroadcast = false;
    }

    @Override
    public void onRemoteVideoStateChanged(final int uid, final int state, final int reason, final int elapsed) {
        Log.d("AGORA", "0513 onRemoteVideoStateChanged state[" + state + "]  reason[" + reason + "]  uid[" + uid + "]  elapsed[" + elapsed + "]");

        // A remote mute hides the tile but keeps it. An unmute that resumes decoding shows it
        // again. A stop because the user went offline removes it. Other state changes are only
        // logged.
        if (state == io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_STOPPED && reason == io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED) {

            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mVideoGridContainer.hideUserVideo(uid, false);
                    mVideoGridContainer.updateVideoOrder();
                    refreshVideoOrder();
                }
            });
        }

        else if (state == io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_DECODING && reason == io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED) {

            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mVideoGridContainer.showUserVideo(uid, false);
                    mVideoGridContainer.updateVideoOrder();
                    refreshVideoOrder();
                }
            });
        }

        else if (state == io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_STOPPED && reason == io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_OFFLINE) {
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    removeRemoteUser(uid);
                    refreshVideoOrder();
                }
            });
        }
    }

    @Override
    public void onLocalUserRegistered(int uid, final String userAccount) {
        Log.d("AGORA", "0601 onLocalUserRegistered uid: " + uid + "    userAccount: " + userAccount);

        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(mVideoGridContainer != null) {
                    // The local tile is keyed by 0, not by the uid the engine assigned, so the
                    // account is attached to key 0.
                    mVideoGridContainer.addUserInfo(0, userAccount);
                    refreshVideoOrder();
                }
            }
        });
    }

    @Override
    public void onUserInfoUpdated(final int uid, UserInfo info) {
        Log.d("AGORA", "0601 onUserInfoUpdated uid: " + uid + "    userAccount: " + info.userAccount);

        final String playerId = info.userAccount;

        // Engine events arrive on the engine's thread; the grid and the stored order are only
        // touched on the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(mVideoGridContainer != null) {
                    mVideoGridContainer.addUserInfo(uid, playerId);
                    refreshVideoOrder();

                    // This completes a large-video move that setLargeVideo left pending, once the
                    // awaited player's uid becomes known.
                    if(pendingLargeEnabled && largeVideoPlayerId != null && largeVideoPlayerId.equals(playerId)) {
                        attemptPendingLargeVideo(uid, playerId);
                    }
                }
            }
        });
    }

    @Override
    public void onFirstLocalAudioFramePublished(int elapsed) {
        Log.d("AGORA", "0601 onFirstLocalAudioFramePublished");
    }

    @Override
    public void onLocalAudioStateChanged(int state, int error) {
        Log.d("AGORA", "0513 onLocalAudioStateChanged state[" + state + "]  error[" + error + "]");

        // Only the encoding state counts as started. Reaching it stops setVolume from restarting
        // capture, and it notifies the registered audio callback with 1.
        if(state == io.agora.rtc2.Constants.LOCAL_AUDIO_STREAM_STATE_ENCODING) {
            mAudioBroadcastingStarted = true;

            if(audioStatusCallback != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, 1);
                result.setKeepCallback(true);
                audioStatusCallback.sendPluginResult(result);
            }
        }
    }

    @Override
    public void onLocalVideoStateChanged(io.agora.rtc2.Constants.VideoSourceType sourceType, int state, int error) {
        Log.d("AGORA", "0513 onLocalVideoStateChanged state[" + state + "]  error[" + error + "]");
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        Log.d("AGORA", "0513 onRemoteAudioStateChanged uid[" + uid + "]  state[" + state + "]  reason[" + reason + "]  elapsed[" + elapsed + "]");
    }

    /**
     * The uid and player are stored first, so if the tile is missing now, renderRemoteUser can
     * retry when that uid's surface is added. When the tile exists, the pending state is cleared,
     * the tile moves to slot 0 of the back grid, and the encoder is reconfigured if the move was
     * for the local user.
     */
    private void attemptPendingLargeVideo(final int uid, final String playerId) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingLargeUid = uid;
                pendingLargePlayerId = playerId;

                if(mVideoGridContainer == null || mBackGridContainer == null) {
                    return;
                }

                ViewGroup videoView = mVideoGridContainer.getVideoView(playerId);
                if(videoView != null) {
                    pendingLargeEnabled = false;
                    pendingLargeUid = 0;
                    pendingLargePlayerId = null;

                    ViewGroup parent = (ViewGroup)videoView.getParent();
                    if(parent != null) {
                        parent.removeView(videoView);
                    }

                    mBackGridContainer.addUserVideoView(0, playerId, videoView, true);

                    if(pendingConfigUpdate) {
                        pendingConfigUpdate = false;
                        configVideo();
                    }
                }
            }
        });
    }

    /**
     * A null value is stored as JSONObject.NULL, so the key is still present. A put that fails,
     * for example with a NaN number, is ignored and leaves the key absent.
     */
    private void addProperty(JSONObject obj, String key, Object value) {
        try {
            if (value == null) {
                obj.put(key, JSONObject.NULL);
            } else {
                obj.put(key, value);
            }
        } catch (JSONException e) {
            // ignored
        }
    }

    // fake callback methods for testing

    private void fakeOnUserJoined(final JSONArray args, final CallbackContext callbackContext) {
        // Only a positive uid is accepted; a missing argument gives -1 and an error result.
        final int uid = args.optInt(0, -1);

        if(uid > 0) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The surface is not bound to the engine, so the tile shows no video.
                    SurfaceView surface = prepareFakeRtcVideo(uid, false);
                    mVideoGridContainer.addUserVideoSurface(uid, surface, false);

                    refreshVideoOrder();
                }
            });

            callbackContext.success();
        } else {
            callbackContext.error("fakeOnUserJoined failed");
        }
    }

    private void fakeOnUserInfoUpdated(final JSONArray args, final CallbackContext callbackContext) {
        final int uid = args.optInt(0, -1);
        // Missing arguments give uid -1 and a null player id, which are passed to the grid as they
        // are.
        final String playerId = args.optString(1, null);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mVideoGridContainer != null) {
                    mVideoGridContainer.addUserInfo(uid, playerId);
                    refreshVideoOrder();
                }
            }
        });

        callbackContext.success();
    }

    protected SurfaceView prepareFakeRtcVideo(int uid, boolean local) {
        SurfaceView surface = new SurfaceView(cordova.getContext());

        surface.setVisibility(View.VISIBLE);
        // 0x00FFFFFF has zero alpha, so the placeholder surface is transparent.
        surface.setBackgroundColor(0x00FFFFFF);

        return surface;
    }

    // Test layout: fills the grid with colored placeholder views
    private void testLayout() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fills a separate grid with 11 numbered, randomly colored labels, using the same
                // spacing rules as the video tiles.
                int count = 11;
                List<String> list = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    list.add("" + i);
                }

                int size = list.size();

                Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
                Point sizePoint = new Point();
                display.getSize(sizePoint);
                int windowWidth = sizePoint.x;
                int windowHeight = sizePoint.y;

                int resourceId = cordova.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");

                if (resourceId > 0) {
                    int statusBarHeight = cordova.getContext().getResources().getDimensionPixelSize(resourceId);

                    windowHeight -= statusBarHeight;
                }

                int maxItemsPerRow = MAX_ITEMS_PER_ROW;
                float marginWidthPercent = MARGIN_WIDTH_PERCENT;
                float xBufferPercent = X_BUFFER_PERCENT;
                float yBufferPercent = Y_BUFFER_PERCENT;

                int columns = size > maxItemsPerRow ? maxItemsPerRow : size;

                // Worked example on a 1080 px wide screen with the defaults: marginLeft =
                // (int)(1080 * 0.02) = 21, and marginWidths = 42.
                int marginLeft = (int) (windowWidth * marginWidthPercent);
                int marginRight = marginLeft;
                int marginWidths = (marginLeft + marginRight);

                // 100 / 6 / 100 ≈ 0.1667 is the share of width for one of 6 per row. Subtracting
                // the 0.01 buffer gives 0.1567, which is below 0.25, so videoWidth = (int)(1038 *
                // 0.1567) = 162.
                float updatedMaxItems = 100 / ((float) maxItemsPerRow) / 100;
                int videoWidth = (int) ((windowWidth - marginWidths) * Math.min(MAX_VIDEO_WIDTH, updatedMaxItems - xBufferPercent));

                int videoWidths = videoWidth * columns;
                // With 6 columns, 1038 - 972 = 66 px are left over. They are split into 7 gaps,
                // one on each side of every tile, so horizontalBuffer = (int)(66 / 7.0) = 9.
                int remaining = (windowWidth - marginWidths) - videoWidths;

                float bufferSection = remaining / (float) (columns + 1);

                int horizontalBuffer = (int) bufferSection;

                int verticalBuffer = (int) (windowHeight * yBufferPercent);
                int videoHeight = (int) (videoWidth * VIDEO_HEIGHT_RATIO);

                // Example: 11 items in 6 columns gives 11 / 6 + 1 = 2 rows.
                int rows = size / columns + 1;

                // update video sizes...
                marginLeft += horizontalBuffer;

                int currentY = (int) (windowHeight * STARTING_Y);

                FrameLayout container = (FrameLayout) webView.getView().getParent();

                GridLayout mGrid = new GridLayout(cordova.getContext());
                mGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
                mGrid.setColumnCount(columns);
                mGrid.setRowCount(rows);

                int rowPhase = 0;
                int colPhase = 0;
                for (int i = 0; i < size; i++) {
                    // Wraps to the next row after the last column. First-row tiles get the
                    // STARTING_Y offset as their top margin, and later rows get the vertical
                    // buffer.
                    if (colPhase == columns) {
                        colPhase = 0;
                        rowPhase++;
                    }

                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                    layoutParams.height = videoHeight;
                    layoutParams.width = videoWidth;
                    layoutParams.leftMargin = colPhase == 0 ? marginLeft : horizontalBuffer;
                    layoutParams.topMargin = rowPhase == 0 ? currentY : verticalBuffer;
                    layoutParams.columnSpec = GridLayout.spec(colPhase);
                    layoutParams.rowSpec = GridLayout.spec(rowPhase);

                    Log.d("AGORA", "..... VIDEO grid (" + rowPhase + ", " + colPhase + ")     size(" + layoutParams.width + ", " + layoutParams.height + ")   margins(" + layoutParams.leftMargin + ", " + layoutParams.rightMargin + ")");

                    TextView textView = new TextView(container.getContext());
                    Random rnd = new Random();
                    textView.setBackgroundColor(Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));
                    textView.setLayoutParams(layoutParams);
                    textView.setText(list.get(i));
                    mGrid.addView(textView, i);

                    colPhase++;
                }

                container.addView(mGrid);
            }
        });
    }
}
