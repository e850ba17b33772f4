package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user's id, coin amount and balance, avatar, nick name and country. Serializable, so it can be
 * passed with Java serialization. userId is a String here, unlike the long in UserWallet.
 */
public class UserInfo implements Serializable {

    @SerializedName("userId")
    public String userId;

    @SerializedName("amount")
    public int amount;

    @SerializedName("balance")
    public int balance;

    @SerializedName("avatar")
    public String avatar;
    
    @SerializedName("nickName")
    public String nickName;
    
    @SerializedName("country")
    public String country;
}
