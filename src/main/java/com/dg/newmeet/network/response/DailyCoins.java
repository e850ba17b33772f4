package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * A coin total for one day, with the day given as a string.
 */
public class DailyCoins {

    @SerializedName("coins")
    public int coins;

    @SerializedName("day")
    public String day;

    public String dateText;
}
