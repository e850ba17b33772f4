// Stand-in for RongCloud IMLib (not served by any registry): the body of a message. Each type carries
// @MessageTag, encodes itself to bytes (sent to the server as they are) and is rebuilt by its byte[]
// constructor; in a parcel it is written as those bytes.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public abstract class MessageContent implements Parcelable {

    /**
     * The library's MessageContent also holds sender user info and mention info, which this stub
     * lacks.
     */
    public abstract byte[] encode();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
    }

    /** JSON object of encoded bytes; an unreadable body gives an empty object. */
    protected static JSONObject readJson(byte[] data) {
        try {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    protected static byte[] writeJson(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
