package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A wallet with a numeric user id, a long amount, an int balance and display fields.
 */
public class UserWallet {

    @SerializedName("userId")
    public long userId;

    @SerializedName("amount")
    public long amount;

    @SerializedName("avatar")
    public String avatar;
    
    @SerializedName("nickName")
    public String nickName;

    @SerializedName("balance")
    public int balance;

    /**
     * Has no annotation and stays null until it is set.
     */
    public String displayText;
}
