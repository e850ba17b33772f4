// Part of the stand-in for the app's backend (see StubServer): accounts and sessions (UserApi's
// api/user* endpoints): guests, id + password login, third-party bind, profile, presence, wallet
// and VIP state, feedback, likes.
package com.dg.stubserver;

import com.dg.stubserver.StubServer.ApiError;
import com.dg.stubserver.Store.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dg.stubserver.Store.map;

final class UserRoutes {
    private final Store st;

    UserRoutes(StubServer s, Store st) {
        this.st = st;
        // The signed-in account, or a new guest account when the request has no valid session.
        s.on("POST api/user", r -> {
            User u = r.meOrNull();
            if (u == null) {
                u = st.newUser();
                if (!r.str("lc").isEmpty()) u.country = r.str("lc").toUpperCase();
                if (!r.str("lang").isEmpty()) u.lang = r.str("lang");
                st.login(u);
            }
            return st.bean(u, true);
        });
        // An image upload (BitmapToS3Uploader: multipart parts key and file): the file is kept and
        // served at files/<key>; the result is its URL.
        s.on("POST api/upload/image", r -> {
            r.me();
            String key = r.need("key").replaceAll("^/+", "");
            st.files.put(key, r.str("file").getBytes(StandardCharsets.ISO_8859_1));
            return st.baseUrl + "files/" + key;
        });
        s.on("PUT api/user", r -> {
            User me = r.me();
            if (!r.str("nickName").trim().isEmpty()) me.nickName = r.str("nickName").trim();
            if (!r.str("avatar").isEmpty()) me.avatar = r.str("avatar");
            return st.bean(me, true);
        });
        s.on("api/user/login", r -> {
            User u = st.user(r.str("userId"));
            if (u == null || u.password == null || !u.password.equals(r.str("password"))) {
                throw new ApiError(1002, "wrong user id or password");
            }
            st.login(u);
            return st.bean(u, true);
        });
        s.on("api/user/bind", r -> bind(r.meOrNull(), r.need("loginType"), r.need("thirdPlatformUserId"), r.need("verifyToken")));
        s.on("api/user/signOut", r -> {
            User me = r.me();
            st.tokens.remove(me.authKey);
            me.authKey = null;
            me.status = "offline";
            me.lastSeen = 0;
            return null;
        });
        s.on("api/user/loadById", r -> st.bean(r.user("userId"), false));
        s.on("api/user/status", r -> {
            User me = r.me();
            me.status = r.need("userStatus");
            me.lastSeen = System.currentTimeMillis();
            return null;
        });
        s.on("api/user/statusById", r -> {
            Map<String, Object> out = map();
            for (String id : r.str("uids").split(",")) {
                User u = st.user(id);
                if (u != null) out.put(String.valueOf(u.id), st.status(u));
            }
            return out;
        });
        s.on("api/user/feedback", r -> {
            User me = r.me();
            st.feedback.add(map("userId", me.id, "email", r.str("email"), "content", r.need("content"),
                    "time", System.currentTimeMillis()));
            return null;
        });
        s.on("api/user/remaining", r -> {
            User me = r.me();
            return map("vip", me.vipExpire, "coin", me.coins);
        });
        s.on("api/user/isPaid", r -> {
            User me = r.me();
            boolean newer = false, dbl = false, paid = false;
            for (Store.Purchase p : st.purchases) {
                if (p.userId != me.id) continue;
                paid = true;
                newer |= st.inScene("NEWCHARGE", p.productId);
                dbl |= st.inScene("GETONEFREE", p.productId);
            }
            return map("wemeetnewer", newer, "wemeet599double", dbl, "paid", paid);
        });
        // Hosts that liked the signed-in user, newest first.
        s.on("api/user/whoLikeMe", r -> {
            User me = r.me();
            List<Object> out = new ArrayList<>();
            for (int i = st.likes.size() - 1; i >= 0; i--) {
                Store.Like l = st.likes.get(i);
                User u = l.to == me.id ? st.users.get(l.from) : null;
                if (u != null) out.add(map("userId", u.id, "nikeName", u.nickName, "avator", u.avatar,
                        "age", u.age, "country", u.country));
            }
            return out;
        });
        // Hosts who could boost the user: online ones first.
        s.on("api/user/getBoostMeList", r -> {
            r.me();
            List<Object> out = new ArrayList<>();
            for (User h : st.hostsOnlineFirst()) out.add(map("avatar", h.avatar, "nickName", h.nickName, "status", st.status(h)));
            return out;
        });
        // Hosts the user has had calls with, latest first.
        s.on("api/user/getUserChatbabys", r -> {
            User me = r.me();
            List<Integer> seen = new ArrayList<>();
            List<Object> out = new ArrayList<>();
            List<Store.Chat> all = new ArrayList<>(st.chats.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                Store.Chat c = all.get(i);
                int other = c.caller == me.id ? c.callee : c.callee == me.id ? c.caller : 0;
                User h = st.users.get(other);
                if (h != null && h.host() && !seen.contains(other)) {
                    seen.add(other);
                    out.add(st.summary(h));
                }
            }
            return out;
        });
    }

    /** An account already bound to that id signs in; otherwise the id is bound to the session's account or a new one. */
    private Map<String, Object> bind(User me, String type, String thirdId, String verifyToken) throws ApiError {
        boolean google = "GOOGLE".equalsIgnoreCase(type);
        if (!google && !"FB".equalsIgnoreCase(type)) throw new ApiError(400, "unknown loginType " + type);
        for (User u : st.users.values()) {
            if (thirdId.equals(google ? u.google : u.fb)) {
                st.login(u);
                return st.bean(u, true);
            }
        }
        User u = me;
        if (u == null) {
            u = st.newUser();
            st.login(u);
        }
        if (google) u.google = thirdId;
        else u.fb = thirdId;
        return st.bean(u, true);
    }
}
