/*
 * Call screen modes, each mapped to a lowercase label string that getLabel returns unchanged.
 */
package com.dg.newmeet.ui.videochat;

public enum CallMode {
    CALLING("calling"),
    BEINGCALL("beingcall"),
    CALL_EXCHANGE("call_exchange"),
    CALLING_GUIDE("calling_guide"),
    CALL_FAKE_VIDEO("call_fake_video"),
    BEINGCALL_SEDUCE("beingcall_seduce");

    public final String getLabel() {
        return label;
    }

    private String label;

    CallMode(String label) {
        this.label = label;
    }
}
