// Stand-in for RongCloud IMLib (not served by any registry): a conversation as the RongIMClient stand-in
// keeps it (pinned state, latest message, its time, unread count). Parcelled as type, target id, title
// and pinned state.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Conversation implements Parcelable {

    /**
     * Only PRIVATE exists in this stub, while the library's enum also has group, chat room and
     * other kinds.
     */
    public enum ConversationType { PRIVATE }

    private ConversationType conversationType;
    private String targetId;
    private String conversationTitle;
    private boolean top;
    private MessageContent latestMessage;
    private long sentTime;
    private int unreadMessageCount;

    public static Conversation obtain(ConversationType type, String targetId, String title) {
        Conversation conversation = new Conversation();
        conversation.conversationType = type;
        conversation.targetId = targetId;
        conversation.conversationTitle = title;
        return conversation;
    }

    public Conversation() {
    }

    public ConversationType getConversationType() { return conversationType; }

    public String getTargetId() { return targetId; }

    public String getConversationTitle() { return conversationTitle; }

    public boolean isTop() { return top; }

    public void setTop(boolean top) { this.top = top; }

    public MessageContent getLatestMessage() { return latestMessage; }

    public void setLatestMessage(MessageContent latestMessage) { this.latestMessage = latestMessage; }

    public long getSentTime() { return sentTime; }

    public void setSentTime(long sentTime) { this.sentTime = sentTime; }

    public int getUnreadMessageCount() { return unreadMessageCount; }

    public void setUnreadMessageCount(int count) { this.unreadMessageCount = count; }

    protected Conversation(Parcel in) {
        conversationType = ConversationType.values()[in.readInt()];
        targetId = in.readString();
        conversationTitle = in.readString();
        top = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Latest message, sent time and unread count are not written, so a parcelled copy has them
        // null or zero, unlike the library's Conversation.
        dest.writeInt(conversationType.ordinal());
        dest.writeString(targetId);
        dest.writeString(conversationTitle);
        dest.writeInt(top ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
