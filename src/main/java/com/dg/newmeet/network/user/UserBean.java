/*
 * Holds the account record that Gson builds from server replies and from the JSON cached in
 * preferences, with each field bound to its JSON key by SerializedName. Most fields are only read
 * after parsing. The auth key, the chat token and sex are the ones rewritten locally before the
 * bean is stored again.
 */
package com.dg.newmeet.network.user;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class UserBean {

    @SerializedName("userId")
    private String userId;

    @SerializedName("nickName")
    private String nickName;

    @SerializedName("password")
    private String password;

    /**
     * Public so the session manager can overwrite it on every save: 1 when isBaby is true,
     * otherwise 0.
     */
    @SerializedName("sex")
    public int sex;

    @SerializedName("avatar")
    private String avatar;

    @SerializedName("lang")
    private String lang;

    @SerializedName("country")
    private String country;

    @SerializedName("vip")
    private boolean vip;

    @SerializedName("authKey")
    private String authKey;

    @SerializedName("status")
    private String status;

    @SerializedName("google")
    private String google;

    /**
     * Read from the JSON key fb; a non-empty value counts as a third-party login.
     */
    @SerializedName("fb")
    private String facebook;

    @SerializedName("userType")
    private String userType;

    @SerializedName("rongCloudTk")
    private String rongCloudTk;


    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setRongCloudTk(String rongCloudTk) {
        this.rongCloudTk = rongCloudTk;
    }

    public String getCountry() {
        return country;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getGoogle() {
        return google;
    }

    public String getLang() {
        return lang;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPassword() {
        return password;
    }

    public String getRongCloudTk() {
        return rongCloudTk;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * TextUtils.equals accepts nulls, so a missing userType simply yields false.
     */
    public boolean isBaby() {
        return TextUtils.equals(userType, "BABY") || TextUtils.equals(userType, "FAKE");
    }

    /**
     * Leaves out password, authKey and rongCloudTk, so those three values never appear in the
     * output.
     */
    @Override
    public String toString() {
        return "ResultBean{" +
                "userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", lang='" + lang + '\'' +
                ", country='" + country + '\'' +
                ", vip=" + vip +
                ", status='" + status + '\'' +
                ", google='" + google + '\'' +
                ", facebook='" + facebook + '\'' +
                ", userType='" + userType + '\'' +
                '}';
    }
}
