/*
 * Rong message type registered under the tag newmeet:custom with flag 0. Every override only calls
 * BaseCustomMessage, so its JSON and Parcel forms are the base ones. It differs from
 * ImCustomMessage only in tag value and flag.
 */
package com.dg.newmeet.im.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

@MessageTag(value = CustomMessage.TAG_VALUE, flag = 0)
public class CustomMessage extends BaseCustomMessage {

    public static final String TAG = "CustomMessage";
    public static final String TAG_VALUE = "newmeet:custom";

    public CustomMessage(String domain, String subType, String body) {
        super(domain, subType, body);
    }

    public CustomMessage(byte[] data) {
        super(data);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public byte[] encode() {
        return super.encode();
    }

    private CustomMessage(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Parcelable readers rebuild the message from a Parcel through this CREATOR, which is the only
     * route to the private Parcel constructor.
     */
    public static final Creator<CustomMessage> CREATOR = new Creator<CustomMessage>() {

        @Override
        public CustomMessage createFromParcel(Parcel source) {
            return new CustomMessage(source);
        }

        @Override
        public CustomMessage[] newArray(int size) {
            return new CustomMessage[size];
        }
    };
}
