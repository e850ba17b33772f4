/*
 * Handles incoming order messages from ChatMessageRouter and decides whether to open
 * RushOrCallBackActivity now, hold the order for later, or drop it. registerOrderListener must be
 * called to start listening; a parsed order is held while VideoChatController reports rushing,
 * dropped while isInCall is true, and otherwise opened after ending any current call. With the app
 * in the background it also posts a notification whose tap opens MainActivity with the order
 * attached, which handleOrderIntent turns back into a RushOrCallBackActivity launch. All state is
 * static and shared: the in-progress flag, the held order and a counter that lets only the newest
 * notification's timer cancel it.
 */
package com.dg.newmeet.ui.baby;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.im.ChatMessageRouter;
import com.dg.newmeet.im.VideoChatController;
import com.dg.newmeet.network.response.UserInfo;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.utils.CallManager;
import com.dg.newmeet.utils.ForegroundChecker;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.google.gson.Gson;
import com.videochat.livechat.wemeet.R;

public class OrderNotifier {
    private static final String TAG = "x";

    /**
     * Set from outside through setOrderInProgress; isInCall treats true as busy, so new orders are
     * dropped while it holds.
     */
    private static boolean orderInProgress = false;
    /**
     * Holds at most one deferred order; a newer order arriving while rushing replaces it, and
     * openPendingOrder consumes it.
     */
    private static UserInfo pendingOrder = null;
    /**
     * Counts shown order notifications, so only the newest one's delayed cancel removes it.
     */
    private static int notificationCount = 0;

    public static void cancelOrderNotification() {
        try {
            NotificationManager manager = (NotificationManager) MeetApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // 10000 is the id every order notification is posted with, so this removes whichever
            // one is current; errors from the system service are ignored.
            manager.cancel(10000);
        } catch (Exception ignored) {

        }
    }

    public static void handleOrderIntent(Intent data) {
        if (data == null) return;

        // The key is the simple class name, the same one showOrderNotification uses to attach the
        // order.
        UserInfo order = (UserInfo) data.getSerializableExtra(UserInfo.class.getSimpleName());
        if (order != null) {
            RushOrCallBackActivity.startWithSource(MeetApp.getAppContext(), order, "notify");
        }
    }

    public static void showOrderNotification(UserInfo order) {
        Intent intent = new Intent(MeetApp.getAppContext(), MainActivity.class);
        intent.putExtra(UserInfo.class.getSimpleName(), order);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification reuse one
        // PendingIntent carrying the latest order's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(MeetApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MeetApp.getAppContext(), "AcceptOrderId");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(contentIntent);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setAutoCancel(true);
        builder.setContentTitle(MeetApp.getAppContext().getString(R.string.app_name));
        builder.setContentText(MeetApp.getAppContext().getString(R.string.meet_baby_accept_order_prompt));
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND);
        // setTimeoutAfter takes effect only from Android O; the delayed cancel below gives the
        // same 30 s limit on any version.
        builder.setTimeoutAfter(30000);
        builder.setColor(Color.WHITE);
        final NotificationManager notiManager = (NotificationManager) MeetApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; creating one with an existing id does not add a
            // second channel.
            NotificationChannel mChannel = new NotificationChannel("AcceptOrderId", "AcceptOrder", NotificationManager.IMPORTANCE_HIGH);
            notiManager.createNotificationChannel(mChannel);
        }

        notiManager.notify(10000, builder.build());

        // Orders at t and t + 10 s make the counter 1 then 2; at t + 30 s the first timer sees 1
        // != 2 and leaves the newer notification, which its own timer removes at t + 40 s.
        final int shown = ++notificationCount;
        MainThreadExecutor.postDelayed(() -> {
            if (shown == notificationCount) {
                cancelOrderNotification();
            }
        }, 30000);
    }

    public static void setOrderInProgress(boolean inProgress) {
        orderInProgress = inProgress;
    }

    public static void openPendingOrder() {
        cancelOrderNotification();
        if (pendingOrder != null) {
            // The held order is cleared after launch, so a second call opens nothing.
            RushOrCallBackActivity.startWithMode(MeetApp.getAppContext(), pendingOrder, 1);
            pendingOrder = null;
        }
    }

    public static boolean getOrderInProgress() {
        return orderInProgress;
    }

    private static boolean isInCall() {
        Activity current = ForegroundChecker.getForegroundActivity();
        // Busy means an order or video-chat screen is already in front, or an order has been
        // flagged in progress.
        if (current instanceof RushOrCallBackActivity ||
                current instanceof VideoChatActivity ||
                getOrderInProgress()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 监听接单消息
     */
    public static void registerOrderListener() {
        ChatMessageRouter.getInstance().addListener("ORDER", (action, message) -> {
            // Offline messages are skipped, so an order delivered late does not open a screen.
            if (message == null || message.isOffline) {
                return;
            }
            Logger.info(TAG, "receive baby accept message : " + message.mBody);
            if (TextUtils.equals(action, "ORDER")) {
                try {
                    Gson gson = new Gson();
                    UserInfo order = gson.fromJson(message.mBody, UserInfo.class);
                    if (order != null) {
                        // The rushing check comes before the busy check, so an order that arrives
                        // while rushing is held even if a call screen is in front; an order
                        // dropped as busy leaves any held one untouched.
                        if (VideoChatController.isRushing()) {
                            pendingOrder = order;
                            return;
                        }
                        if (isInCall()) {
                            return;
                        }
                        pendingOrder = null;

                        // source tells RushOrCallBackActivity whether the order arrived with the
                        // app in front ("app") or behind a notification ("notify"); the activity
                        // is started either way.
                        String source = "app";
                        if (!ForegroundChecker.isInForeground()) {
                            source = "notify";
                            showOrderNotification(order);
                        }
                        CallManager.getInstance().endCall();
                        RushOrCallBackActivity.startWithSource(MeetApp.getAppContext(), order, source);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "order message not handled: " + e);
                }
            }
        });
    }
}
