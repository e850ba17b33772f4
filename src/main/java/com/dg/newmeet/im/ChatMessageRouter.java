/*
 * Routes incoming custom chat messages to listeners registered per domain string, and runs each
 * callback through MainThreadExecutor. A lazily created shared instance holds a fixed map of six
 * domains built in the constructor. addListener and removeListener only act on those keys, so
 * registrations for any other domain are dropped without notice. dispatchMessage is
 * package-private, and it discards a message when no auth key is present, when the content is not
 * a BaseCustomMessage, or when its domain is empty or has no listeners.
 */
package com.dg.newmeet.im;

import android.text.TextUtils;

import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.thread.MainThreadExecutor;

import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  根据domain分发聊天消息
 */

public class ChatMessageRouter {

    public interface MessageListener{
        void onMessage(String domain, BaseCustomMessage message);
    }

    /**
     * volatile is needed by the double-checked locking in getInstance, so a thread that reads a
     * non-null value also sees the constructor's map writes.
     */
    private static volatile ChatMessageRouter instance;

    /**
     * The map is a plain HashMap whose keys are only written in the constructor. Each value is a
     * CopyOnWriteArrayList, so a listener can be added or removed while dispatchMessage iterates
     * without a ConcurrentModificationException.
     */
    private Map<String, List<MessageListener>> callbacksByDomain = new HashMap<>();

    public static ChatMessageRouter getInstance(){
        if(instance == null){
            synchronized (ChatMessageRouter.class){
                if(instance == null){
                    instance = new ChatMessageRouter();
                }
            }
        }
        return instance;
    }

    /**
     * Domain keys are matched exactly and case matters: "anchor" is lowercase while the other five
     * are upper case, so a message whose domain is "ANCHOR" finds no list and is skipped.
     */
    public ChatMessageRouter(){
        callbacksByDomain.put("MATCH", new CopyOnWriteArrayList<>());
        callbacksByDomain.put("GIFT", new CopyOnWriteArrayList<>());
        callbacksByDomain.put("anchor", new CopyOnWriteArrayList<>());
        callbacksByDomain.put("VIDEO_CHAT", new CopyOnWriteArrayList<>());
        callbacksByDomain.put("CHAT_IN_VIDEO", new CopyOnWriteArrayList<>());
        callbacksByDomain.put("ORDER", new CopyOnWriteArrayList<>());
    }

    void dispatchMessage(MessageContent msgContent, boolean isOffline){
        if(!UserSessionManager.hasAuthKey()) {
            Logger.debug("ChatMessageRoute", "user is not login, so skip");
            return;
        }

        if(!(msgContent instanceof BaseCustomMessage)) {
            Logger.debug("ChatMessageRoute", "not a BaseCustomMessage, so skip");
            return;
        }

        final BaseCustomMessage message = (BaseCustomMessage) msgContent;
        // The offline flag is written onto the message object itself before any listener sees it,
        // so listeners read it from the message.
        message.isOffline = isOffline;
        final String domain = message.mDomain;

        if(TextUtils.isEmpty(domain)){
            Logger.debug("ChatMessageRoute", "messgage domain unknow, so skip ");
            return;
        }

        // A domain outside the six built-in keys returns null here and is treated the same as a
        // domain with no listeners.
        List<MessageListener> listeners = callbacksByDomain.get(domain);
        if(listeners == null || listeners.isEmpty()){
            Logger.debug("ChatMessageRoute", "chat messageReceived for "+domain +" without valid callbacks");
            return;
        }

        for(final MessageListener callback : listeners){
            Logger.debug("ChatMessageRoute", "callback messageReceived for "+domain);
            // Each listener gets its own posted task, and all of them share the one message
            // object, so a change one listener makes to it is visible to those that run later.
            MainThreadExecutor.post(() -> callback.onMessage(domain, message));
        }


    }

    public void addListener(String domain, MessageListener listener){
        // For an unknown domain no list is created, so the listener is simply not registered.
        if(!callbacksByDomain.containsKey(domain))return;
        List<MessageListener> listeners = callbacksByDomain.get(domain);
        // A repeated registration is ignored, so one listener receives each message at most once
        // per domain.
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(String domain, MessageListener listener){
        if(!callbacksByDomain.containsKey(domain))return;
        List<MessageListener> listeners = callbacksByDomain.get(domain);
        // Removing a listener that is not registered does nothing.
        if(listeners.contains(listener))
            listeners.remove(listener);
    }




}
