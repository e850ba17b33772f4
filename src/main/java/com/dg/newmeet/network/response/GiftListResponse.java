/*
 * Binds the result key to a list of gifts, each with a name, code, price and icon.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * API response for gift list
 */
public class GiftListResponse extends BaseResponse {
    
    public static class GiftInfo implements Cloneable {
        @SerializedName("name")
        public String name;

        @SerializedName("code")
        public int code;

        @SerializedName("price")
        public int price;

        @SerializedName("icon")
        public String icon;

        /**
         * Gson skips transient fields, so these three are only set locally and start as false,
         * false and 0.
         */
        public transient boolean selected;
        public transient boolean owned;
        public transient int quantity;

        /**
         * Returns a shallow copy from Object.clone. The copy shares the name and icon strings and
         * copies the primitive fields, including the local flags. It would return null only if
         * cloning threw.
         */
        @Override
        public GiftInfo clone() {
            GiftInfo cloned = null;
            try {
                cloned = (GiftInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return cloned;
        }
    }
    
    @SerializedName("result")
    public ArrayList<GiftInfo> gifts;
}
