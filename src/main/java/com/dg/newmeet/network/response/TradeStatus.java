package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a trade status string from the tradeStatus key.
 */
public class TradeStatus {

    @SerializedName("tradeStatus")
    public String tradeStatus;
}
