/*
 * Carries the gift fields of a gift message. The name and icon are read back for display, while
 * the code is only written here.
 */
package com.dg.newmeet.im.message;

/**
 * Body of a GIFT/1001 message: the gift's code, name and icon URL.
 */
public class GiftMessage {
    private int code;
    private String name;
    private String icon;

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
