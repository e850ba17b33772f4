// Part of the stand-in for the app's backend (see StubServer): paid video calls (ChatApi). A call is
// a chat {id = RTC channel, caller, callee, price per minute}; the viewer (the side that isn't a
// host) pays: each started minute of a connected call takes the price from the viewer's coins and
// credits the host, and the call is hung up when the next minute can't be paid. maxDuration is the
// number of minutes the viewer's coins buy. A viewer's call to an offline host also becomes an
// exchange order offered to the online hosts whose order switch is ON (5002); the first host to rush
// it (api/chat/exchange) calls the viewer back on the same chat.
package com.dg.stubserver;

import com.dg.stubserver.StubServer.ApiError;
import com.dg.stubserver.Store.Chat;
import com.dg.stubserver.Store.Exchange;
import com.dg.stubserver.Store.User;

import java.util.ArrayList;
import java.util.Map;

import static com.dg.stubserver.Store.CUSTOM;
import static com.dg.stubserver.Store.MIN;
import static com.dg.stubserver.Store.map;

final class CallRoutes {
    /** A call nobody answers is over after this long (the app gives up after 40 s). */
    static final long RING_MS = 60_000L;
    private final Store st;

    CallRoutes(StubServer s, Store st) {
        this.st = st;
        s.on("api/chat/call", r -> call(r.me(), r.str("exchangeId").trim().isEmpty() ? r.user("toId") : null,
                r.str("exchangeId").trim()));
        s.on("api/chat/accept", r -> accept(r.me(), r.need("chatId")));
        s.on("api/chat/cancel", r -> {
            leave(r.me(), r.str("chatId"));
            return null;
        });
        s.on("api/chat/refuse", r -> {
            refuse(r.me(), r.str("chatId"));
            return null;
        });
        s.on("api/chat/join", r -> {
            participant(r.me(), chat(r.need("chatId")));
            return null;
        });
        s.on("api/chat/rate", r -> {
            Chat c = chat(r.need("chatId"));
            participant(r.me(), c);
            c.evaluation = r.need("evaluation");
            return null;
        });
        s.on("api/chat/exchange", r -> exchange(r.me(), r.need("exchangeId")));
        // Whether an incoming call (e.g. one read from the offline inbox) is still ringing for this user.
        s.on("api/chat/validate", r -> {
            User me = r.me();
            Chat c = st.chats.get(r.str("chatId"));
            return c != null && "RINGING".equals(c.state) && c.callee == me.id;
        });
        // A free (fake) video call is connected: no coins are taken.
        s.on("api/user/acceptVideo", r -> {
            User me = r.me(), h = r.user("babyId");
            Chat c = st.chats.get(r.str("chatId"));
            long now = System.currentTimeMillis();
            if (c == null) {
                c = newChat(h, me, 0);
                c.state = "ENDED";
                c.endedAt = now;
                c.acceptedAt = now;
            }
            participant(me, c);
            if ("RINGING".equals(c.state)) {
                c.price = 0;
                c.state = "CONNECTED";
                c.acceptedAt = now;
            }
            return null;
        });
    }

    /** Runs before every request: unanswered calls time out, connected calls are charged up to now. */
    void tick() {
        long now = System.currentTimeMillis();
        for (Chat c : new ArrayList<>(st.chats.values())) {
            if ("RINGING".equals(c.state) && now - c.created > RING_MS) end(c);
            else if ("CONNECTED".equals(c.state) && c.price > 0) {
                User payer = payer(c), host = st.users.get(other(c, payer.id));
                long due = (now - c.acceptedAt) / MIN + 1;
                while (c.charged < due && "CONNECTED".equals(c.state)) {
                    if (payer.coins < c.price) {
                        hangUp(c, 0);
                    } else {
                        payer.coins -= c.price;
                        host.income += c.price;
                        c.charged++;
                    }
                }
            }
        }
    }

    Map<String, Object> call(User me, User to, String exchangeId) throws ApiError {
        if (st.activeChat(me.id) != null) throw new ApiError(6006, "already in a call");
        if (!exchangeId.isEmpty()) return callBack(me, exchangeId);
        if (to.id == me.id || to.host() == me.host()) throw new ApiError(6003, "peer unavailable");
        if (st.activeChat(to.id) != null) throw new ApiError(6002, "peer is busy");
        User host = to.host() ? to : me, payer = to.host() ? me : to;
        int price = price(host);
        if (payer == me && me.coins < price) throw new ApiError(7001, "not enough coins");
        String peerStatus = st.status(to);
        Chat c = newChat(me, to, price);
        int isExchange = 0;
        if ("offline".equals(peerStatus) && payer == me) {
            Exchange ex = new Exchange();
            ex.id = st.nextId("E");
            ex.chatId = c.id;
            ex.viewer = me.id;
            for (User h : st.users.values()) {
                if (h.host() && h != to && "ON".equals(h.rushState) && "online".equals(st.status(h))) ex.notified.add(h.id);
            }
            if (!ex.notified.isEmpty()) {
                st.exchanges.put(ex.id, ex);
                c.exchangeId = ex.id;
                isExchange = 1;
                for (int h : ex.notified) st.push(h, me.id, CUSTOM, "VIDEO_CHAT", "5002", map("exchangeId", ex.id, "userId", me.id));
            }
        }
        st.push(to.id, me.id, CUSTOM, "VIDEO_CHAT", "3010", st.caller(me, c.id));
        return map("chatId", c.id, "peerStatus", peerStatus, "maxDuration", payer.coins / price, "isExchange", isExchange);
    }

