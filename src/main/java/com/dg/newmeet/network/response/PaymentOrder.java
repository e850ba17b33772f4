package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A payment order's url and merchant transaction number.
 */
public class PaymentOrder {

    @SerializedName("url")
    public String url;

    @SerializedName("merTransNo")
    public String merTransNo;
}
