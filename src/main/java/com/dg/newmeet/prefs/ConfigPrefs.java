/*
 * Static accessors over one private SharedPreferences file, opened lazily on first use. Writes go
 * through apply, which updates the in-memory values at once and saves to disk in the background.
 * Typed getters return the given default when a key is absent. DataPipe keeps raw config JSON here
 * under the config ids, sharing the file with the named keys below.
 */
package com.dg.newmeet.prefs;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dg.newmeet.MeetApp;

public class ConfigPrefs {

    private static SharedPreferences prefs;

    /**
     * Double-checked so that concurrent first callers open the file once; MeetApp's context must
     * be available by then.
     */
    private static SharedPreferences getPrefs() {

        if (prefs == null) {
            synchronized (ConfigPrefs.class) {

                if (prefs == null) {
                    prefs = MeetApp.getAppContext().getSharedPreferences("nm_pref_configs", Activity.MODE_PRIVATE);
                }
            }
        }

        return prefs;
    }

    public static void putString(String name, String value) {
        getPrefs().edit().putString(name, value).apply();
    }

    public static void putInt(String name, int value) {
        getPrefs().edit().putInt(name, value).apply();
    }

    public static void putLong(String name, long value) {
        getPrefs().edit().putLong(name, value).apply();
    }


    public static void putBoolean(String name, boolean value) {
        getPrefs().edit().putBoolean(name, value).apply();
    }


    /**
     * Returns true until a value has been set.
     */
    public static boolean isBabyAcceptOrderEnabled() {
        return getBoolean("baby_accept_order_enable", true);
    }


    public static void setBabyAcceptOrderEnabled(boolean newVal) {
        putBoolean("baby_accept_order_enable", newVal);
    }

    public static String getString(String name, String defVal) {
        return getPrefs().getString(name, defVal);
    }

    public static int getInt(String name, int defVal) {
        return getPrefs().getInt(name, defVal);
    }

    public static boolean getBoolean(String name, boolean defVal) {
        return getPrefs().getBoolean(name, defVal);
    }

    public static long getLong(String name, long defVal) {
        return getPrefs().getLong(name, defVal);
    }

    /**
     * Returns 0 when no time has been stored.
     */
    public static long getBabyLastRefreshTime() {
        return getLong("k_baby_last_refresh_time", 0);
    }

    public static void setBabyLastRefreshTime(long time) {
        putLong("k_baby_last_refresh_time", time);
    }

    public static void setBabyHomeLastRefreshTime(long time) {
        putLong("k_baby_home_last_refresh_time", time);
    }


    /**
     * Returns an empty string when no currency has been stored.
     */
    public static String getGpCurrency() {
        return getString("k_gp_currency", "");
    }

    public static void setGfLi(String gfli) {
        getPrefs().edit().putString("gf_li", gfli).apply();
    }


    public static void setGoodsFetchTime(long time) {
        putLong("goods_fetch_time", time);
    }

    public static long getGoodsFetchTime() {
        return getLong("goods_fetch_time", 0);
    }

    /**
     * Presence check, useful where a stored value might equal a getter's default.
     */
    public static boolean contains( String key ){
        return getPrefs().contains(key);
    }

    public static void setKepcp(String scene, long value) {
        ConfigPrefs.putLong("kepcp_" + scene, value);
    }

    /**
     * One counter per scene, stored under "kepcp_" plus the scene name; a scene never stored reads
     * as 1.
     */
    public static long getKepcp(String scene) {
        return getLong("kepcp_" + scene, 1);
    }


    /**
     * Reads, then writes: for a new scene the first call stores 2 and the next stores 3.
     */
    public static void incrementKepcp(String scene) {
        ConfigPrefs.setKepcp(scene, getKepcp(scene) + 1);
    }

}
