/*
 * Holds one icon string from the icon key.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

public class IconInfo {

    @SerializedName("icon")
    public String icon;
}
