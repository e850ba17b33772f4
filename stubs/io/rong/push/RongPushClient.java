// Stand-in for the RongCloud push library (not served by any registry): clears the notification that
// PushMessageReceiver shows for a push the app left to the system.
package io.rong.push;

import android.app.NotificationManager;
import android.content.Context;

public class RongPushClient {

    public enum ConversationType { PRIVATE, PUSH_SERVICE }

    public static final int NOTIFICATION_ID = 0x726f6e67;

    /**
     * Cancels just the one id that this stub's receiver posts under.
     */
    public static void clearAllPushServiceNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
