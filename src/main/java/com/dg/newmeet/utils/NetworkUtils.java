/*
 * Answers network availability questions through a ConnectivityManager that is cached after its
 * first lookup.
 */
package com.dg.newmeet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static ConnectivityManager connectivityManager = null;
    /**
     * The first context passed in supplies the manager; later calls ignore their context argument.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }
    /**
     * With requireConnected the active network must be both connected and available, otherwise
     * available alone is enough; no active network or no manager gives false.
     */
    public static boolean isNetworkAvailable(Context context, boolean requireConnected) {
        boolean available = false;
        ConnectivityManager manager = getConnectivityManager(context);
        if (manager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        if (requireConnected) {
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
                available = true;
            }
            return available;
        } else if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
            available = true;
        }
        return available;
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context, true);
    }

}
