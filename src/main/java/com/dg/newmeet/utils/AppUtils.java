/*
 * Static readers of device state: the current configuration's locale, the network operator name,
 * the active network type, and an id from SdkCore. Each one looks its value up afresh on every
 * call.
 */
package com.dg.newmeet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

import sdk.core.SdkCore;

/**
 * Device and locale values that ApiClient sends with every request.
 */
public class AppUtils {

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * The region part only, such as "US" for en_US; empty when the locale has no region.
     */
    public static String getLocaleCountry(Context context) {
        return locale(context).getCountry();
    }

    public static String getLocale(Context context) {
        // Language and region joined by an underscore, such as "en_US".
        return locale(context).toString();
    }

    /**
     * The install's id from the analytics SDK.
     */
    public static String getToken(Context context) {
        return SdkCore.getCustomerId(context);
    }

    /**
     * Empty when there is no SIM operator.
     */
    public static String getOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Also empty when the telephony service is null.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * "WIFI", "MOBILE" and so on, or "NONE" without an active network.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "NONE" : info.getTypeName();
    }
}
