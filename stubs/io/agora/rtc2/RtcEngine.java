/*
 * Stand-in for the Agora RTC engine. The real engine ships native code for Android devices only and
 * its rooms live on Agora's servers, so this one joins nothing: it keeps each value it is told in
 * plain fields that a test can read, and raises no events. Engine and remote-user events are the
 * server's part; a test drives them through the handler given to create.
 */
package io.agora.rtc2;

import android.content.Context;

import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.Map;

public class RtcEngine {
    private static RtcEngine sInstance;

    public final String appId;
    public final IRtcEngineEventHandler handler;
    public int channelProfile;
    public int audioProfile;
    public int audioScenario;
    public boolean dualStreamMode;
    public boolean videoEnabled;
    public String logFile;
    public int clientRole;
    public VideoEncoderConfiguration encoderConfiguration;
    /** Channel, token and account of the current join; the channel is null outside a channel. */
    public String channel;
    public String token;
    public String userAccount;
    public boolean localAudioMuted;
    public boolean localVideoEnabled = true;
    public boolean localAudioEnabled = true;
    public int recordingVolume = 100;
    public VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    public boolean destroyed;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    /** One engine at a time, as the real one: a second create returns the living engine. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (sInstance == null) {
            sInstance = new RtcEngine(appId, handler);
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.destroyed = true;
            sInstance.channel = null;
            sInstance = null;
        }
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public void setChannelProfile(int profile) {
        channelProfile = profile;
    }

    public void setAudioProfile(int profile, int scenario) {
        audioProfile = profile;
        audioScenario = scenario;
    }

    public void enableDualStreamMode(boolean enabled) {
        dualStreamMode = enabled;
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void setLogFile(String path) {
        logFile = path;
    }

    public void setClientRole(int role) {
        clientRole = role;
    }

    public void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        encoderConfiguration = configuration;
    }

    public void joinChannelWithUserAccount(String token, String channel, String userAccount) {
        this.token = token;
        this.channel = channel;
        this.userAccount = userAccount;
    }

    public void leaveChannel() {
        channel = null;
    }

    public void muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
    }

    public void enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
    }

    public void enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
    }

    public void adjustRecordingSignalVolume(int volume) {
        recordingVolume = volume;
    }

    /** A null canvas unbinds the local view. */
    public void setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
    }

    /** A canvas without a view unbinds that user's view. */
    public void setupRemoteVideo(VideoCanvas canvas) {
        if (canvas.view == null) {
            remoteCanvases.remove(canvas.uid);
        } else {
            remoteCanvases.put(canvas.uid, canvas);
        }
    }
}
