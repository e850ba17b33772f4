package com.dg.newmeet.im.conversation;

import io.rong.imlib.model.Conversation;

/**
 * One row of the chat list: an IM conversation plus the peer's online status, which is set
 * separately and may still be null.
 */
public class ConversationItem {
    private Conversation conversation;
    private String status;

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
