/*
 * Holds whether a user is blacklisted, read from the isBlack key.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * 拉黑状态响应
 */
public class BlackStatus {

    @SerializedName("isBlack")
    public boolean black;
}
