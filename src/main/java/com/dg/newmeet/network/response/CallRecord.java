/*
 * One call entry with duration and start time from JSON, plus display fields.
 */
package com.dg.newmeet.network.response;

import com.google.gson.annotations.SerializedName;

public class CallRecord {

    @SerializedName("duration")
    public int duration;

    @SerializedName("stime")
    public long stime;
    
    /**
     * Has no annotation, so Gson binds it only if a formattedDate key exists.
     */
    public String formattedDate;
    public int position = 0;
}
