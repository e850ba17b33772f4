package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user summary with age kept as a String, unlike the int ages in StrangerInfo and UserProfile.
 */
public class UserSummary implements Serializable {

    @SerializedName("age")
    public String age;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("nickName")
    public String nickName;

    @SerializedName("country")
    public String country;

    @SerializedName("userId")
    public String userId;

    /**
     * A raw status string that is not parsed here.
     */
    @SerializedName("status")
    public String status;

}
