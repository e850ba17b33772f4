/*
 * Base Rong message content holding three strings: domain, subType and body. encode writes them as
 * a JSON object in UTF-8, and the byte[] constructor reads that form back. writeToParcel and the
 * Parcel constructor move the fields in the fixed order domain, subType, body, and the two must
 * stay in step. CustomMessage and ImCustomMessage reuse all of this unchanged.
 */
package com.dg.newmeet.im.message;

import android.os.Parcel;
import android.util.Log;

import com.dg.newmeet.utils.Logger;

import io.rong.common.ParcelUtils;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 融云自定义消息基类
 */
public class BaseCustomMessage extends MessageContent {

    public static final String TAG = "BaseCustomMessage";

    public String mBody;
    public String mDomain;
    public String mSubType;

    /**
     * Not part of the JSON or the Parcel, so it is false on any decoded or unparcelled instance
     * and must be set after construction.
     */
    public transient boolean isOffline;

    public BaseCustomMessage(String domain, String subType, String body) {
        mDomain = domain;
        mSubType = subType;
        mBody = body;
    }

    public BaseCustomMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.debug(TAG, e.getMessage());
        }
        // A key absent from the JSON leaves its field null. Unparseable data is logged and leaves
        // all three fields null rather than failing.
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            if (jsonObj.has("domain")) {
                mDomain = jsonObj.optString("domain");
            }
            if (jsonObj.has("subType")) {
                mSubType = jsonObj.optString("subType");
            }
            if (jsonObj.has("body")) {
                mBody = jsonObj.optString("body");
            }
        } catch (JSONException e) {
            Logger.debug(TAG, e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {

        JSONObject jsonObj = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are simply omitted
            // and decode back to null.
            jsonObj.put("domain", mDomain);
            jsonObj.put("body", mBody);
            jsonObj.put("subType", mSubType);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("JSONException", e.getMessage());
        }

        // Reached only if UTF-8 encoding throws.
        return null;
    }

    public String getBody() {
        return mBody;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getSubType() {
        return mSubType;
    }

    public BaseCustomMessage(Parcel in) {
        mDomain = ParcelUtils.readFromParcel(in);
        mSubType = ParcelUtils.readFromParcel(in);
        mBody = ParcelUtils.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly.
        ParcelUtils.writeToParcel(dest, mDomain);
        ParcelUtils.writeToParcel(dest, mSubType);
        ParcelUtils.writeToParcel(dest, mBody);
    }

    public static final Creator<BaseCustomMessage> CREATOR = new Creator<BaseCustomMessage>() {

        @Override
        public BaseCustomMessage createFromParcel(Parcel source) {
            return new BaseCustomMessage(source);
        }

        @Override
        public BaseCustomMessage[] newArray(int size) {
            return new BaseCustomMessage[size];
        }
    };

}
