// Stand-in for the app's backend at https://api.chatservice.example/ (that server can't be had here):
// a small working server on the JDK's com.sun.net.httpserver and Gson, all state in memory (Store,
// seeded from seed.json beside this file), listening on 127.0.0.1 on a port chosen at start. No
// Android classes: it runs in a plain JVM (main) as well as inside Robolectric tests.
//
// Envelope: each endpoint answers HTTP 200 (404 unknown path, 500 server fault) with {"message":{"code":C,"messageInfo":M},"result":R}, as
// BaseResponse/DataResponse parse it. Codes: 200 ok, 400 bad parameter, 1001 unknown or expired
// authKey, 1002 wrong password, 1005 signed in elsewhere, 3002 all matched, 5003 purchase already
// verified, 6002 peer busy, 6003 peer unavailable, 6006 already in a call, 7001 not enough coins.
// Session: request header authKey (issued by POST api/user, api/user/login, api/user/bind).
//
// Route groups: UserRoutes (api/user*, api/upload/image), BabyRoutes (api/baby/*, api/user/rich, api/match/*),
// CallRoutes (api/chat/*, api/user/acceptVideo, call charging), ShopRoutes (api/gift/*, api/pay/*,
// api/config/common, sdk/config, webpay page), ImRoutes (im/connect, im/send, im/pull, rtc/poll, rtc/leave),
// PeerRoutes (stub/*).
//
// Peer control (tests and the start play the other side; the app never calls these). GET or POST,
// query or form fields; each runs the same code as the app's own endpoint, acting as the peer:
//   stub/peer/message  from, to, text[, domain, subType]  text message (RC:TxtMsg) from -> to; with a
//                                                domain, a newmeet:custom message with the text as body
//                                                (e.g. CHAT_IN_VIDEO/2001, chat in a call)
//   stub/peer/call     from, to                  from calls to (as api/chat/call) -> {chatId,...}
//   stub/peer/accept   chatId                    the callee accepts (as api/chat/accept)
//   stub/peer/refuse   chatId                    the callee refuses (as api/chat/refuse)
//   stub/peer/leave    chatId[, from]            from hangs up / cancels (default: the side that never
//                                                polled IM or sent a heartbeat, else the callee)
//   stub/peer/exchange from, exchangeId          host `from` takes an exchange order and calls the viewer
//   stub/peer/gift     from, to, code[, scene]   from sends a gift (coins from its own wallet);
//                                                scene "IM" (default) also delivers the chat gift message
//   stub/peer/like     from, to                  from likes to; a mutual like pushes the match result
//   stub/peer/order    from[, to]                viewer `from` raises an order: ORDER push to the hosts
//                                                with order switch ON (or only to `to`)
//   stub/inbox         user                      drains and returns the IM messages queued for user
//   stub/user          id[, userType, nickName, avatar, country, status, rushState, black]  updates
//                                                non-paid state; answers the user's state (coins, vip,
//                                                password, authKey, IM token included)
//   stub/config        id, json                  sets the remote config that sdk/config answers
//   stub/fail          path[, status]            the next call to path fails: HTTP status (default 500),
//                                                or with status 200 an answer whose code is 500
//   stub/webpay/complete merTransNo[, status]    finishes a web-pay order: "success" (default)
//                                                credits the product once, anything else fails it
// Coins and VIP come only from verified purchases (api/pay/google, api/pay/google/subscribe, a
// completed web-pay order); no stub call, seed or setting sets them.
//
// Pushed IM messages (objectName; content = the app's MessageContent.encode(), i.e. for custom
// messages {"domain":D,"subType":S,"body":"<body JSON as a string>"}):
//   incoming call      newmeet:custom VIDEO_CHAT/3010 {chatId,userId,nickname,avatar,gender,country,age}
//   call accepted      newmeet:custom VIDEO_CHAT/3011 {chatId}
//   call refused       newmeet:custom VIDEO_CHAT/3012 {chatId,reason:{code}} (7001: payer has no coins)
//   call cancelled     newmeet:custom VIDEO_CHAT/3013 {chatId}
//   call ended         newmeet:custom VIDEO_CHAT/3014 {chatId,duration(seconds)}
//   exchange notice    newmeet:custom VIDEO_CHAT/5002 {exchangeId,userId}
//   exchange cancelled newmeet:custom VIDEO_CHAT/5003 {exchangeId}
//   order              newmeet:custom ORDER/4001 {userId,nickName,avatar,country,balance(user's coins),
//                                     amount(the host's price per minute)}
//   gift in a call     newmeet:custom GIFT/1002 {code,name,icon}
//   gift in chat       newmeet:im     GIFT/1001 {code,name,icon}          (stub/peer/gift scene IM)
//   match result       newmeet:im     MATCH/2002 to the viewer, MATCH/2001 to the host
//                                     {userId,nickname,avater,amount,balance} (the other side)
//   peer text          RC:TxtMsg      {"content":text,"extra":""}
// RTC events (rtc/poll): "join" and "firstFrame" of the other side when a call is accepted,
// "offline" when the other side leaves or the call ends.
package com.dg.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    interface Route {
        Object handle(Req r) throws ApiError;
    }

    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A non-JSON answer (the web-pay page). */
    static final class Raw {
        final String type, body;

        Raw(String type, String body) {
            this.type = type;
            this.body = body;
        }
    }

    final class Req {
        final String method;
        final Map<String, String> p;
        private final String authKey;

        Req(String method, Map<String, String> p, String authKey) {
            this.method = method;
            this.p = p;
            this.authKey = authKey;
        }

        String str(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        String need(String k) throws ApiError {
            String v = str(k).trim();
            if (v.isEmpty()) throw new ApiError(400, "missing " + k);
            return v;
        }

        long num(String k) throws ApiError {
            try {
                return Long.parseLong(need(k));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad " + k);
            }
        }

        Store.User user(String k) throws ApiError {
            Store.User u = st.user(need(k));
            if (u == null) throw new ApiError(400, "no user " + str(k));
            return u;
        }

        /** The signed-in account, or null without a valid authKey. */
        Store.User meOrNull() {
            Integer id = authKey == null ? null : st.tokens.get(authKey);
            return id == null ? null : st.users.get(id);
        }

        Store.User me() throws ApiError {
            Store.User u = meOrNull();
            if (u != null) return u;
            if (authKey != null && st.kicked.contains(authKey)) throw new ApiError(1005, "signed in elsewhere");
            throw new ApiError(1001, "please sign in");
        }
    }

    final Store st = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private final CallRoutes calls;
    private HttpServer http;
    private ExecutorService executor;

    private StubServer() {
        new UserRoutes(this, st);
        BabyRoutes baby = new BabyRoutes(this, st);
        calls = new CallRoutes(this, st);
        ShopRoutes shop = new ShopRoutes(this, st);
        new ImRoutes(this, st);
        new PeerRoutes(this, st, calls, shop, baby);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::serve);
        s.http.start();
        s.st.baseUrl = s.baseUrl();
        return s;
    }

    /** The server's base URL, ending with "/", e.g. http://127.0.0.1:40123/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Back to the seed state: every account, call, purchase and message made so far is dropped. */
    public void reset() {
        synchronized (st) {
            st.reset();
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Standalone: java -cp classes:gson.jar com.dg.stubserver.StubServer [port] */
    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server listening at " + s.baseUrl());
    }

    void on(String key, Route route) {
        routes.put(key, route);
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        byte[] raw = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) parts(raw, contentType, params);
        else parse(new String(raw, StandardCharsets.UTF_8), params);
        byte[] file = path.startsWith("files/") ? st.files.get(path.substring(6)) : null;
        if (file != null) {
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, file.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        Route route = routes.get(method + " " + path);
        if (route == null) route = routes.get(path);
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        if (route == null) {
            status = 404;
            body = st.gson.toJson(envelope(404, "no such endpoint: " + method + " " + path, null));
        } else {
            synchronized (st) {
                Integer fail = st.failures.remove(path);
                if (fail != null) {
                    status = fail;
                    body = st.gson.toJson(envelope(500, "failed by stub/fail", null));
                } else try {
                    calls.tick();
                    Object result = route.handle(new Req(method, params, ex.getRequestHeaders().getFirst("authKey")));
                    if (result instanceof Raw) {
                        type = ((Raw) result).type;
                        body = ((Raw) result).body;
                    } else {
                        body = st.gson.toJson(envelope(200, "ok", result));
                    }
                } catch (ApiError e) {
                    body = st.gson.toJson(envelope(e.code, e.getMessage(), null));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    body = st.gson.toJson(envelope(500, String.valueOf(e), null));
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> envelope(int code, String info, Object result) {
        Map<String, Object> m = Store.map("message", Store.map("code", code, "messageInfo", info));
        if (result != null) m.put("result", result);
        return m;
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Multipart form parts by name, each value as ISO-8859-1 text so that file bytes stay whole. */
    private static void parts(byte[] body, String contentType, Map<String, String> into) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) continue;
            into.put(name.group(1), part.substring(head + 4, Math.max(head + 4, part.length() - 2)));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
