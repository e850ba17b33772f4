// Part of the stand-in for the app's backend (see StubServer): hosts ("baby" accounts, BabyApi) with
// their profile, order switch, likes and the call/gift figures drawn from recorded calls and gifts;
// the rich list; matching (MatchApi: cards of hosts not shown yet, likes, mutual-like results).
package com.dg.stubserver;

import com.dg.stubserver.StubServer.ApiError;
import com.dg.stubserver.Store.Chat;
import com.dg.stubserver.Store.GiftLog;
import com.dg.stubserver.Store.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.dg.stubserver.Store.DAY;
import static com.dg.stubserver.Store.day;
import static com.dg.stubserver.Store.map;

final class BabyRoutes {
    private final Store st;

    BabyRoutes(StubServer s, Store st) {
        this.st = st;
        s.on("api/baby/list", r -> {
            r.me();
            List<Object> out = new ArrayList<>();
            for (User h : st.hostsOnlineFirst()) out.add(st.summary(h));
            return out;
        });
        s.on("api/baby/info", r -> {
            User h = r.user("userId");
            // Gifts received, counted per gift.
            Map<Integer, Integer> counts = new LinkedHashMap<>();
            for (GiftLog g : st.gifts) if (g.to == h.id) counts.merge(g.code, 1, Integer::sum);
            List<Object> gifts = new ArrayList<>();
            for (Store.Gift g : st.seed.gifts) {
                if (counts.containsKey(g.code)) gifts.add(map("giftUrl", g.icon, "giftCount", counts.get(g.code)));
            }
            return map("sex", h.sex, "age", h.age, "nickName", h.nickName, "introduction", h.intro,
                    "country", h.country, "language", h.language, "videoIntroduction", h.videoIntroduction,
                    "gifts", gifts, "avatar", h.avatar);
        });
        // Users who liked this host, newest first.
        s.on("api/baby/like", r -> {
            User me = r.me();
            List<Object> out = new ArrayList<>();
            for (int i = st.likes.size() - 1; i >= 0; i--) {
                Store.Like l = st.likes.get(i);
                User u = l.to == me.id ? st.users.get(l.from) : null;
                if (u != null) out.add(map("name", u.nickName, "userId", String.valueOf(u.id), "country", u.country,
                        "icon", u.avatar, "time", l.time, "lang", u.lang, "amount", u.amount, "balance", u.coins));
            }
            return out;
        });
        s.on("api/baby/model/switch", r -> {
            User me = host(r.me());
            String state = r.need("state");
            if (!"ON".equals(state) && !"OFF".equals(state)) throw new ApiError(400, "state is ON or OFF");
            me.rushState = state;
            return null;
        });
        s.on("api/baby/index", r -> {
            User me = host(r.me());
            String today = day(System.currentTimeMillis());
            long seconds = 0;
            for (Chat c : calls(me)) if (day(c.acceptedAt).equals(today)) seconds += seconds(c);
            int coins = 0;
            for (GiftLog g : st.gifts) if (g.to == me.id && day(g.time).equals(today)) coins += g.coins;
            return map("videoToday", seconds, "giftToday", coins, "state", me.rushState);
        });
        s.on("api/baby/isBlack", r -> map("isBlack", r.me().black));
        // Good quality: more "good" than "bad" ratings on the host's calls.
        s.on("api/baby/isHightQuality", r -> {
            User me = host(r.me());
            int score = 0;
            for (Chat c : calls(me)) score += "good".equals(c.evaluation) ? 1 : "bad".equals(c.evaluation) ? -1 : 0;
            return score > 0;
        });
        s.on("api/baby/getGiftList", r -> {
            List<Object> out = new ArrayList<>();
            for (GiftLog g : received(host(r.me()), null)) out.add(map("ctime", g.time, "coins", g.coins));
            return out;
        });
        s.on("api/baby/getWeekGiftDetail", r -> {
            List<Object> out = new ArrayList<>();
            for (GiftLog g : received(host(r.me()), r.need("day"))) out.add(map("coins", g.coins, "ctime", g.time));
            return out;
        });
        s.on("api/baby/getWeekGiftList", r -> {
            User me = host(r.me());
            List<Object> out = new ArrayList<>();
            for (String d : lastWeek()) {
                int coins = 0;
                for (GiftLog g : received(me, d)) coins += g.coins;
                out.add(map("coins", coins, "day", d));
            }
            return out;
        });
        s.on("api/baby/getDurationList", r -> {
            List<Object> out = new ArrayList<>();
            for (Chat c : calls(host(r.me()))) out.add(map("stime", c.acceptedAt, "duration", seconds(c)));
            return out;
        });
        s.on("api/baby/getWeekDurationDetail", r -> {
            String d = r.need("day");
            List<Object> out = new ArrayList<>();
            for (Chat c : calls(host(r.me()))) if (day(c.acceptedAt).equals(d)) out.add(map("duration", seconds(c), "stime", c.acceptedAt));
            return out;
        });
        s.on("api/baby/getWeekDurationList", r -> {
            User me = host(r.me());
            List<Object> out = new ArrayList<>();
            for (String d : lastWeek()) {
                long total = 0;
                for (Chat c : calls(me)) if (day(c.acceptedAt).equals(d)) total += seconds(c);
                out.add(map("duration", total, "day", d));
            }
            return out;
        });
        // Viewers by coins bought, most first.
        s.on("api/user/rich", r -> {
            r.me();
            List<User> rich = new ArrayList<>();
            for (User u : st.users.values()) if (!u.host() && u.amount > 0) rich.add(u);
            rich.sort((a, b) -> Long.compare(b.amount, a.amount));
            List<Object> out = new ArrayList<>();
            for (User u : rich) out.add(map("userId", u.id, "amount", u.amount, "avatar", u.avatar,
                    "nickName", u.nickName, "balance", u.coins));
            return out;
        });

        // Next host card not shown to this user yet (online hosts first); 3002 once all were shown.
        s.on("api/match/fetch", r -> {
            User me = r.me();
            for (User h : st.hostsOnlineFirst()) {
                if (h.id == me.id || me.fetched.contains(h.id)) continue;
                me.fetched.add(h.id);
                return map("userId", h.id, "nickName", h.nickName, "avatar", h.avatar, "picUrl", h.avatar,
                        "videoUrl", h.videoIntroduction, "age", h.age, "country", h.country, "gender", h.sex,
                        "liked", st.likes(h.id, me.id));
            }
            throw new ApiError(3002, "all matched");
        });
        s.on("api/match/like", r -> {
            like(r.me(), r.user("babyId"));
            return null;
        });
    }

