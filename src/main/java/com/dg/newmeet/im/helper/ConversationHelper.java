package com.dg.newmeet.im.helper;

import com.dg.newmeet.im.conversation.ConversationItem;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationHelper {
    /**
     * Comma-joins target ids in list order, and an empty list gives "". The loop leaves a trailing
     * comma that is cut off.
     */
    public static String joinTargetIds(List<ConversationItem> data) {
        StringBuffer targetIds = new StringBuffer();
        for (ConversationItem item : data) {
            targetIds.append(item.getConversation().getTargetId() + ",");
        }
        if (targetIds.length() == 0) {
            return "";
        }
        return targetIds.substring(0, targetIds.length() - 1);
    }

    /**
     * Items are changed in place and the same list is returned. A target missing from statuses gets a
     * null status. A null or empty map leaves all statuses as they were.
     */
    public static List<ConversationItem> applyStatuses(List<ConversationItem> data, Map<String, String> statuses) {
        if (statuses != null && statuses.size() > 0) {
            for (ConversationItem item : data) {
                item.setStatus(statuses.get(item.getConversation().getTargetId()));
            }
        }
        return data;
    }

    /**
     * Wraps each conversation in a new item without setting a status.
     */
    public static List<ConversationItem> toItems(List<Conversation> data) {
        List<ConversationItem> list = new ArrayList<>();
        for (Conversation item : data) {
            ConversationItem conversationItem = new ConversationItem();
            conversationItem.setConversation(item);
            list.add(conversationItem);
        }
        return list;
    }
}
