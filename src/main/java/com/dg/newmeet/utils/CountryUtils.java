/*
 * Turns ISO country and language codes into display names in the device's default locale, and
 * finds a bundled flag drawable by building its resource name from the code. A null or empty code
 * gives an empty name or the caller's default icon, without any lookup.
 */
package com.dg.newmeet.utils;

import android.text.TextUtils;

import com.dg.newmeet.MeetApp;

import java.util.Locale;

/**
 * Country and language names for ISO codes, and country flag drawables named
 * "meet_country_<code>" (lower case).
 */
public class CountryUtils {

    public static String getCountryName(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return "";
        }
        // The empty language part makes a country-only locale, so "DE" gives the name of the
        // country, not of a language.
        return new Locale("", countryCode).getDisplayCountry();
    }

    public static String getLanguageName(String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return "";
        }
        return new Locale(languageCode).getDisplayLanguage();
    }

    /**
     * 0 when there is no flag for the code.
     */
    public static int getCountryIcon(String countryCode) {
        return getCountryIcon(countryCode, 0);
    }

    public static int getCountryIcon(String countryCode, int defaultRes) {
        if (TextUtils.isEmpty(countryCode)) {
            return defaultRes;
        }
        // getIdentifier returns 0 when no drawable has that name. Lowering with Locale.US does not
        // depend on the device language, so "IN" becomes "meet_country_in" even under a Turkish
        // locale.
        int res = MeetApp.getAppContext().getResources().getIdentifier(
                "meet_country_" + countryCode.toLowerCase(Locale.US), "drawable", MeetApp.getAppContext().getPackageName());
        return res == 0 ? defaultRes : res;
    }
}
