package com.dg.newmeet.utils;

import com.dg.newmeet.prefs.ConfigPrefs;

public class PreferenceDefaults {

    /**
     * Records this build's version code only when the key is absent, so the version of the first
     * run is never overwritten.
     */
    public static void initFirstInstallVersion() {
        if (!ConfigPrefs.contains("kfiv")) {
            ConfigPrefs.putLong("kfiv", 467L);
        }
    }

    public static long getFirstInstallVersion() {
        return ConfigPrefs.getLong("kfiv", 467L);
    }
}
