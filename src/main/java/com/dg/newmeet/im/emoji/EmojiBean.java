/*
 * Holds an emoji's id and Unicode code point, and turns the code point into a String on demand.
 */
package com.dg.newmeet.im.emoji;

public class EmojiBean {

    private int id;
    private int unicodeInt;

    /**
     * Character.toChars yields two chars for code points above 0xFFFF, such as 0x10000, and throws
     * IllegalArgumentException for values outside the Unicode range.
     */
    public static String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmoji() {
        return codePointToString(unicodeInt);
    }

    public void setUnicodeInt(int unicode) {
        unicodeInt = unicode;
    }


    @Override
    public String toString() {
        return "EmojiBean{" +
                "id=" + id +
                ", unicodeInt=" + unicodeInt +
                '}';
    }
}
