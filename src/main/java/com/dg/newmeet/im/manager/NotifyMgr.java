/*
 * Posts a system notification for an incoming IM message while the app is in the background, and
 * opens the matching conversation when the notification is tapped. notifyMessage filters the
 * message, loads the sender's profile and then the avatar bitmap, each asynchronously, and calls
 * showNotification from whichever callback finishes, falling back to a default avatar and, if the
 * profile fails, an empty name. showNotification builds a custom RemoteViews body whose text comes
 * from MessageDispatchHelper, and wraps the message in a broadcast PendingIntent.
 * NotifyBroadcastReceiver receives that broadcast, looks up or creates the conversation and starts
 * ConversationActivity. The conversation target id, read as an int, ties the notification, its
 * PendingIntent and cancelNotification together.
 */
package com.dg.newmeet.im.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.greendao.RongUserBean;
import com.dg.newmeet.greendao.RongUserLoader;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.im.helper.ImageLoader;
import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.im.message.GiftMessage;
import com.dg.newmeet.im.message.IMDispatcher;
import com.dg.newmeet.im.message.MatchMessage;
import com.dg.newmeet.im.message.MessageConst;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.utils.ForegroundChecker;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMgr {

    private static String getSenderId(Message message) {
        String senderId = message.getSenderUserId();
        // A sender id of "-1" is treated as missing, so the id falls back to the userId field in
        // the custom message's JSON body.
        if (TextUtils.equals(senderId, "-1")) {
            senderId = "";
        }
        if (TextUtils.isEmpty(senderId) && message.getContent() instanceof BaseCustomMessage) {
            try {
                BaseCustomMessage msg = (BaseCustomMessage) message.getContent();
                // optString returns an empty string when the body has no userId; a body that is
                // not valid JSON leaves senderId as it was.
                senderId = new JSONObject(msg.mBody).optString("userId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return senderId;
    }

    /**
     * Expects the same int id that showNotification passes to notify, which is the numeric
     * conversation target id.
     */
    public static void cancelNotification(int targetId) {
        NotificationManager manager = (NotificationManager) MeetApp.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(targetId);
    }


    private static void createChannel(NotificationManager manager, String channelId) {
        /*Android 8.0需要设置NotificationChannel*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // The id here must match the one given to the builder in showNotification, or on
            // Android 8.0 and later the notification has no channel to post to.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "DN_CHANNEL_NAME", NotificationManager
                    .IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
    }

    private static Bitmap getDefaultAvatar() {
        int defRes;
        // When UserSessionManager.isBabyUser() is true the female default icon is used, otherwise
        // the male one.
        if (!UserSessionManager.isBabyUser()) {
            defRes = R.drawable.meet_default_header_icon_male;
        } else {
            defRes = R.drawable.meet_default_header_icon_female;
        }
        return BitmapFactory.decodeResource(MeetApp.getContext().getResources(), defRes);
    }

    private static void showNotification(final Message message, String userName, Bitmap avatar) {

        // The target id must be a decimal int string, since Integer.parseInt throws otherwise; it
        // serves as both the notification id and the PendingIntent request code, so a new message
        // in the same conversation replaces the earlier notification.
        final int conversationId = Integer.parseInt(message.getTargetId());

        Intent intent = new Intent(MeetApp.getContext(), NotifyBroadcastReceiver.class);
        intent.putExtra("NotifyMgr", message);
        // FLAG_UPDATE_CURRENT swaps the newest message into an existing intent with the same
        // request code; Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MeetApp.getContext(), conversationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String CHANNEL_ID = "DN_CHANNEL_ID";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MeetApp.getContext(), CHANNEL_ID);
        RemoteViews rm = buildRemoteViews(message, userName, avatar);
        builder.setContent(rm);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);

        // Priority and DEFAULT_ALL sound, vibration and lights take effect before Android 8.0;
        // from 8.0 the channel's IMPORTANCE_DEFAULT decides instead.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setColor(Color.WHITE);

        NotificationManager manager = (NotificationManager) MeetApp.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The channel is created after build but before notify, which is the call that needs it.
        createChannel(manager, CHANNEL_ID);
        manager.notify(conversationId, notification);
        StatReporter.reportEvent("k_nt");
    }

    /**
     * Every non-custom message, such as text, image or voice, is notifiable; custom messages pass
     * only for the same domain and subtype pairs for which dispatchContent fires a callback.
     */
    private static boolean isNotifiable(Message message) {
        MessageContent msgContent = message.getContent();
        if (msgContent instanceof BaseCustomMessage) {
            BaseCustomMessage customMessage = (BaseCustomMessage) msgContent;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            if (MessageConst.DOMAIN_GIFT.equals(domain)) {
                if (MessageConst.SUBTYPE_GIFT_IM.equals(subType)) {
                    return true;
                }
            } else if (MessageConst.DOMAIN_MATCH.equals(domain)) {
                if (MessageConst.SUBTYPE_MATCH_USER.equals(subType)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_MATCH_BAOBAO.equals(subType)) {
                    return true;
                }
            } else if (MessageConst.DOMAIN_VIDEO.equals(domain)) {
                if (MessageConst.SUBTYPE_VIDEO_TIMEOUT.equals(subType)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_VIDEO_BUSY.equals(subType)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_PEER_REJECT.equals(subType)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_CALLING_CANCEL.equals(subType)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_VIDEO_END.equals(subType)) {
                    return true;
                }
            }
            // As in dispatchContent, SEDUCE is checked in its own if after the other domains.
            if (MessageConst.DOMAIN_SEDUCE.equals(domain)) {
                if (MessageConst.SUBTYPE_SEDUCE_VIDEO.equals(subType)) {
                    return true;
                }
                if (MessageConst.SUBTYPE_SEDUCE_CALL.equals(subType)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static RemoteViews buildRemoteViews(final Message message, String userName, Bitmap avatar) {
        // RemoteViews is given the package that holds the layout, because the system process
        // inflates it.
        final RemoteViews remoteViews = new RemoteViews(
                "com.videochat.livechat.wemeet",
                R.layout.notify_im_layout);
        MessageContent content = message.getContent();
        remoteViews.setImageViewBitmap(R.id.im_notify_icon, avatar);
        remoteViews.setTextViewText(R.id.im_notify_title, userName);
        // Each callback overwrites only the content line; if no callback fires, such as for an
        // image without a URL, the layout's own text stays.
        MessageDispatchHelper.dispatchContent(content, new IMDispatcher() {
            @Override
            public void giftIm(GiftMessage giftMessage) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_gift_str));
            }

            @Override
            public void imageMsg(String url) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_img_str));
            }

            @Override
            public void matchBaoBao(MatchMessage matchMessage) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_match_str));
            }

            @Override
            public void matchUser(MatchMessage matchMessage) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_match_str));
            }

            @Override
            public void seduceCall() {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_video_status_str));
            }

            @Override
            public void seduceVideo(String url) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_video_str));
            }

            @Override
            public void textMsg(String txt) {
                // Text messages show their full text; other types show a fixed string, and a
                // finished call shows its formatted duration.
                remoteViews.setTextViewText(R.id.im_notify_content, txt);
            }

            @Override
            public void videoBusy(String time) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_conversation_busy));
            }

            @Override
            public void videoCancel(String time) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_video_status_str));
            }

            @Override
            public void videoEnd(String time) {
                remoteViews.setTextViewText(R.id.im_notify_content, time);
            }

            @Override
            public void videoReject(String time) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_conversation_reject));
            }

            @Override
            public void videoTimeout(String time) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_time_out_str));
            }

            @Override
            public void voiceMsg(String durationLabel) {
                remoteViews.setTextViewText(R.id.im_notify_content, MeetApp.getContext().getString(R.string.meet_notify_auto_str));
            }
        });
        return remoteViews;
    }

    public static void notifyMessage(final Message message) {

        // Nothing is posted when UserSessionManager.isInOrderTime() is false, while the app is in
        // the foreground, for a null message, or for a custom message that isNotifiable rejects.
        if (!UserSessionManager.isInOrderTime()) {
            return;
        }
        if (ForegroundChecker.isInForeground()) {
            return;
        }
        if (message == null) {
            return;
        }
        if (!isNotifiable(message)) {
            return;
        }
        // The profile lookup is asynchronous, so the notification appears only once one of the
        // callbacks below fires.
        RongUserLoader.loadRongUser(getSenderId(message), true, new RongUserLoader.LoadCallback() {
            @Override
            public void onLoaded(final RongUserBean item) {
                ImageLoader.loadBitmap(MeetApp.getContext(), item.getUserIcon(), new ImageLoader.AvatarLoaderCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        showNotification(message, item.getUserName(), bitmap);
                    }

                    @Override
                    public void onFailed() {
                        // A failed avatar load still posts the notification, with the default
                        // avatar but the loaded name.
                        showNotification(message, item.getUserName(), getDefaultAvatar());
                    }
                });
            }

            @Override
            public void onError() {
                // If the profile cannot be loaded, the notification title is empty and the default
                // avatar is shown.
                showNotification(message,
                        "",
                        getDefaultAvatar());
            }
        });
    }

    public static class NotifyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Reads back the Message that showNotification stored under the "NotifyMgr" extra.
            final Message message = intent.getParcelableExtra("NotifyMgr");
            RongIMClient.getInstance().getConversation(message.getConversationType(), message.getTargetId(), new RongIMClient.ResultCallback<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    if (conversation == null) {
                        // A conversation not yet stored locally is built from the message's type
                        // and target id so the screen can still open.
                        conversation = Conversation.obtain(message.getConversationType(), message.getTargetId(), "NotifyMgr");
                    }
                    ConversationActivity.start(context, conversation, "NotifyMgr");
                    // Reports the tap as k_nt with m_no, apart from the plain k_nt sent when the
                    // notification is posted.
                    StatReporter.reportEvent("k_nt", "m_no");
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
        }


    }
}
