package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A user's avatar, nick name and status, all read as strings.
 */
public class UserBrief {

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("nickName")
    public String nickName;

    @SerializedName("status")
    public String status;

}
