package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Call status response for peer availability check
 */
public class CallStatusResponse extends BaseResponse {

    public static class CallInfo {
        @SerializedName("peerStatus")
        public String peerStatus;
        
        @SerializedName("maxDuration")
        public long maxDuration;

        @SerializedName("chatId")
        public String chatId;

        /**
         * JSON key "isExchange" lands in exchangeFlag; the field can be renamed but the key must
         * stay.
         */
        @SerializedName("isExchange")
        public int exchangeFlag;
    }

    /**
     * Null when the body carries no "result"; read it only after isSuccess().
     */
    @SerializedName("result")
    public CallInfo result;
    
    @Override
    public boolean isSuccess() {
        return message != null && message.code == CODE_SUCCESS;
    }

    /**
     * Check if peer is currently in a call (6006)
     */
    public boolean isInCall() {
        // Each check compares the single message code, so at most one is true, and all return
        // false when message is null.
        return message != null && message.code == 6006;
    }
    
    /**
     * Check if call limit exceeded (7001)
     */
    public boolean isLimitExceeded() {
        return message != null && message.code == 7001;
    }
    
    /**
     * Check if peer rejected (6002)
     */
    public boolean isPeerRejected() {
        return message != null && message.code == 6002;
    }
    
    /**
     * Check if peer unavailable (6003)
     */
    public boolean isPeerUnavailable() {
        return message != null && message.code == 6003;
    }
}
