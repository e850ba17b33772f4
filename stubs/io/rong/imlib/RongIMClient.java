// Stand-in for RongCloud IMLib 2.9.x (io.rong.imlib.RongIMClient; not served by any registry): a small
// working IM client. Conversations, messages, history, unread counts and the registered message types
// (registerMessageType reads @MessageTag; a received body is rebuilt by its type's byte[] constructor) are
// kept in memory, emptied by init. Transport is the app's server (base URL: setting meet.api.url):
// connect(token) asks GET im/connect who the token belongs to, then GET im/pull is polled every 300 ms on a
// background thread and each message is stored and handed to the receive listener on the main thread
// (messages sent before connect count as offline); sendMessage posts POST im/send and the message is
// stored as SENT, or FAILED when the server can't be reached or refuses it. Results come on the main thread.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RongIMClient {

    public enum ErrorCode { NOT_CONNECTED, NETWORK_ERROR, SERVER_ERROR, NOT_FOUND }

    public enum DatabaseOpenStatus { DATABASE_OPEN_SUCCESS }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallbackEx extends ResultCallback<String> {
        public abstract void OnDatabaseOpened(DatabaseOpenStatus status);

        public abstract void onTokenIncorrect();
    }

    public abstract static class OnReceiveMessageWrapperListener {
        /** left: messages still to come in this batch; offline: it was sent before this connect. */
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    private static final String TAG = "RongIMClient";
    private static final long POLL_MS = 300;
    private static final RongIMClient instance = new RongIMClient();
    private static final OkHttpClient http = new OkHttpClient();
    private static final Map<String, Class<? extends MessageContent>> types = new HashMap<>();
    private static OnReceiveMessageWrapperListener receiveListener;

    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private int lastMessageId;
    private volatile String token;
    private volatile int session;
    private String userId;
    private long connectTime;

    public static RongIMClient getInstance() {
        return instance;
    }

    /** The servers are those of the setting meet.api.url, so these are not used. */
    public static void setServerInfo(String naviServer, String fileServer) {
    }

    public static void init(Context context, String appKey) {
        synchronized (instance) {
            instance.token = null;
            instance.session++;
            instance.messages.clear();
            instance.conversations.clear();
        }
        try {
            registerMessageType(TextMessage.class);
            registerMessageType(ImageMessage.class);
            registerMessageType(VoiceMessage.class);
        } catch (AnnotationNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void registerMessageType(Class<? extends MessageContent> type) throws AnnotationNotFoundException {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new AnnotationNotFoundException(type.getName() + " has no @MessageTag");
        }
        synchronized (types) {
            types.put(tag.value(), type);
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        receiveListener = listener;
    }

    public static void connect(final String token, final ConnectCallbackEx callback) {
        HttpUrl url = url("im/connect").newBuilder().addQueryParameter("token", token).build();
        http.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMain(() -> callback.onError(ErrorCode.NETWORK_ERROR));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject result = result(response);
                final String userId = result == null ? null : result.optString("userId", null);
                if (userId == null) {
                    onMain(callback::onTokenIncorrect);
                    return;
                }
                final int session;
                synchronized (instance) {
                    instance.userId = userId;
                    instance.connectTime = System.currentTimeMillis();
                    instance.token = token;
                    session = ++instance.session;
                }
                Thread poller = new Thread(() -> instance.poll(token, session), "im-pull");
                poller.setDaemon(true);
                poller.start();
                onMain(() -> {
                    callback.OnDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
                    callback.onSuccess(userId);
                });
            }
        });
    }

    /** Stops receiving; the stored conversations stay. */
    public synchronized void disconnect() {
        token = null;
        session++;
    }

    /**
     * pushContent and pushData are ignored, so no push notification goes out; RongCloud uses them
     * for the offline push of the message.
     */
    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        final String token = this.token;
        MessageTag tag = message.getContent().getClass().getAnnotation(MessageTag.class);
        message.setObjectName(tag.value());
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSenderUserId(userId);
        message.setSentStatus(Message.SentStatus.SENDING);
        message.setSentTime(System.currentTimeMillis());
        store(message);
        if (callback != null) {
            callback.onAttached(message);
        }
        if (token == null) {
            finishSend(message, ErrorCode.NOT_CONNECTED, callback);
            return;
        }
        FormBody form = new FormBody.Builder()
                .add("token", token)
                .add("targetId", message.getTargetId())
                .add("objectName", tag.value())
                .add("content", new String(message.getContent().encode(), StandardCharsets.UTF_8))
                .build();
        http.newCall(new Request.Builder().url(url("im/send")).post(form).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMain(() -> finishSend(message, ErrorCode.NETWORK_ERROR, callback));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final JSONObject result = result(response);
                onMain(() -> {
                    if (result == null) {
                        finishSend(message, ErrorCode.SERVER_ERROR, callback);
                        return;
                    }
                    message.setSentTime(result.optLong("sentTime", message.getSentTime()));
                    message.setUId(result.optString("uid", null));
                    finishSend(message, null, callback);
                });
            }
        });
    }

    private void finishSend(Message message, ErrorCode error, IRongCallback.ISendMessageCallback callback) {
        message.setSentStatus(error == null ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess(message);
        } else {
            callback.onError(message, error);
        }
    }

    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                      Message.ReceivedStatus receivedStatus, MessageContent content,
                                      ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setSenderUserId(senderUserId == null ? targetId : senderUserId);
        message.setReceivedStatus(receivedStatus);
        message.setSentTime(System.currentTimeMillis());
        store(message);
        deliver(callback, message);
    }

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus,
                                      MessageContent content, ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSenderUserId(userId);
        message.setSentStatus(sentStatus);
        message.setSentTime(System.currentTimeMillis());
        store(message);
        deliver(callback, message);
    }

    /** Newest first: the count messages before oldestMessageId, or the latest ones when it is -1. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
                                   ResultCallback<List<Message>> callback) {
        List<Message> page = new ArrayList<>();
        synchronized (this) {
            for (int i = messages.size() - 1; i >= 0 && page.size() < count; i--) {
                Message m = messages.get(i);
                if (m.getConversationType() == type && m.getTargetId().equals(targetId)
                        && (oldestMessageId <= 0 || m.getMessageId() < oldestMessageId)) {
                    page.add(m);
                }
            }
        }
        deliver(callback, page);
    }

    /** Pinned ones first, then the latest activity first. */
    public void getConversationList(ResultCallback<List<Conversation>> callback) {
        List<Conversation> list;
        synchronized (this) {
            list = new ArrayList<>(conversations.values());
        }
        Collections.sort(list, (a, b) -> a.isTop() != b.isTop() ? (a.isTop() ? -1 : 1)
                : Long.compare(b.getSentTime(), a.getSentTime()));
        deliver(callback, list);
    }

    /** The stored conversation, or null when there is none. */
    public void getConversation(Conversation.ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        Conversation conversation;
        synchronized (this) {
            conversation = conversations.get(key(type, targetId));
        }
        deliver(callback, conversation);
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        synchronized (this) {
            Conversation conversation = conversations.get(key(type, targetId));
            if (conversation != null) {
                conversation.setUnreadMessageCount(0);
            }
            for (Message m : messages) {
                if (m.getConversationType() == type && m.getTargetId().equals(targetId)
                        && m.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    m.setReceivedStatus(new Message.ReceivedStatus(m.getReceivedStatus().getFlag() | 1));
                }
            }
        }
        deliver(callback, true);
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop,
                                     ResultCallback<Boolean> callback) {
        Conversation conversation;
        synchronized (this) {
            conversation = conversations.get(key(type, targetId));
            if (conversation != null) {
                conversation.setTop(isTop);
            }
        }
        if (conversation == null) {
            onMain(() -> callback.onError(ErrorCode.NOT_FOUND));
        } else {
            deliver(callback, true);
        }
    }

    /** Drops the conversation from the list; its messages stay and a new one brings it back. */
    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        boolean removed;
        synchronized (this) {
            removed = conversations.remove(key(type, targetId)) != null;
        }
        deliver(callback, removed);
    }

    /** Stores a persisted message (a new id, unless it is already stored) and updates its conversation. */
    private synchronized void store(Message message) {
        MessageTag tag = message.getContent().getClass().getAnnotation(MessageTag.class);
        if (tag == null || (tag.flag() & MessageTag.ISPERSISTED) == 0) {
            return;
        }
        if (message.getMessageId() == 0 || !messages.contains(message)) {
            message.setMessageId(++lastMessageId);
            messages.add(message);
        }
        String key = key(message.getConversationType(), message.getTargetId());
        Conversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = Conversation.obtain(message.getConversationType(), message.getTargetId(), "");
            conversations.put(key, conversation);
        }
        conversation.setLatestMessage(message.getContent());
        conversation.setSentTime(message.getSentTime());
        if (message.getMessageDirection() == Message.MessageDirection.RECEIVE
                && (tag.flag() & MessageTag.ISCOUNTED) != 0
                && (message.getReceivedStatus() == null || !message.getReceivedStatus().isRead())) {
            conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
        }
    }

    private void poll(String token, int session) {
        HttpUrl url = url("im/pull").newBuilder().addQueryParameter("token", token).build();
        while (session == this.session) {
            try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
                String body = response.body() == null ? "" : response.body().string();
                JSONArray list = new JSONObject(body).optJSONArray("result");
                for (int i = 0; list != null && i < list.length(); i++) {
                    final Message message = decode(list.getJSONObject(i));
                    final int left = list.length() - 1 - i;
                    if (message != null) {
                        onMain(() -> receive(session, message, left));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "pull failed: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void receive(int session, Message message, int left) {
        if (session != this.session) {
            return;
        }
        store(message);
        OnReceiveMessageWrapperListener listener = receiveListener;
        if (listener != null) {
            // hasPackage is always false in this stub, while in RongCloud it tells whether more
            // offline message packages are still waiting on the server.
            listener.onReceived(message, left, false, message.getSentTime() < connectTime);
        }
    }

    /** A private message from senderUserId; null for a type nobody registered. */
    private static Message decode(JSONObject item) throws ReflectiveOperationException {
        Class<? extends MessageContent> type;
        synchronized (types) {
            type = types.get(item.optString("objectName"));
        }
        if (type == null) {
            Log.w(TAG, "unregistered message type " + item.optString("objectName"));
            return null;
        }
        byte[] data = item.optString("content").getBytes(StandardCharsets.UTF_8);
        MessageContent content = type.getConstructor(byte[].class).newInstance((Object) data);
        String sender = item.optString("senderUserId");
        // Every pulled message is filed as a private conversation with its sender, so group and
        // other conversation types never arrive in this stub, unlike RongCloud.
        Message message = Message.obtain(sender, Conversation.ConversationType.PRIVATE, content);
        message.setSenderUserId(sender);
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setReceivedStatus(new Message.ReceivedStatus(0));
        message.setSentTime(item.optLong("sentTime", System.currentTimeMillis()));
        message.setObjectName(item.optString("objectName"));
        message.setUId(item.optString("uid", null));
        return message;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + ":" + targetId;
    }

    private static HttpUrl url(String path) {
        return HttpUrl.get(System.getProperty("meet.api.url", "https://api.chatservice.example/"))
                .newBuilder().addPathSegments(path).build();
    }

    /** The "result" object of a successful answer, else null. */
    private static JSONObject result(Response response) throws IOException {
        try (Response r = response) {
            JSONObject json = new JSONObject(r.body() == null ? "" : r.body().string());
            JSONObject message = json.optJSONObject("message");
            if (message == null || message.optInt("code") != 200) {
                return null;
            }
            JSONObject result = json.optJSONObject("result");
            return result == null ? new JSONObject() : result;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    private static <T> void deliver(ResultCallback<T> callback, T value) {
        if (callback != null) {
            onMain(() -> callback.onSuccess(value));
        }
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
