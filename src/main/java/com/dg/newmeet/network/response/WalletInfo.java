package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A balance and an exchange flag read as an int.
 */
public class WalletInfo {

    @SerializedName("balance")
    public long balance;

    @SerializedName("isExchange")
    public int isExchange;

    public boolean isExchangeEnabled() {
        // Only the value 1 counts as enabled; 0 or any other value gives false.
        return isExchange == 1;
    }
}
