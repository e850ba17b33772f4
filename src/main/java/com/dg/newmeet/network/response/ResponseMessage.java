package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * The code and text that BaseResponse tests against its constants.
 */
public class ResponseMessage {

    @SerializedName("messageInfo")
    public String messageInfo;

    @SerializedName("code")
    public int code;

    /**
     * Has no annotation, so it is bound to a detail key if one exists.
     */
    public String detail;
}
