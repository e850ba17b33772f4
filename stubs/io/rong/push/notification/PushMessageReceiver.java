// Stand-in for the RongCloud push library (not served by any registry; no push service runs here, so a
// test plays it by sending this receiver a broadcast). Action ACTION_ARRIVED or ACTION_CLICKED with the
// extras "conversationType" (a RongPushClient.ConversationType name), "pushContent" and "extra".
// A push the app doesn't handle (onNotificationMessageArrived false) is shown as a notification whose tap
// comes back as ACTION_CLICKED; a click the app doesn't handle opens the app's push activity with
// ACTION_VIEW on rong://<package>/push_message?extra=<extra>.
package io.rong.push.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_ARRIVED = "io.rong.push.intent.ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.intent.CLICKED";

    public abstract boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage message);

    /**
     * This stub never calls it, since it has no third-party push channels, while the library calls
     * it to report a vendor push's registration result.
     */
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing or unknown conversationType extra makes valueOf throw, so the test broadcast
        // must name PRIVATE or PUSH_SERVICE.
        PushNotificationMessage message = new PushNotificationMessage(
                RongPushClient.ConversationType.valueOf(intent.getStringExtra("conversationType")),
                intent.getStringExtra("pushContent"), intent.getStringExtra("extra"));
        if (ACTION_CLICKED.equals(intent.getAction())) {
            if (!onNotificationMessageClicked(context, PushType.RONG, message)) {
                Uri uri = new Uri.Builder().scheme("rong").authority(context.getPackageName())
                        .path("/push_message").appendQueryParameter("extra", message.getExtra()).build();
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (!onNotificationMessageArrived(context, PushType.RONG, message)) {
            Intent click = new Intent(intent).setAction(ACTION_CLICKED).setClass(context, getClass());
            PendingIntent tap = PendingIntent.getBroadcast(context, 0, click,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("rong_push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            }
            manager.notify(RongPushClient.NOTIFICATION_ID, new NotificationCompat.Builder(context, "rong_push")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(message.getPushContent())
                    .setContentIntent(tap).setAutoCancel(true).build());
        }
    }
}
