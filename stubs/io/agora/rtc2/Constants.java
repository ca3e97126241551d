/*
 * Stand-in for the Agora engine's constants (see RtcEngine): the roles, profiles and states that
 * the app names. The values only need to tell each apart.
 */
package io.agora.rtc2;

public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    public static final int REMOTE_VIDEO_STATE_STOPPED = 0;
    public static final int REMOTE_VIDEO_STATE_DECODING = 2;
    public static final int REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED = 5;
    public static final int REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED = 6;
    public static final int REMOTE_VIDEO_STATE_REASON_REMOTE_OFFLINE = 7;

    public static final int LOCAL_AUDIO_STREAM_STATE_ENCODING = 2;

    public enum AudioProfile {
        /**
         * This stub has only MUSIC_HIGH_QUALITY, while Agora's AudioProfile also has other
         * profiles such as DEFAULT.
         */
        MUSIC_HIGH_QUALITY(4);

        private final int value;

        AudioProfile(int value) {
            this.value = value;
        }

        public static int getValue(AudioProfile profile) {
            return profile.value;
        }
    }

    public enum AudioScenario {
        GAME_STREAMING(3);

        private final int value;

        AudioScenario(int value) {
            this.value = value;
        }

        public static int getValue(AudioScenario scenario) {
            return scenario.value;
        }
    }

    public enum VideoSourceType {
        /**
         * This stub has only the primary camera, while Agora's VideoSourceType also names other
         * sources such as the screen.
         */
        VIDEO_SOURCE_CAMERA_PRIMARY
    }
}
