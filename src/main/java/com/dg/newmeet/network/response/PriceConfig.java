package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reads the video chat price from the VIDEO_CHAT_PRICE key.
 */
public class PriceConfig {

    @SerializedName("VIDEO_CHAT_PRICE")
    public int videoChatPrice;

}
