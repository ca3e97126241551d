/*
 * Holds one session's settings with no logic of its own: each value is stored as given through its
 * setter, without range checks.
 */
package com.torsarix.agora.rtc;

/**
 * Settings of the current engine session: the channel to join, and the video profile, stats and
 * mirror choices read from the stored preferences.
 */
public class EngineConfig {
    private String mChannelName;
    /**
     * Only written here; this class has no getter for it, nor for mShowVideoStats.
     */
    private int mVideoDimenIndex;
    private boolean mShowVideoStats;
    /**
     * The three mirror indexes are meant for Constants.VIDEO_MIRROR_MODES, where 0, 1 and 2 are
     * auto, enabled and disabled.
     */
    private int mMirrorLocalIndex;
    private int mMirrorRemoteIndex;
    private int mMirrorEncodeIndex;

    public String getChannelName() {
        return mChannelName;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public void setVideoDimenIndex(int index) {
        mVideoDimenIndex = index;
    }

    public void setIfShowVideoStats(boolean show) {
        mShowVideoStats = show;
    }

    public int getMirrorLocalIndex() {
        return mMirrorLocalIndex;
    }

    public void setMirrorLocalIndex(int index) {
        mMirrorLocalIndex = index;
    }

    public int getMirrorRemoteIndex() {
        return mMirrorRemoteIndex;
    }

    public void setMirrorRemoteIndex(int index) {
        mMirrorRemoteIndex = index;
    }

    public int getMirrorEncodeIndex() {
        return mMirrorEncodeIndex;
    }

    public void setMirrorEncodeIndex(int index) {
        mMirrorEncodeIndex = index;
    }
}
