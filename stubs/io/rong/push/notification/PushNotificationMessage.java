// Stand-in for the RongCloud push library (not served by any registry): one push as the push service
// delivers it (conversation type, the text to show, the app's extra JSON).
package io.rong.push.notification;

import io.rong.push.RongPushClient;

/**
 * Holds only three fields and is not Parcelable, unlike the RongCloud class, which is Parcelable.
 */
public class PushNotificationMessage {
    private final RongPushClient.ConversationType conversationType;
    private final String pushContent;
    private final String extra;

    public PushNotificationMessage(RongPushClient.ConversationType conversationType, String pushContent, String extra) {
        this.conversationType = conversationType;
        this.pushContent = pushContent;
        this.extra = extra;
    }

    public RongPushClient.ConversationType getConversationType() {
        return conversationType;
    }

    public String getPushContent() {
        return pushContent;
    }

    public String getExtra() {
        return extra;
    }
}
