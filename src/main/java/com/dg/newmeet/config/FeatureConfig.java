/*
 * Gson-mapped feature switches read from DataPipe, with a fresh default instance when nothing
 * usable is stored.
 */
package com.dg.newmeet.config;

import com.google.gson.annotations.SerializedName;

public class FeatureConfig {

    @SerializedName("auto_rushorder")
    public boolean autoRushOrder;

    @SerializedName("auto_acceptcall")
    public boolean autoAcceptCall;

    @SerializedName("show_calling_video")
    public boolean showCallingVideo;

    @SerializedName("video_match_limit")
    public int videoMatchLimit = 80;

    @SerializedName("vercode_hide_paytm")
    public int vercodeHidePaytm = 0;

    @SerializedName("google_pay_switch")
    public boolean googlePaySwitch= true;

    public static FeatureConfig load() {
        FeatureConfig cfg = DataPipe.load("5e413281e4b01e7351118278", FeatureConfig.class);
        return (cfg == null) ? new FeatureConfig() : cfg;

    }

    /**
     * With the default threshold of 0, Paytm is hidden. A threshold of 468 shows it, while 467 or
     * lower hides it.
     */
    public boolean isPaytmHidden() {
        // 467 is this build's version code
        return 467 >= this.vercodeHidePaytm;
    }
}
