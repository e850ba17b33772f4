package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A VIP time and a coin count, readable only through getters.
 */
public class VipStatus {

    /**
     * Read from the vip key and private, so only getVipTime exposes it.
     */
    @SerializedName("vip")
    private long vipTime;

    @SerializedName("coin")
    private int coin;

    public int getCoin() {
        return coin;
    }

    public long getVipTime() {
        return vipTime;
    }
}
