/*
 * A plain holder for one received gift, filled in one go by create. It does no checks, so null
 * strings and any combo value pass through unchanged.
 */
package com.dg.newmeet.ui.gift;

/**
 * One gift to show in the gift banner: what was sent, by whom, and how many times in a row.
 */
public class GiftMessageData {

    public int code;
    public String name;
    public String icon;
    public long senderId;
    public String senderAvatar;
    public String senderName;
    public int combo;

    public static GiftMessageData create(int code, String name, String icon, long senderId, String senderAvatar,
                                         String senderName, int combo) {
        GiftMessageData data = new GiftMessageData();
        data.code = code;
        data.name = name;
        data.icon = icon;
        data.senderId = senderId;
        data.senderAvatar = senderAvatar;
        data.senderName = senderName;
        data.combo = combo;
        return data;
    }
}
