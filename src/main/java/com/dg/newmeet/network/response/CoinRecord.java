package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * One coin entry with an amount and a time, plus fields for display.
 */
public class CoinRecord {

    @SerializedName("coins")
    public int coins;

    @SerializedName("ctime")
    public long ctime;
    
    public String formattedTime;
    /**
     * Starts at 0 and is not bound to any annotated JSON key.
     */
    public int position = 0;
}
