/*
 * Second registered Rong message type, with tag newmeet:im and flag 3. It shares
 * BaseCustomMessage's JSON and Parcel formats through pure delegation. Instances are built from
 * strings or from encoded bytes; the private Parcel constructor is reached only through CREATOR.
 */
package com.dg.newmeet.im.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

@MessageTag(value = "newmeet:im", flag = 3)
public class ImCustomMessage extends BaseCustomMessage {

    private ImCustomMessage(Parcel in) {
        super(in);
    }

    public ImCustomMessage(String domain, String subType, String body) {
        super(domain, subType, body);
    }

    public ImCustomMessage(byte[] data) {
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Android finds this field by the name CREATOR, so it must stay public, static and named
     * exactly this.
     */
    public static final Creator<ImCustomMessage> CREATOR = new Creator<ImCustomMessage>() {

        @Override
        public ImCustomMessage createFromParcel(Parcel source) {
            return new ImCustomMessage(source);
        }

        @Override
        public ImCustomMessage[] newArray(int size) {
            return new ImCustomMessage[size];
        }
    };
}