    /** Records a like; when the other side already likes back, both get the match result. */
    void like(User from, User to) throws ApiError {
        if (from.id == to.id) throw new ApiError(400, "cannot like yourself");
        if (st.likes(from.id, to.id)) return;
        Store.Like l = new Store.Like();
        l.from = from.id;
        l.to = to.id;
        l.time = System.currentTimeMillis();
        st.likes.add(l);
        if (st.likes(to.id, from.id)) {
            User viewer = from.host() ? to : from, host = from.host() ? from : to;
            st.push(viewer.id, host.id, Store.IM, "MATCH", "2002", matchBody(host));
            st.push(host.id, viewer.id, Store.IM, "MATCH", "2001", matchBody(viewer));
        }
    }

    private static Map<String, Object> matchBody(User u) {
        return map("userId", u.id, "nickname", u.nickName, "avater", u.avatar, "amount", u.amount, "balance", u.coins);
    }

    private static User host(User u) throws ApiError {
        if (!u.host()) throw new ApiError(400, "not a host account");
        return u;
    }

    /** The host's finished calls that were answered, newest first. */
    private List<Chat> calls(User h) {
        List<Chat> out = new ArrayList<>();
        for (Chat c : st.chats.values()) {
            if ((c.caller == h.id || c.callee == h.id) && c.acceptedAt > 0 && "ENDED".equals(c.state)) out.add(0, c);
        }
        return out;
    }

    private static long seconds(Chat c) {
        return (c.endedAt - c.acceptedAt) / 1000;
    }

    /** Gifts the host received (on one day when given), newest first. */
    private List<GiftLog> received(User h, String d) {
        List<GiftLog> out = new ArrayList<>();
        for (GiftLog g : st.gifts) if (g.to == h.id && (d == null || day(g.time).equals(d))) out.add(0, g);
        return out;
    }

    private static List<String> lastWeek() {
        List<String> days = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 7; i++) days.add(day(now - i * DAY));
        return days;
    }
}
