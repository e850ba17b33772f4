// Part of the stand-in for the app's backend (see StubServer, which lists these endpoints): stub/*
// lets a test or the start play the other side (a host or another user) through the same code the
// app's own endpoints run, and read or set non-paid state. The app never calls them.
package com.dg.stubserver;

import com.dg.stubserver.StubServer.ApiError;
import com.dg.stubserver.StubServer.Req;
import com.dg.stubserver.Store.Chat;
import com.dg.stubserver.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dg.stubserver.Store.map;

final class PeerRoutes {
    private final Store st;

    PeerRoutes(StubServer s, Store st, CallRoutes calls, ShopRoutes shop, BabyRoutes baby) {
        this.st = st;
        s.on("stub/peer/message", r -> {
            if (r.str("domain").isEmpty()) {
                return st.deliver(r.user("to").id, r.user("from").id, Store.TEXT,
                        st.gson.toJson(map("content", r.need("text"), "extra", "")));
            }
            st.push(r.user("to").id, r.user("from").id, Store.CUSTOM, r.str("domain"), r.need("subType"), r.need("text"));
            return null;
        });
        s.on("stub/peer/call", r -> calls.call(r.user("from"), r.user("to"), ""));
        s.on("stub/peer/accept", r -> {
            Chat c = chat(r);
            return calls.accept(st.users.get(c.callee), c.id);
        });
        s.on("stub/peer/refuse", r -> {
            Chat c = chat(r);
            calls.refuse(st.users.get(c.callee), c.id);
            return null;
        });
        s.on("stub/peer/leave", r -> {
            Chat c = chat(r);
            calls.leave(r.str("from").isEmpty() ? peer(c) : r.user("from"), c.id);
            return null;
        });
        s.on("stub/peer/exchange", r -> {
            User host = r.user("from");
            if (!Boolean.TRUE.equals(calls.exchange(host, r.need("exchangeId")).get("rushSuccess"))) {
                throw new ApiError(6002, "the order is taken or over");
            }
            return calls.call(host, null, r.need("exchangeId"));
        });
        s.on("stub/peer/gift", r -> {
            User from = r.user("from"), to = r.user("to");
            String scene = r.str("scene").isEmpty() ? "IM" : r.str("scene");
            Store.Gift g = shop.gift((int) r.num("code"));
            Map<String, Object> wallet = shop.sendGift(from, to, g.code, scene);
            if ("IM".equals(scene)) st.push(to.id, from.id, Store.IM, "GIFT", "1001", ShopRoutes.giftBody(g));
            return wallet;
        });
        s.on("stub/peer/like", r -> {
            baby.like(r.user("from"), r.user("to"));
            return null;
        });
        s.on("stub/peer/order", r -> {
            User v = r.user("from");
            if (v.host()) throw new ApiError(400, "orders come from users, not hosts");
            List<Integer> reached = new ArrayList<>();
            for (User h : st.users.values()) {
                if (!h.host() || !"ON".equals(h.rushState) || !(r.str("to").isEmpty() || r.str("to").equals(String.valueOf(h.id)))) continue;
                st.push(h.id, v.id, Store.CUSTOM, "ORDER", "4001", map("userId", String.valueOf(v.id), "nickName", v.nickName,
                        "avatar", v.avatar, "country", v.country, "balance", v.coins,
                        "amount", Math.max(1, h.price > 0 ? h.price : st.commonPrice())));
                reached.add(h.id);
            }
            return map("hosts", reached);
        });
        s.on("stub/inbox", r -> {
            User u = r.user("user");
            List<Map<String, Object>> out = new ArrayList<>(u.inbox);
            u.inbox.clear();
            return out;
        });
        s.on("stub/user", r -> {
            User u = r.user("id");
            if (!r.str("userType").isEmpty()) u.userType = r.str("userType");
            if (!r.str("nickName").isEmpty()) u.nickName = r.str("nickName");
            if (!r.str("avatar").isEmpty()) u.avatar = r.str("avatar");
            if (!r.str("country").isEmpty()) u.country = r.str("country");
            if (!r.str("rushState").isEmpty()) u.rushState = r.str("rushState");
            if (!r.str("black").isEmpty()) u.black = Boolean.parseBoolean(r.str("black"));
            if (!r.str("status").isEmpty()) {
                u.status = r.str("status");
                u.lastSeen = 0;
            }
            return map("id", u.id, "userType", u.userType, "nickName", u.nickName, "country", u.country,
                    "status", st.status(u), "rushState", u.rushState, "black", u.black, "coins", u.coins,
                    "vipExpire", u.vipExpire, "vip", st.vip(u), "amount", u.amount, "income", u.income,
                    "password", u.password, "authKey", u.authKey, "imToken", u.imToken);
        });
        s.on("stub/config", r -> {
            st.configs.put(r.need("id"), r.need("json"));
            return null;
        });
        s.on("stub/fail", r -> {
            st.failures.put(r.need("path"), r.str("status").isEmpty() ? 500 : (int) r.num("status"));
            return null;
        });
        s.on("stub/webpay/complete", r -> shop.completeWebPay(r.need("merTransNo"),
                r.str("status").isEmpty() ? "success" : r.str("status")));
    }

    /** The side no app plays: the one that never polled IM nor sent a heartbeat; else the callee. */
    private User peer(Chat c) {
        User caller = st.users.get(c.caller), callee = st.users.get(c.callee);
        return caller.lastSeen == 0 && callee.lastSeen != 0 ? caller : callee;
    }

    private Chat chat(Req r) throws ApiError {
        Chat c = st.chats.get(r.need("chatId"));
        if (c == null) throw new ApiError(400, "no chat " + r.str("chatId"));
        return c;
    }
}
