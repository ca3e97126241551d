/*
 * Plain record of one grid entry's player id and whether its view is hidden, built by
 * BackGridContainer in display order.
 */
package com.torsarix.agora.ui;

public class VideoData {
    public String playerId;
    public boolean videoMuted;

    /**
     * Defaults to a null player id and unmuted.
     */
    public VideoData() {
        this(null, false);
    }

    public VideoData(String playerId) {
        this(playerId, false);
    }

    public VideoData(String playerId, boolean videoMuted) {
        this.playerId = playerId;
        this.videoMuted = videoMuted;
    }
}
