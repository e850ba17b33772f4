/*
 * Holds a call's length, fixed at construction and read back with getDuration.
 */
package com.dg.newmeet.im.message;

/**
 * Body of a finished call's message (VIDEO_CHAT/3014): its length in seconds.
 */
public class IMVideoStatusMessage {
    private long duration;

    public IMVideoStatusMessage(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
