/*
 * Adds a result holding the call's maxDuration and a check for code 7001.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Call limitation response
 */
public class CallLimitResponse extends BaseResponse {

    public static class DurationInfo {
        @SerializedName("maxDuration")
        public long maxDuration;
    }

    /**
     * Null when the response has no result key.
     */
    @SerializedName("result")
    public DurationInfo result;
    
    @Override
    public boolean isSuccess() {
        return message != null && message.code == CODE_SUCCESS;
    }

    /**
     * Check if call limit exceeded (code 7001)
     */
    public boolean isLimitExceeded() {
        // 7001 is compared as a literal and has no named constant in BaseResponse.
        return message != null && message.code == 7001;
    }
}
