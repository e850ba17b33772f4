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
     * Items are changed in place and the same list is returned. A target missing from names gets a
     * null name. A null or empty map leaves all names as they were.
     */
    public static List<ConversationItem> applyNames(List<ConversationItem> data, Map<String, String> names) {
        if (names != null && names.size() > 0) {
            for (ConversationItem item : data) {
                item.setName(names.get(item.getConversation().getTargetId()));
            }
        }
        return data;
    }

    /**
     * Wraps each conversation in a new item without setting a name.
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
