/*
 * Keeps the advertising ID in a static field backed by ConfigPrefs, and fetches it through
 * AdvertisingIdClient on a background task when neither holds a value.
 */
package com.dg.newmeet.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.utils.thread.MainThreadExecutor;

public final class AdvertisingIdCache {

    private static String advertisingId;

    /**
     * 结果缓存到SP
     * 子线程获取广告ID
     */
    public static String getAdvertisingId(Context context) {
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }
        advertisingId = ConfigPrefs.getString("k_advertisingId", "");
        // On a cold cache the first call returns the empty string read from prefs and starts the
        // fetch; later calls return the ID once the background task has stored it in both the
        // field and prefs.
        if (TextUtils.isEmpty(advertisingId)) {
            MainThreadExecutor.runAsync(() -> advertisingId = fetchAdvertisingId(context));
        }
        return advertisingId;
    }

    private static String fetchAdvertisingId(Context context) {
        try {
            String advertisingId = AdvertisingIdClient.getAdvertisingInfo(context).getId();
            ConfigPrefs.putString("k_advertisingId", advertisingId);
            return advertisingId;
        } catch (Exception e) {
            // Advertising ID could not be read
        }
        // Any failure yields null, which leaves the field empty, so the next getAdvertisingId call
        // reads prefs again and retries the fetch.
        return null;
    }

}
