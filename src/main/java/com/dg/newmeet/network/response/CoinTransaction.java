package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A coin amount with its time; position is a plain int that starts at 0.
 */
public class CoinTransaction {

    @SerializedName("ctime")
    public long ctime;

    @SerializedName("coins")
    public int coins;
    public int position;
}
