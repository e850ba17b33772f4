// Stand-in for play-services-base's GoogleApiAvailability: Play services count as present unless a
// test sets another ConnectionResult code with setAvailability(...).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static int availability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Hook for tests: the code isGooglePlayServicesAvailable answers. */
    public static void setAvailability(int code) {
        availability = code;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
