package com.dg.newmeet.im.conversation;

import io.rong.imlib.model.Conversation;

/**
 * One row of the chat list: an IM conversation plus a display name, which is set separately and
 * may still be null.
 */
public class ConversationItem {
    private Conversation conversation;
    private String name;

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
