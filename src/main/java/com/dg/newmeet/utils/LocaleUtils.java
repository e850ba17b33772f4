/*
 * Checks the device's language and region settings read from the app context's configuration.
 */
package com.dg.newmeet.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.user.UserSessionManager;
import com.videochat.livechat.wemeet.R;

import java.util.Locale;

/**
 * Language Region Tool Class
 */
public class LocaleUtils {

    /**
     * A match is language zh or country CN; a match also logs the user out and shows the
     * network-unavailable toast, so the call has side effects beyond the check.
     */
    public static boolean isChineseLocaleShowingNotice() {
        boolean isChinese;
        Locale locale = MeetApp.getAppContext().getResources().getConfiguration().locale;
        if (locale.getLanguage().equals("zh") || locale.getCountry().equals("CN")) {
            isChinese = true;
        } else {
            isChinese = false;
        }
        if (isChinese) {
            UserSessionManager.logout();
            Toast.makeText(MeetApp.getAppContext(), R.string.network_is_not_available, Toast.LENGTH_SHORT).show();
        }
        return isChinese;
    }

    public static boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) MeetApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return true;
    }
}
