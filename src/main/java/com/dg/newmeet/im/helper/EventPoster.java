/*
 * Thin static front over the default EventBus. postMessage first posts the Rong message to
 * subscribers, then passes its target id and content to MessageStatsReporter, which may report
 * stats or start a call.
 */
package com.dg.newmeet.im.helper;

import com.dg.newmeet.im.dispatch.MessageStatsReporter;

import io.rong.imlib.model.Message;

import org.greenrobot.eventbus.EventBus;

public class EventPoster {
    public static void postMessage(Message message, boolean silent) {
        EventBus.getDefault().post(message);
        MessageStatsReporter.reportSeduceEvent(message.getTargetId(), message.getContent(), silent);
    }

    public static void postInteger(Integer integer) {
        EventBus.getDefault().post(integer);
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }
}
