package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * One call's start time and duration, plus a position that defaults to 0.
 */
public class CallTimeRecord {

    @SerializedName("stime")
    public long stime;

    @SerializedName("duration")
    public int duration;
    public int position = 0;
}
