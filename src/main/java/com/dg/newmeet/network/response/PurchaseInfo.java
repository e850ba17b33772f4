package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A purchase's product id and token, as sent by the server.
 */
public class PurchaseInfo {

    @SerializedName("productId")
    public String productId;

    @SerializedName("purchaseToken")
    public String purchaseToken;
}
