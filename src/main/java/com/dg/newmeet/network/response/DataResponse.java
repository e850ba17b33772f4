package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Binds the result key to data of type T, on top of the base message.
 */
public class DataResponse<T> extends BaseResponse {

    @SerializedName("result")
    public T data;
}
