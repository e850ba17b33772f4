package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A call duration for one day, with the day string and a display text.
 */
public class DailyDuration {

    @SerializedName("duration")
    public int duration;

    @SerializedName("day")
    public String day;

    /**
     * Not set by the annotated keys, so it stays null until it is assigned.
     */
    public String dateText;
}
