/*
 * Ends the current phone call through the platform telecom service, using one shared instance; on
 * Android versions before 9, or when the permission check throws, the call keeps running and the
 * caller is not told.
 */
package com.dg.newmeet.utils;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

import com.dg.newmeet.MeetApp;

/**
 * Ends an ongoing phone call so that an incoming order can take the screen.
 */
public class CallManager {

    private static final CallManager INSTANCE = new CallManager();

    public static CallManager getInstance() {
        return INSTANCE;
    }

    /**
     * Needs Android 9 and the ANSWER_PHONE_CALLS permission; without them nothing happens.
     */
    public void endCall() {
        // TelecomManager.endCall exists only from API level 28, so older devices return here
        // before the service is looked up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        TelecomManager telecomManager = (TelecomManager) MeetApp.getAppContext().getSystemService(Context.TELECOM_SERVICE);
        try {
            if (telecomManager != null) {
                telecomManager.endCall();
            }
        } catch (SecurityException e) {
            // The SecurityException is caught and only logged at debug level, so endCall never
            // throws for a missing permission.
            Logger.debug("CallManager", "no permission to end the call");
        }
    }
}
