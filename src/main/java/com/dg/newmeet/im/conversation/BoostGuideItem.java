/*
 * Marker row type that the chat list keeps at index 0 for the boost guide.
 */
package com.dg.newmeet.im.conversation;

public class BoostGuideItem extends ConversationItem {
}
