/*
 * Holds a call peer's profile as public fields and carries it between Android components through
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order and types,
 * or every field after a mismatch reads wrong. The boolean travels as a byte, 1 for true and 0 for
 * false.
 */
package com.dg.newmeet.ui.videochat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频通话用到的用户信息，可通过 Parcel 传递；
 */
public class VideoUserInfo implements Parcelable {

    public long userId;
    public String name;
    public String avatar;
    public int sex;
    public String country;
    public int age;
    public boolean isOnline;
    public int coins;
    public int price;
    public String signature;
    public String intro;

    /**
     * Leaves coins and price at 0; signature and intro stay null with either public constructor.
     */
    public VideoUserInfo(long userId, String name, String avatar, int sex, String country, int age, boolean isOnline) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.sex = sex;
        this.country = country;
        this.age = age;
        this.isOnline = isOnline;
    }

    public VideoUserInfo(long userId, String name, String avatar, int sex, String country, int age, boolean isOnline, int coins, int price) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.sex = sex;
        this.country = country;
        this.age = age;
        this.isOnline = isOnline;
        this.coins = coins;
        this.price = price;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected VideoUserInfo(Parcel in) {
        userId = in.readLong();
        name = in.readString();
        avatar = in.readString();
        sex = in.readInt();
        country = in.readString();
        age = in.readInt();
        // Any nonzero byte counts as online.
        isOnline = in.readByte() != 0;
        coins = in.readInt();
        price = in.readInt();
        signature = in.readString();
        intro = in.readString();
    }

    /**
     * Lets Parcel rebuild single objects and arrays of this type.
     */
    public static final Creator<VideoUserInfo> CREATOR = new Creator<VideoUserInfo>() {
        @Override
        public VideoUserInfo createFromParcel(Parcel in) {
            return new VideoUserInfo(in);
        }

        @Override
        public VideoUserInfo[] newArray(int size) {
            return new VideoUserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor; adding a field means appending it in
        // both places.
        dest.writeLong(userId);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeInt(sex);
        dest.writeString(country);
        dest.writeInt(age);
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeInt(coins);
        dest.writeInt(price);
        dest.writeString(signature);
        dest.writeString(intro);
    }
}
