/*
 * Today's video and gift counts for a free user, with a state string.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Video call quota for free users.
 */
public class VideoQuota {

    @SerializedName("videoToday")
    public long videoToday;

    @SerializedName("giftToday")
    public int giftToday;

    /**
     * Kept as the raw string the server sends.
     */
    @SerializedName("state")
    public String state;
}
