/*
 * Fans out each engine callback from the Agora RTC SDK to every EventHandler in mHandler, calling
 * them in the order they were added. Listeners join and leave through addHandler and
 * removeHandler, and only those registered when an event fires receive it. Both
 * onFirstRemoteVideoFrame and onFirstRemoteVideoDecoded reach listeners through the same
 * onFirstRemoteVideoDecoded method, so listeners cannot tell the two apart. Each callback walks
 * the list with a for-each iterator, so a listener that adds or removes handlers while being
 * called makes the ArrayList iterator throw ConcurrentModificationException.
 */
package com.torsarix.agora.rtc;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.UserInfo;

import java.util.ArrayList;

public class AgoraEventHandler extends IRtcEngineEventHandler {

    /**
     * Duplicates are allowed, so a handler added twice is called twice for every event.
     */
    private ArrayList<EventHandler> mHandler = new ArrayList<>();

    public void addHandler(EventHandler handler) {
        mHandler.add(handler);
    }

    /**
     * ArrayList.remove(Object) matches by equals and drops only the first occurrence, so a handler
     * added twice stays registered once.
     */
    public void removeHandler(EventHandler handler) {
        mHandler.remove(handler);
    }

    @Override
    public void onWarning(int warn) {
        for (EventHandler handler : mHandler) {
            handler.onWarning(warn);
        }
    }

    @Override
    public void onError(int err) {
        for (EventHandler handler : mHandler) {
            handler.onError(err);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onRejoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        for (EventHandler handler : mHandler) {
            handler.onLeaveChannel(stats);
        }
    }

    /**
     * Forwarded as onFirstRemoteVideoDecoded because EventHandler has no separate first-frame
     * method; the arguments pass through unchanged.
     */
    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        for (EventHandler handler : mHandler) {
            handler.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onLocalUserRegistered(int uid, String userAccount) {
        for (EventHandler handler : mHandler) {
            handler.onLocalUserRegistered(uid, userAccount);
        }
    }

    @Override
    public void onUserInfoUpdated(int uid, UserInfo info) {
        for (EventHandler handler : mHandler) {
            handler.onUserInfoUpdated(uid, info);
        }
    }

    @Override
    public void onFirstLocalAudioFramePublished(int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onFirstLocalAudioFramePublished(elapsed);
        }
    }

    @Override
    public void onLocalAudioStateChanged(int state, int error) {
        for (EventHandler handler : mHandler) {
            handler.onLocalAudioStateChanged(state, error);
        }
    }

    /**
     * The source type comes from the SDK's Constants and is handed on as is, so listeners must
     * handle each VideoSourceType value themselves.
     */
    @Override
    public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {
        for (EventHandler handler : mHandler) {
            handler.onLocalVideoStateChanged(source, state, error);
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        for (EventHandler handler : mHandler) {
            handler.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }
    }
}
