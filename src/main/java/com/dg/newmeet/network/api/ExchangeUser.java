/*
 * Moves an exchange result between screens as a Parcelable. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.dg.newmeet.network.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of api/chat/exchange: whether this host won the exchange order, and the user who placed
 * it. Passed to RushExchangeActivity as the "exchange_user" extra.
 */
public class ExchangeUser implements Parcelable {

    public long userId;
    public String nickname;
    public String avatar;
    public int gender;
    public String country;
    public int balance;
    public int total;
    public String targetId;
    public boolean rushSuccess;

    public ExchangeUser() {
    }

    /**
     * The read order must match writeToParcel field by field. Adding, removing or reordering a
     * field means changing both, or later fields read wrong values.
     */
    protected ExchangeUser(Parcel in) {
        userId = in.readLong();
        nickname = in.readString();
        avatar = in.readString();
        gender = in.readInt();
        country = in.readString();
        balance = in.readInt();
        total = in.readInt();
        targetId = in.readString();
        // The boolean travels as a byte: written as 1 or 0, and read as true for any nonzero
        // value.
        rushSuccess = in.readByte() != 0;
    }

    public boolean isRushSuccess() {
        return rushSuccess;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeInt(gender);
        dest.writeString(country);
        dest.writeInt(balance);
        dest.writeInt(total);
        dest.writeString(targetId);
        dest.writeByte((byte) (rushSuccess ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are flagged.
        return 0;
    }

    /**
     * Parcelable looks up this field by the name CREATOR to rebuild instances from a parcel.
     */
    public static final Creator<ExchangeUser> CREATOR = new Creator<ExchangeUser>() {
        @Override
        public ExchangeUser createFromParcel(Parcel in) {
            return new ExchangeUser(in);
        }

        @Override
        public ExchangeUser[] newArray(int size) {
            return new ExchangeUser[size];
        }
    };
}
