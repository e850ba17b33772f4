/*
 * Reports whether the lock screen is shown, using KeyguardManager obtained from the app context.
 */
package com.dg.newmeet.utils;

import android.app.KeyguardManager;
import android.content.Context;

import com.dg.newmeet.MeetApp;

public class KeyguardUtils {

    public static boolean isKeyguardLocked() {
        return ((KeyguardManager) MeetApp.getAppContext().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
