/*
 * Plain data holder for an avatar, a babyId and a nickName, each a String with a getter and setter
 * and no validation.
 */
package com.dg.newmeet.im.message;

public class CallVideoMessage {
    private String avatar;
    private String babyId;
    private String nickName;

    public String getAvatar() {
        return avatar;
    }

    public String getBabyId() {
        return babyId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
