/*
 * Stand-in for the Agora engine's video canvas (see RtcEngine): the view a user's video is drawn
 * into, kept with its render mode, mirror mode and uid.
 */
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public final View view;
    public final int renderMode;
    public final int mirrorMode;
    public final int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this(view, renderMode, VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_AUTO.getValue(), uid);
    }

    public VideoCanvas(View view, int renderMode, int mirrorMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.mirrorMode = mirrorMode;
        this.uid = uid;
    }
}
