/*
 * String constants that pair domains with digit-string subtype codes, grouped as video, match,
 * gift and seduce. The codes are Strings, so comparisons need equals, as MessageStatsReporter
 * uses.
 */
package com.dg.newmeet.im.message;

public class MessageConst {
    /**
     * 视频相关信息
     */
    public static final String DOMAIN_VIDEO = "VIDEO_CHAT";
    public static final String SUBTYPE_VIDEO_TIMEOUT = "3001";
    public static final String SUBTYPE_VIDEO_BUSY = "3003";
    public static final String SUBTYPE_CALLING_CANCEL = "3013";
    public static final String SUBTYPE_PEER_REJECT = "3012";
    public static final String SUBTYPE_VIDEO_END = "3014";

    /**
     * match
     */
    public static final String DOMAIN_MATCH = "MATCH";
    public static final String SUBTYPE_MATCH_BAOBAO = "2001";
    public static final String SUBTYPE_MATCH_USER = "2002";

    /**
     * gift
     */
    public static final String DOMAIN_GIFT = "GIFT";
    public static final String SUBTYPE_GIFT_IM = "1001";
    public static final String SUBTYPE_GIFT_VIDEO = "1002";

    /**
     * 勾搭
     */
    public static final String DOMAIN_SEDUCE = "SEDUCE";
    public static final String SUBTYPE_SEDUCE_VIDEO = "7001";
    public static final String SUBTYPE_SEDUCE_CALL = "7002";
    /**
     * These text, voice and image seduce codes are matched in MessageStatsReporter against the
     * extra of Rong TextMessage, VoiceMessage and ImageMessage.
     */
    public static final String SUBTYPE_SEDUCE_TEXT = "7003";
    public static final String SUBTYPE_SEDUCE_VOICE = "7004";
    public static final String SUBTYPE_SEDUCE_IMG = "7005";
}
