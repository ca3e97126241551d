/*
 * Drives the Agora plugin the way the page does, through a fresh App per test. Actions go in
 * through exec with JSON argument strings, and engine events go in by calling mHandler's callbacks
 * directly. Checks read three things: the engine's recorded fields; the activity's content
 * children, which are the back grid, the web view and the video grid in that order; and the tile
 * list last sent on the videoLayoutUpdated callback. App.settle after each step lets the work that
 * step posted run before the assertions.
 */
package com.torsarix.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torsarix.agora.ui.BackGridContainer;
import com.torsarix.agora.ui.VideoGridContainer;

import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.UserInfo;

import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AgoraPluginTest {
    private App app;
    private AgoraPlugin agora;
    /**
     * Opened in start before any action, so every layout message of the test lands on this one
     * call.
     */
    private App.Call layout;

    @Before
    public void start() {
        app = new App();
        agora = app.plugin("Agora");
        layout = app.exec("Agora", "videoLayoutUpdated", "[]");
    }

    private PluginResult call(String action, String args) {
        // result(0) is the call's first answer; settling afterwards also runs the effects it
        // posted.
        PluginResult result = app.exec("Agora", action, args).result(0);
        App.settle();
        return result;
    }

    private void join(boolean broadcaster) {
        // Every join here passes 1 as the fourth argument and checks only for an OK status.
        assertEquals(PluginResult.Status.OK.ordinal(), call("joinChannel", "[\"room1\",\"alice\"," + broadcaster + ",1]").getStatus());
    }

    /** The tile order last sent to the page, as "playerId:videoMuted" items. */
    private String order() throws JSONException {
        // last() is the newest message, a JSON array with one object per tile.
        JSONArray items = new JSONArray(layout.last().getMessage());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            // For instance, a local tile named alice and an unnamed remote tile that is muted give
            // "alice:false :true".
            s.append(i == 0 ? "" : " ").append(items.getJSONObject(i).getString("playerId")).append(':')
                    .append(items.getJSONObject(i).getBoolean("videoMuted"));
        }
        return s.toString();
    }

    private ViewGroup content() {
        // The grids are added around the web view in this frame.
        return app.activity.findViewById(android.R.id.content);
    }

    private UserInfo info(String account) {
        UserInfo info = new UserInfo();
        info.userAccount = account;
        return info;
    }

    /** An engine event, as the server raises it, and the work it posts. */
    private void event(Runnable r) {
        // Runs on the test thread as the callback would, then settles so work posted to the main
        // looper is done.
        r.run();
        App.settle();
    }

    @Test
    public void joinChannelAsBroadcasterJoinsAndShowsTheLocalTile() throws Exception {
        // The fifth argument's width of 160 reaches the encoder; a join without it gets 120, as
        // the audience test shows.
        call("joinChannel", "[\"room1\",\"alice\",true,1,[{\"app_index\":0,\"width\":160}]]");
        RtcEngine engine = agora.mRtcEngine;
        assertEquals("playtogether-agora-app-id", engine.appId);
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole);
        assertEquals(160, engine.encoderConfiguration.width);
        assertEquals("room1", engine.channel);
        assertEquals("alice", engine.userAccount);
        assertNull(engine.token);
        // Index 0 is drawn first, so the back grid sits behind the web view and the video grid
        // sits over it.
        assertTrue(content().getChildAt(0) instanceof BackGridContainer);
        assertSame(app.webView().getView(), content().getChildAt(1));
        assertTrue(content().getChildAt(2) instanceof VideoGridContainer);
        // A single tile, the local one. Its playerId is empty because onLocalUserRegistered has
        // not fired, and its video is on.
        assertEquals(":false", order());
        assertTrue(engine.localVideoEnabled);
    }

    @Test
    public void joinChannelAsAudienceHasNoLocalTile() {
        join(false);
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, agora.mRtcEngine.clientRole);
        assertEquals(120, agora.mRtcEngine.encoderConfiguration.width);
        assertFalse(agora.mRtcEngine.localVideoEnabled);
        // Only the held first result is there, so joining as audience sends no layout message,
        // although both grids are still added.
        assertEquals(1, layout.count());
        assertEquals(3, content().getChildCount());
    }

    @Test
    public void joinChannelWithoutChannelOrPlayerJoinsNothing() {
        // An empty channel or player name still answers OK but builds no engine and adds no grids.
        assertEquals(PluginResult.Status.OK.ordinal(), call("joinChannel", "[\"\",\"alice\",true,1]").getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), call("joinChannel", "[\"room1\",\"\",true,1]").getStatus());
        assertNull(agora.mRtcEngine);
        assertEquals(1, content().getChildCount());
    }

    @Test
    public void rejoinChannelRebuildsTheEngineWithTheMutes() {
        // Before any join there is no session to rebuild, so this does nothing.
        call("rejoinChannel", "[true,true,true]");
        assertNull(agora.mRtcEngine);
        join(true);
        RtcEngine before = agora.mRtcEngine;
        // With all three flags true, the new engine starts with audio muted and local video off.
        call("rejoinChannel", "[true,true,true]");
        assertTrue(before.destroyed);
        assertNotSame(before, agora.mRtcEngine);
        assertEquals("room1", agora.mRtcEngine.channel);
        assertEquals("alice", agora.mRtcEngine.userAccount);
        assertTrue(agora.mRtcEngine.localAudioMuted);
        assertFalse(agora.mRtcEngine.localVideoEnabled);
        event(() -> agora.mHandler.onJoinChannelSuccess("room1", 2, 0));
        // Pausing and resuming after the join must keep those mutes rather than turn media back
        // on.
        app.controller.pause().resume();
        App.settle();
        assertTrue(agora.mRtcEngine.localAudioMuted);
        assertFalse(agora.mRtcEngine.localVideoEnabled);
    }

    @Test
    public void setBroadcasterAddsAndRemovesTheLocalTile() throws Exception {
        join(false);
        call("setBroadcaster", "[true,false,false]");
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, agora.mRtcEngine.clientRole);
        assertTrue(agora.mRtcEngine.localVideoEnabled && agora.mRtcEngine.localAudioEnabled);
        assertEquals(":false", order());
        call("setBroadcaster", "[false,false,false]");
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, agora.mRtcEngine.clientRole);
        assertFalse(agora.mRtcEngine.localVideoEnabled || agora.mRtcEngine.localAudioEnabled);
        assertEquals("", order());
    }

    @Test
    public void leaveChannelTakesBothGridsOff() throws Exception {
        join(true);
        call("leaveChannel", "[]");
        // Leaving keeps the engine object but clears its channel, and both grids come off, leaving
        // only the web view.
        assertNull(agora.mRtcEngine.channel);
        assertEquals(1, content().getChildCount());
        assertEquals("", order());
    }

    @Test
    public void audioControlsAreKeptOverPauseAndResume() {
        join(true);
        event(() -> agora.mHandler.onJoinChannelSuccess("room1", 1, 0));
        call("setVolume", "[50]");
        assertEquals(50, agora.mRtcEngine.recordingVolume);
        call("muteAudio", "[true]");
        assertTrue(agora.mRtcEngine.localAudioMuted);
        app.controller.pause().resume();
        App.settle();
        assertTrue(agora.mRtcEngine.localAudioMuted);
        call("muteAudio", "[false]");
        // Pausing mutes audio even though the user unmuted it, and resuming then restores the
        // user's unmuted choice.
        app.controller.pause();
        App.settle();
        assertTrue(agora.mRtcEngine.localAudioMuted);
        app.controller.resume();
        App.settle();
        assertFalse(agora.mRtcEngine.localAudioMuted);
        // Sets the engine's flag directly so that resetAudio has to turn it back on.
        agora.mRtcEngine.localAudioEnabled = false;
        call("resetAudio", "[]");
        assertTrue(agora.mRtcEngine.localAudioEnabled);
    }

    @Test
    public void audioStatusCallbackGetsOneWhenLocalAudioEncodes() {
        join(true);
        // Not settled here: result(0) is the held NO_RESULT, and result(1) is the first status
        // message.
        App.Call status = app.exec("Agora", "registerForAudioStatusCallback", "[]");
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), status.result(0).getStatus());
        // Checked with no settle, so the "1" is sent on the calling thread.
        agora.mHandler.onLocalAudioStateChanged(Constants.LOCAL_AUDIO_STREAM_STATE_ENCODING, 0);
        assertEquals("1", status.result(1).getMessage());
    }

    @Test
    public void muteVideoHidesTheLocalTileAndStaysOffAfterResume() throws Exception {
        join(true);
        event(() -> agora.mHandler.onJoinChannelSuccess("room1", 1, 0));
        call("muteVideo", "[true]");
        // Muting keeps the local tile but marks its video muted.
        assertEquals(":true", order());
        app.controller.pause().resume();
        App.settle();
        assertFalse(agora.mRtcEngine.localVideoEnabled);
        // Resume must not turn local video back on while the user keeps it muted.
        assertEquals(":true", order());
        call("muteVideo", "[false]");
        assertEquals(":false", order());
        assertTrue(agora.mRtcEngine.localVideoEnabled);
    }

    @Test
    public void videoLayoutUpdatedSendsOnlyChanges() throws Exception {
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), layout.result(0).getStatus());
        assertTrue(layout.result(0).getKeepCallback());
        join(true);
        int sent = layout.count();
        // Video is already on, so nothing changes and no new layout message is sent.
        call("muteVideo", "[false]");
        assertEquals(sent, layout.count());
        assertTrue(layout.last().getKeepCallback());
    }

    @Test
    public void remoteUserEventsUpdateItsTile() throws Exception {
        join(true);
        event(() -> agora.mHandler.onLocalUserRegistered(1, "alice"));
        // A new remote user shows as an unnamed, muted tile until its first frame arrives, and the
        // engine gets a canvas for uid 7.
        event(() -> agora.mHandler.onUserJoined(7, 0));
        assertEquals("alice:false :true", order());
        assertTrue(agora.mRtcEngine.remoteCanvases.containsKey(7));
        int sent = layout.count();
        // This callback runs off the main thread, so its tile update only reaches the page after
        // settle runs the posted work.
        Thread sdk = new Thread(() -> agora.mHandler.onUserInfoUpdated(7, info("bob")));
        sdk.start();
        sdk.join();
        assertEquals(sent, layout.count());
        App.settle();
        assertEquals("alice:false bob:true", order());
        event(() -> agora.mHandler.onFirstRemoteVideoFrame(7, 120, 120, 0));
        assertEquals("alice:false bob:false", order());
        // A remote mute only marks the tile muted, while REASON_REMOTE_OFFLINE removes the tile
        // and the engine's canvas.
        event(() -> agora.mHandler.onRemoteVideoStateChanged(7, Constants.REMOTE_VIDEO_STATE_STOPPED, Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED, 0));
        assertEquals("alice:false bob:true", order());
        event(() -> agora.mHandler.onRemoteVideoStateChanged(7, Constants.REMOTE_VIDEO_STATE_DECODING, Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED, 0));
        assertEquals("alice:false bob:false", order());
        event(() -> agora.mHandler.onRemoteVideoStateChanged(7, Constants.REMOTE_VIDEO_STATE_STOPPED, Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_OFFLINE, 0));
        assertEquals("alice:false", order());
        assertFalse(agora.mRtcEngine.remoteCanvases.containsKey(7));
    }

    @Test
    public void userOfflineRemovesTheTileFromBothGrids() throws Exception {
        join(true);
        event(() -> agora.mHandler.onUserJoined(7, 0));
        event(() -> agora.mHandler.onUserInfoUpdated(7, info("bob")));
        // The flags are self and show, so this puts bob's view in the back grid and lets the test
        // check that both grids drop it.
        call("setLargeVideo", "[false,\"bob\",true]");
        BackGridContainer back = (BackGridContainer) content().getChildAt(0);
        assertEquals(1, back.getChildCount());
        event(() -> agora.mHandler.onUserOffline(7, 0));
        assertEquals(":false", order());
        assertEquals(0, back.getChildCount());
    }

    @Test
    public void warning106RebuildsTheEngineAndRejoinsUnlessTheUserLeft() {
        join(true);
        RtcEngine left = agora.mRtcEngine;
        // Leaving right after warning 106 must cancel the rebuild: until waits 5 seconds for a new
        // engine, none comes, and the old one stays without a channel.
        agora.mHandler.onWarning(106);
        call("leaveChannel", "[]");
        App.until(() -> agora.mRtcEngine != left, 5000);
        assertSame(left, agora.mRtcEngine);
        assertNull(left.channel);
        join(true);
        call("muteAudio", "[true]");
        RtcEngine before = agora.mRtcEngine;
        agora.mHandler.onWarning(106);
        // The rebuild keeps the channel, the role and the audio mute from before.
        App.until(() -> {
            RtcEngine now = agora.mRtcEngine; // null for a moment while the worker rebuilds it
            return now != null && now != before && now.channel != null && now.localAudioMuted;
        }, 8000);
        App.settle();
        assertTrue(before.destroyed);
        assertEquals("room1", agora.mRtcEngine.channel);
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, agora.mRtcEngine.clientRole);
        assertTrue(agora.mRtcEngine.localAudioMuted);
    }

    @Test
    public void fakeUserEventsWorkWithoutTheEngine() throws Exception {
        // Joined as audience, so the only tile is user 5, unnamed with video muted; uid 0 is
        // refused with ERROR.
        join(false);
        call("fakeOnUserJoined", "[5]");
        assertEquals(":true", order());
        call("fakeOnUserInfoUpdated", "[5,\"carol\"]");
        assertEquals("carol:true", order());
        PluginResult error = call("fakeOnUserJoined", "[0]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
    }

    @Test
    public void setLargeVideoMovesARemoteViewToTheBackGridAndBack() throws Exception {
        join(true);
        event(() -> agora.mHandler.onUserJoined(7, 0));
        event(() -> agora.mHandler.onUserInfoUpdated(7, info("bob")));
        VideoGridContainer grid = (VideoGridContainer) content().getChildAt(2);
        BackGridContainer back = (BackGridContainer) content().getChildAt(0);
        // The same View object moves to the back grid and then back into the video grid.
        View bob = grid.getVideoView("bob");
        call("setLargeVideo", "[false,\"bob\",true]");
        assertSame(back, bob.getParent());
        call("setLargeVideo", "[false,\"bob\",false]");
        assertSame(bob, grid.getVideoView("bob"));
        assertEquals(0, back.getChildCount());
    }

    @Test
    public void setLargeVideoWaitsForTheViewOfItsPlayer() {
        join(true);
        // No view for dave yet, so the request is held and then applied once dave's info names a
        // tile.
        call("setLargeVideo", "[false,\"dave\",true]");
        BackGridContainer back = (BackGridContainer) content().getChildAt(0);
        assertEquals(0, back.getChildCount());
        event(() -> agora.mHandler.onUserJoined(9, 0));
        event(() -> agora.mHandler.onUserInfoUpdated(9, info("dave")));
        assertEquals(1, back.getChildCount());
    }

    @Test
    public void setLargeVideoForSelfUsesTheLargeEncoder() {
        join(true);
        event(() -> agora.mHandler.onLocalUserRegistered(1, "alice"));
        call("setLargeVideo", "[true,\"alice\",true]");
        // Showing yourself large switches the encoder to width 480; hiding again, with the extra
        // arguments, brings it back to 120.
        assertEquals(480, agora.mRtcEngine.encoderConfiguration.width);
        BackGridContainer back = (BackGridContainer) content().getChildAt(0);
        assertEquals(1, back.getChildCount());
        call("setLargeVideo", "[true,\"alice\",false,null,true]");
        assertEquals(120, agora.mRtcEngine.encoderConfiguration.width);
        assertEquals(0, back.getChildCount());
    }

    @Test
    public void setLargeVideoFindsTheLocalViewAgainAfterARoleChange() {
        join(true);
        event(() -> agora.mHandler.onLocalUserRegistered(1, "alice"));
        call("setLargeVideo", "[true,\"alice\",true]");
        BackGridContainer back = (BackGridContainer) content().getChildAt(0);
        View alice = back.getChildAt(0);
        // Turning audience drops the local tile, but showing self large again must still find the
        // same local View.
        call("setBroadcaster", "[false,false,false]");
        call("setLargeVideo", "[true,\"alice\",false]");
        call("setLargeVideo", "[true,\"alice\",true]");
        assertSame(alice, back.getChildAt(0));
    }

    @Test
    public void setVideoModeSwitchesTheBackGridBetweenMediumAndLarge() {
        join(true);
        event(() -> agora.mHandler.onUserJoined(7, 0));
        event(() -> agora.mHandler.onUserInfoUpdated(7, info("bob")));
        call("setLargeVideo", "[false,\"bob\",true]");
        BackGridContainer back = (BackGridContainer) content().getChildAt(0);
        // setVideoMode 1 gives the back tile a smaller width than mode 0, and returning to 0
        // restores the exact width.
        int large = back.getChildAt(0).getLayoutParams().width;
        call("setVideoMode", "[1]");
        int medium = back.getChildAt(0).getLayoutParams().width;
        assertTrue(medium < large);
        call("setVideoMode", "[0]");
        assertEquals(large, back.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void setConfigReachesBothGrids() throws Exception {
        join(true);
        assertEquals(PluginResult.Status.OK.ordinal(), call("setConfig", "[{\"MAX_ITEMS_PER_ROW\":1}]").getStatus());
        // The grid's column count is only checked after a tile is added; empty arguments give an
        // ERROR.
        call("fakeOnUserJoined", "[5]");
        VideoGridContainer grid = (VideoGridContainer) content().getChildAt(2);
        assertEquals(1, grid.getColumnCount());
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("setConfig", "[]").getStatus());
    }

    @Test
    public void permissionsAreReportedAndRequested() throws Exception {
        JSONObject status = new JSONObject(call("getPermissionStatus", "[]").getMessage());
        assertFalse(status.getBoolean("hasPermission"));
        App.Call request = app.exec("Agora", "requestPermissions", "[]");
        // requestPermissions asks asynchronously, so the test waits until the activity records a
        // request.
        assertTrue(App.until(() -> shadowOf(app.activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        shadowOf(app.activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED, one value for each of the two requested
        // permissions.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        JSONObject answer = new JSONObject(request.result(0).getMessage());
        assertTrue(answer.getBoolean("hasPermission"));
        assertTrue(answer.getJSONObject("permissions").getBoolean("camera"));
    }

    @Test
    public void hideAndShowTheSplashScreen() {
        assertTrue(splashShowing());
        call("hide", "[]");
        // Hiding is checked only after a second of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(splashShowing());
        call("show", "[]");
        assertTrue(splashShowing());
    }

    private static boolean splashShowing() {
        // Only dialogs whose class is exactly Dialog count, not subclasses.
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.getClass() == Dialog.class && d.isShowing());
    }

    @Test
    public void pauseStopsLocalVideoAndResumeRestoresIt() throws Exception {
        join(true);
        event(() -> agora.mHandler.onJoinChannelSuccess("room1", 1, 0));
        // Pausing turns local video off and mutes audio; resuming turns both back on when the user
        // had neither muted.
        app.controller.pause();
        App.settle();
        assertFalse(agora.mRtcEngine.localVideoEnabled);
        assertTrue(agora.mRtcEngine.localAudioMuted);
        app.controller.resume();
        App.settle();
        assertTrue(agora.mRtcEngine.localVideoEnabled);
        assertFalse(agora.mRtcEngine.localAudioMuted);
    }
}
