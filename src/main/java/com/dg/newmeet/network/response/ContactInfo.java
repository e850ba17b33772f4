/*
 * A contact's identity, country, language, time and coin amount and balance. Because it is
 * Serializable, it can be stored or passed with Java serialization.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactInfo implements Serializable {

    @SerializedName("name")
    public String name;

    @SerializedName("userId")
    public String userId;

    @SerializedName("country")
    public String country;

    @SerializedName("icon")
    public String icon;

    @SerializedName("time")
    public long time;

    @SerializedName("lang")
    public String lang;

    @SerializedName("amount")
    public int amount;

    @SerializedName("balance")
    public int balance;

    /**
     * Has no annotation, so Gson fills it only when a formattedTime key exists; otherwise it stays
     * null until code sets it.
     */
    public String formattedTime;
}