    /** The host who won an exchange order calls its viewer on the viewer's still-ringing chat. */
    private Map<String, Object> callBack(User me, String exchangeId) throws ApiError {
        Exchange ex = st.exchanges.get(exchangeId);
        Chat c = ex == null ? null : st.chats.get(ex.chatId);
        if (ex == null || ex.winner != me.id) throw new ApiError(6003, "not your exchange order");
        if (c == null || !"RINGING".equals(c.state)) throw new ApiError(6003, "the user has left");
        User viewer = st.users.get(ex.viewer);
        c.caller = me.id;
        c.callee = viewer.id;
        c.price = price(me);
        c.created = System.currentTimeMillis();
        st.push(viewer.id, me.id, CUSTOM, "VIDEO_CHAT", "3010", st.caller(me, c.id));
        return map("chatId", c.id, "peerStatus", "online", "maxDuration", viewer.coins / c.price, "isExchange", 0);
    }

    Map<String, Object> accept(User me, String chatId) throws ApiError {
        Chat c = chat(chatId);
        if (c.callee != me.id || !"RINGING".equals(c.state)) throw new ApiError(6003, "the call is over");
        User payer = payer(c);
        if (payer.coins < c.price) throw new ApiError(7001, "not enough coins");
        long maxDuration = c.price > 0 ? payer.coins / c.price : 0;
        c.state = "CONNECTED";
        c.acceptedAt = System.currentTimeMillis();
        tick();
        st.push(c.caller, me.id, CUSTOM, "VIDEO_CHAT", "3011", map("chatId", c.id));
        for (int p : new int[]{c.caller, c.callee}) {
            st.rtcEvent(c.id, p, "join", other(c, p));
            st.rtcEvent(c.id, p, "firstFrame", other(c, p));
        }
        return map("maxDuration", maxDuration);
    }

    /** Cancel by the caller, refuse by the callee while ringing; hang up once connected. */
    void leave(User me, String chatId) throws ApiError {
        Chat c = st.chats.get(chatId);
        if (c == null || "ENDED".equals(c.state)) return;
        participant(me, c);
        if ("CONNECTED".equals(c.state)) {
            hangUp(c, me.id);
        } else if (me.id == c.callee) {
            refuse(me, chatId);
        } else {
            end(c);
            st.push(c.callee, me.id, CUSTOM, "VIDEO_CHAT", "3013", map("chatId", c.id));
            Exchange ex = c.exchangeId == null ? null : st.exchanges.get(c.exchangeId);
            if (ex != null) for (int h : ex.notified) st.push(h, me.id, CUSTOM, "VIDEO_CHAT", "5003", map("exchangeId", ex.id));
        }
    }

    void refuse(User me, String chatId) throws ApiError {
        Chat c = st.chats.get(chatId);
        if (c == null || !"RINGING".equals(c.state)) return;
        if (c.callee != me.id) {
            leave(me, chatId);
            return;
        }
        end(c);
        int reason = payer(c).coins < c.price ? 7001 : 6002;
        st.push(c.caller, me.id, CUSTOM, "VIDEO_CHAT", "3012", map("chatId", c.id, "reason", map("code", reason)));
    }

    Map<String, Object> exchange(User me, String exchangeId) throws ApiError {
        if (!me.host()) throw new ApiError(400, "not a host account");
        Exchange ex = st.exchanges.get(exchangeId);
        if (ex == null) throw new ApiError(400, "no exchange order " + exchangeId);
        Chat c = st.chats.get(ex.chatId);
        boolean won = c != null && "RINGING".equals(c.state) && (ex.winner == 0 || ex.winner == me.id)
                && st.activeChat(me.id) == null;
        if (won) ex.winner = me.id;
        User v = st.users.get(ex.viewer);
        return map("rushSuccess", won, "targetId", ex.id, "userId", v.id, "nickname", v.nickName, "avatar", v.avatar,
                "gender", v.sex, "country", v.country, "balance", v.coins, "total", price(me));
    }

    /** The call is over: the other side (both when {@code by} is 0) gets 3014 and an RTC "offline". */
    private void hangUp(Chat c, int by) {
        end(c);
        long duration = (c.endedAt - c.acceptedAt) / 1000;
        for (int p : new int[]{c.caller, c.callee}) {
            if (p == by) continue;
            st.push(p, other(c, p), CUSTOM, "VIDEO_CHAT", "3014", map("chatId", c.id, "duration", duration));
            st.rtcEvent(c.id, p, "offline", other(c, p));
        }
    }

    private Chat newChat(User caller, User callee, int price) {
        Chat c = new Chat();
        c.id = st.nextId("C");
        c.caller = caller.id;
        c.callee = callee.id;
        c.price = price;
        c.created = System.currentTimeMillis();
        st.chats.put(c.id, c);
        return c;
    }

    private static void end(Chat c) {
        c.state = "ENDED";
        c.endedAt = System.currentTimeMillis();
    }

    private int price(User host) {
        return Math.max(1, host.price > 0 ? host.price : st.commonPrice());
    }

    /** The side that pays: the one that isn't a host (the caller when that doesn't decide it). */
    private User payer(Chat c) {
        User a = st.users.get(c.caller), b = st.users.get(c.callee);
        return a.host() && !b.host() ? b : a;
    }

    private static int other(Chat c, int userId) {
        return userId == c.caller ? c.callee : c.caller;
    }

    private Chat chat(String chatId) throws ApiError {
        Chat c = st.chats.get(chatId);
        if (c == null) throw new ApiError(400, "no chat " + chatId);
        return c;
    }

    private static void participant(User me, Chat c) throws ApiError {
        if (c.caller != me.id && c.callee != me.id) throw new ApiError(400, "not your chat");
    }
}
