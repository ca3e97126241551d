/*
 * Listener contract for RTC engine events that AgoraEventHandler relays; an implementation must
 * supply every method, even ones it ignores. The parameters match the SDK callbacks one for one.
 */
package com.torsarix.agora.rtc;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.UserInfo;

public interface EventHandler {
    void onFirstLocalAudioFramePublished(int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onRejoinChannelSuccess(String channel, int uid, int elapsed);

    void onLocalUserRegistered(int uid, String userAccount);

    void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error);

    void onLocalAudioStateChanged(int state, int error);

    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    void onUserJoined(int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onUserInfoUpdated(int uid, UserInfo userInfo);

    /**
     * Called both for the first decoded remote frame and for the first rendered remote frame, so
     * an implementation may see it twice for one uid.
     */
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed);

    void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);

    void onError(int err);

    void onWarning(int warn);
}
