package com.dg.newmeet.utils;

import com.dg.newmeet.prefs.ConfigPrefs;

public class PreferenceDefaults {

    /**
     * Writes the default only when the key is absent, so a stored value is never overwritten.
     */
    public static void initDefaultValue() {
        if (!ConfigPrefs.contains("kfiv")) {
            ConfigPrefs.putLong("kfiv", 467L);
        }
    }

    public static long getDefaultValue() {
        return ConfigPrefs.getLong("kfiv", 467L);
    }
}
