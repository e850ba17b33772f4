/*
 * A match card's data. Gson fills the served fields by their SerializedName keys, and the Parcel
 * constructor and writeToParcel copy fields in a fixed order so a card can pass between
 * components. Of the client-side flags after liked, only isPlaceholder is written to the Parcel,
 * so the other four come back false after unparcelling.
 */
package com.dg.newmeet.ui.match;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A match card, as answered by api/match/fetch. The fields below the served ones are the card's
 * local state and do not travel in a Parcel.
 */
public class MatchedUser implements Parcelable {

    @SerializedName("userId")
    public long userId;

    @SerializedName("nickName")
    public String nickName;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("picUrl")
    public String picUrl;

    @SerializedName("videoUrl")
    public String videoUrl;

    @SerializedName("age")
    public int age;

    /**
     * Country code, such as "IN".
     */
    @SerializedName("country")
    public String country;

    /**
     * 1 is female.
     */
    @SerializedName("gender")
    public int gender;

    @SerializedName("tag")
    public String tag;

    /**
     * Whether the peer likes the user back.
     */
    @SerializedName("liked")
    public boolean liked;

    public boolean isPlaceholder;
    public boolean pageVisible;
    public boolean canWatchVideo;
    public boolean firstFrameShown;
    public boolean videoCountReported;

    public MatchedUser() {
    }

    /**
     * Reads must follow writeToParcel's order exactly: userId, four strings, age, country, gender,
     * tag, then liked and isPlaceholder as bytes. A change on one side alone shifts every later
     * field.
     */
    protected MatchedUser(Parcel in) {
        userId = in.readLong();
        nickName = in.readString();
        avatar = in.readString();
        picUrl = in.readString();
        videoUrl = in.readString();
        age = in.readInt();
        country = in.readString();
        gender = in.readInt();
        tag = in.readString();
        liked = in.readByte() != 0;
        isPlaceholder = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(nickName);
        dest.writeString(avatar);
        dest.writeString(picUrl);
        dest.writeString(videoUrl);
        dest.writeInt(age);
        dest.writeString(country);
        dest.writeInt(gender);
        dest.writeString(tag);
        // Each boolean takes one byte, 1 or 0, and is read back as non-zero.
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeByte((byte) (isPlaceholder ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name to rebuild cards from a Parcel.
     */
    public static final Creator<MatchedUser> CREATOR = new Creator<MatchedUser>() {
        @Override
        public MatchedUser createFromParcel(Parcel in) {
            return new MatchedUser(in);
        }

        @Override
        public MatchedUser[] newArray(int size) {
            return new MatchedUser[size];
        }
    };
}
