package com.torsarix.agora;

import io.agora.rtc2.video.VideoEncoderConfiguration;

public class Constants {
    /**
     * The engine's mirror modes, indexed by the stored pref_mirror_* preferences.
     */
    public static final VideoEncoderConfiguration.MIRROR_MODE_TYPE[] VIDEO_MIRROR_MODES = {
            VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_AUTO,
            VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED,
            VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED,
    };
}
