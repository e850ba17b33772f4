/*
 * Wraps the server's message object, which holds a numeric code and a text. Each predicate
 * compares that code with one of the constants below. When message is null, every predicate
 * returns false, getErrorCode gives 0 and getErrorMessage gives an empty string. Subclasses add a
 * result field next to message.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * 网络请求结果基类
 */
public class BaseResponse {

    /**
     * May be null when the JSON has no message key, which is why every method below checks it
     * first.
     */
    @SerializedName("message")
    public ResponseMessage message;

    public boolean isSuccess() {
        return message != null && message.code == CODE_SUCCESS;
    }

    public boolean isExpire() {
        return message != null && message.code == CODE_LOGIN_ERROR;
    }

    public boolean isKickedOut() {
        return message != null && message.code == CODE_OTHER_PLACE_LOGIN_ERROR;
    }

    public boolean isPassError() {
        return message != null && message.code == CODE_LOGIN_PASS_ERROR;
    }
    
    public boolean isAllCardMathed() {
        return message != null && message.code == CODE_ALL_MATCHED;
    }
    
    /**
     * 0 matches no constant, so a missing message can't pass for a known code.
     */
    public int getErrorCode() {
        return message != null ? message.code : 0;
    }
    
    /**
     * Can still return null when the message exists but has no messageInfo.
     */
    public String getErrorMessage() {
        return message != null ? message.messageInfo : "";
    }

    /**
     * 成功
     */
    public static final int CODE_SUCCESS = 200;

    /**
     * 不存在或过期的token;
     */
    public static final int CODE_LOGIN_ERROR = 1001;

    /**
     * 用户名密码错误;
     */
    public static final int CODE_LOGIN_PASS_ERROR = 1002;

    /**
     * 账号已在其他地方登录;
     */
    public static final int CODE_OTHER_PLACE_LOGIN_ERROR = 1005;

    /**
     * 所有性别都匹配过了
     */
    public static final int CODE_ALL_MATCHED = 3002;

    /**
     * 参数（服务器请求）
     */
    public static final int CODE_PARAM_ERROR = 400;

    /**
     * 服务器内部错误
     */
    public static final int CODE_SERVER_ERROR = 500;
    
    /**
     * 本地错误
     */
    public static final int CODE_LOCAL_ERROR = -1024;

    /**
     * Ignores both success and failure, so a request enqueued with it has its result discarded.
     */
    public static final retrofit2.Callback<BaseResponse> EMPTY_CALLBACK = new retrofit2.Callback<BaseResponse>() {
        @Override
        public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {

        }

        @Override
        public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {

        }
    };
}
