// Part of the stand-in for the app's backend (see StubServer): the server's in-memory state, loaded
// from seed.json at start and on reset(), plus the helpers every route group shares.
package com.dg.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    static final long MIN = 60_000L, DAY = 86_400_000L, ONLINE_WINDOW = 5 * MIN;
    static final String IM = "newmeet:im", CUSTOM = "newmeet:custom", TEXT = "RC:TxtMsg";

    static final class User {
        int id, sex, age, price;
        String password, nickName = "", avatar = "", lang = "en", country = "US", userType = "USER";
        String authKey, imToken, google, fb, status = "offline", rushState = "OFF";
        String language = "", videoIntroduction = "";
        Map<String, String> intro = new HashMap<>();
        long lastSeen, coins, vipExpire = -1, amount, income;
        boolean black;
        final transient Set<Integer> fetched = new HashSet<>();
        final transient List<Map<String, Object>> inbox = new ArrayList<>();

        boolean host() {
            return "BABY".equals(userType) || "FAKE".equals(userType);
        }
    }

    /** Serialized as is: the field names are the keys of the app's VipProduct. */
    static final class Product {
        String productId, type, title = "", price = "", showPrice = "", originalPrice = "", currency = "USD", icon = "";
        int coin, give, vipDay, discount, hot, sort;
    }

    /** Serialized as is: the keys of the app's GiftListResponse.GiftInfo. */
    static final class Gift {
        String name, icon = "";
        int code, price;
    }

    static final class Chat {
        String id, state = "RINGING", exchangeId, evaluation, scene;
        int caller, callee, price, charged;
        long created, acceptedAt, endedAt;
    }

    static final class Exchange {
        String id, chatId;
        int viewer, winner;
        List<Integer> notified = new ArrayList<>();
    }

    static final class Purchase {
        int userId;
        String productId, token, orderId;
        long time;
    }

    static final class GiftLog {
        int from, to, code, coins;
        long time;
    }

    static final class Like {
        int from, to;
        long time;
    }

    static final class Order {
        String no, productId, status = "pending";
        int userId;
    }

    static final class Seed {
        List<User> hosts;
        List<Product> products;
        Map<String, List<String>> scenes;
        List<Gift> gifts;
        JsonObject common;
        Map<String, JsonElement> configs;
        Map<String, String> currencyIcons;
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    String baseUrl = "";
    Seed seed;
    Map<Integer, User> users;
    Map<String, Integer> tokens, imTokens;
    Set<String> kicked, usedPurchaseTokens;
    Map<String, Chat> chats;
    Map<String, Exchange> exchanges;
    Map<String, Order> orders;
    List<Purchase> purchases;
    List<GiftLog> gifts;
    List<Like> likes;
    List<Map<String, Object>> feedback;
    Map<String, String> configs;
    Map<String, Integer> failures;
    Map<String, List<Map<String, Object>>> rtc;
    Map<String, byte[]> files;
    int nextUserId, seq;

    Store() {
        reset();
    }

    /** Drops all state and loads the seed again (hosts, products, gifts, configs). */
    void reset() {
        seed = gson.fromJson(readSeed(), Seed.class);
        users = new LinkedHashMap<>();
        tokens = new HashMap<>();
        imTokens = new HashMap<>();
        kicked = new HashSet<>();
        failures = new HashMap<>();
        usedPurchaseTokens = new HashSet<>();
        chats = new LinkedHashMap<>();
        exchanges = new HashMap<>();
        orders = new HashMap<>();
        purchases = new ArrayList<>();
        gifts = new ArrayList<>();
        likes = new ArrayList<>();
        feedback = new ArrayList<>();
        configs = new HashMap<>();
        rtc = new HashMap<>();
        files = new HashMap<>();
        nextUserId = 20001;
        seq = 0;
        for (User h : seed.hosts) {
            h.userType = "BABY";
            h.sex = 1;
            h.imToken = "im-" + h.id + "-" + token(8);
            imTokens.put(h.imToken, h.id);
            users.put(h.id, h);
        }
        seed.configs.forEach((id, json) -> configs.put(id, json.toString()));
    }

    private static String readSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in != null) {
                Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
                return sb.toString();
            }
            // Not on the class path (plain source tree): read it beside the sources.
            for (String p : new String[]{"stubs/com/dg/stubserver/seed.json", "../stubs/com/dg/stubserver/seed.json"}) {
                Path path = Paths.get(p);
                if (Files.exists(path)) return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
        throw new IllegalStateException("seed.json not found on the class path or under stubs/");
    }

    String token(int len) {
        String abc = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    String nextId(String prefix) {
        return prefix + System.currentTimeMillis() % 100000000 + (++seq);
    }

    User newUser() {
        User u = new User();
        u.id = nextUserId++;
        u.password = token(8);
        u.nickName = "Guest" + u.id;
        u.imToken = "im-" + u.id + "-" + token(8);
        imTokens.put(u.imToken, u.id);
        users.put(u.id, u);
        return u;
    }

    /** Issues a fresh authKey; the account's earlier key then answers 1005 (signed in elsewhere). */
    void login(User u) {
        if (u.authKey != null) {
            tokens.remove(u.authKey);
            kicked.add(u.authKey);
        }
        u.authKey = token(24);
        tokens.put(u.authKey, u.id);
    }

    User user(long id) {
        return id > Integer.MAX_VALUE || id < 0 ? null : users.get((int) id);
    }

    User user(String id) {
        try {
            return user(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Chat activeChat(int userId) {
        for (Chat c : chats.values()) {
            if (!"ENDED".equals(c.state) && (c.caller == userId || c.callee == userId)) return c;
        }
        return null;
    }

    /** busy while in a call; offline once no heartbeat or IM poll came for 5 minutes. */
    String status(User u) {
        if (activeChat(u.id) != null) return "busy";
        if (u.lastSeen > 0 && System.currentTimeMillis() - u.lastSeen > ONLINE_WINDOW) return "offline";
        return u.status;
    }

    List<User> hostsOnlineFirst() {
        List<User> hosts = new ArrayList<>();
        for (User u : users.values()) if (u.host()) hosts.add(u);
        hosts.sort(Comparator.comparing(u -> !"online".equals(status(u))));
        return hosts;
    }

    boolean vip(User u) {
        return u.vipExpire > System.currentTimeMillis();
    }

    boolean likes(int from, int to) {
        for (Like l : likes) if (l.from == from && l.to == to) return true;
        return false;
    }

    /** The UserBean keys; password, authKey and the IM token only for the account's own session. */
    Map<String, Object> bean(User u, boolean self) {
        Map<String, Object> m = map("userId", String.valueOf(u.id), "nickName", u.nickName, "sex", u.sex,
                "avatar", u.avatar, "lang", u.lang, "country", u.country, "vip", vip(u), "status", status(u),
                "google", u.google, "fb", u.fb, "userType", u.userType);
        if (self) {
            m.put("password", u.password);
            m.put("authKey", u.authKey);
            m.put("rongCloudTk", u.imToken);
        }
        return m;
    }

    /** UserSummary keys (age travels as a string there). */
    Map<String, Object> summary(User u) {
        return map("userId", String.valueOf(u.id), "nickName", u.nickName, "avatar", u.avatar,
                "country", u.country, "age", String.valueOf(u.age), "status", status(u));
    }

    /** Caller/peer fields as the call messages (3010) carry them. */
    Map<String, Object> caller(User u, String chatId) {
        return map("chatId", chatId, "userId", u.id, "nickname", u.nickName, "avatar", u.avatar,
                "gender", u.sex, "country", u.country, "age", u.age);
    }

    /** Queues a custom message (the app's BaseCustomMessage encoding) for {@code to}. */
    void push(int to, int from, String objectName, String domain, String subType, Object body) {
        String b = body == null ? "" : body instanceof String ? (String) body : gson.toJson(body);
        deliver(to, from, objectName, gson.toJson(map("domain", domain, "subType", subType, "body", b)));
    }

    /** Adds one IM message to the inbox of {@code to}; targetId is the conversation as the receiver sees it. */
    Map<String, Object> deliver(int to, int from, String objectName, String content) {
        User target = users.get(to);
        Map<String, Object> m = map("uid", nextId("M"), "senderUserId", String.valueOf(from),
                "targetId", String.valueOf(from), "objectName", objectName, "content", content,
                "sentTime", System.currentTimeMillis());
        if (target != null) target.inbox.add(m);
        return m;
    }

    void rtcEvent(String channel, int listener, String event, int uid) {
        rtc.computeIfAbsent(channel + "|" + listener, k -> new ArrayList<>()).add(map("event", event, "uid", uid));
    }

    Product product(String productId) {
        for (Product p : seed.products) if (p.productId.equals(productId)) return p;
        return null;
    }

    boolean inScene(String scene, String productId) {
        List<String> ids = seed.scenes.get(scene);
        return ids != null && ids.contains(productId);
    }

    int commonPrice() {
        JsonElement p = seed.common.get("VIDEO_CHAT_PRICE");
        return p == null ? 0 : p.getAsInt();
    }

    static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
