/*
 * A user's profile: sex, age, name, country, language, avatar, a video introduction, a map of
 * introduction texts and the gifts received.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class UserProfile {

    @SerializedName("sex")
    public int sex;

    @SerializedName("age")
    public int age;

    @SerializedName("nickName")
    public String nickName;

    /**
     * Null when the key is missing; keys and values are read as strings.
     */
    @SerializedName("introduction")
    public Map<String, String> introduction;

    @SerializedName("country")
    public String country;

    @SerializedName("language")
    public String language;

    @SerializedName("videoIntroduction")
    public String videoIntroduction;

    @SerializedName("gifts")
    public List<GiftItem> gifts;

    @SerializedName("avatar")
    public String avatar;

    /**
     * Each entry gives a gift image url and how many of that gift were received.
     */
    public class GiftItem {
        @SerializedName("giftUrl")
        public String giftUrl;

        @SerializedName("giftCount")
        public int giftCount;
    }
}
