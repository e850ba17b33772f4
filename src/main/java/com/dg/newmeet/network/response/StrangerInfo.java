package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A stranger's age, name, country, numeric id and avatar.
 */
public class StrangerInfo {

    @SerializedName("age")
    public int age;

    /**
     * The JSON key is spelled nikeName, so the field only fills under that spelling.
     */
    @SerializedName("nikeName")
    public String nickName;

    @SerializedName("country")
    public String country;

    @SerializedName("userId")
    public long userId;

    /**
     * Keeps "" when the avator key is absent; an explicit null replaces it.
     */
    @SerializedName("avator")
    public String avatar = "";

    public int position = 0;
}
