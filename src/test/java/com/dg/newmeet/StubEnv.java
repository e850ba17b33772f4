/*
 * Gives each test one entry point to the stub server that the app also talks to. The constructor
 * starts the server on first use, or resets it, and points meet.api.url at it; it also clears the
 * app's static prefs and cached user. The sign-in methods talk to the server over HTTP and pass
 * the answer to the app's session and IM client. await advances the main looper so the app's
 * posted work and callbacks run. post is the one HTTP path, and stub and peerCall build on it.
 */
package com.dg.newmeet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dg.newmeet.im.ImClient;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.stubserver.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stub server (stubs/com/dg/stubserver) with the app pointed at it through the
 * setting meet.api.url, a wait that lets the main looper run, and calls to the server (stub/* to play
 * the peer's side). One server serves the test JVM, because ApiClient builds its client once from
 * the setting; each new StubEnv puts it back to the seed state.
 */
public final class StubEnv {
    /**
     * Static and shared by every StubEnv in the JVM; only the constructor writes it, while holding
     * the class lock.
     */
    private static StubServer server;

    public final String baseUrl;

    public StubEnv() {
        // The lock stops two constructors on different threads from both starting a server.
        synchronized (StubEnv.class) {
            try {
                if (server == null) server = StubServer.start();
                else server.reset();
            } catch (IOException e) {
                // A failed start or reset becomes unchecked, so test constructors need not declare
                // IOException.
                throw new IllegalStateException(e);
            }
            baseUrl = server.baseUrl();
            // Set on every construction, so it holds the current server's address before app code
            // in this process reads it, such as MeetApp's start-up.
            System.setProperty("meet.api.url", baseUrl);
        }
        // The app keeps its prefs file and signed-in user in statics, which outlive a test.
        ReflectionHelpers.setStaticField(ConfigPrefs.class, "prefs", null);
        // Set to null by reflection, so the app's next access finds nothing cached from an earlier
        // test.
        ReflectionHelpers.setStaticField(UserSessionManager.class, "cachedUser", null);
    }

    /** Signs a new guest in, as the guide does: the server's new user kept as the session, IM connected. */
    public UserBean signInGuest() {
        return signIn(post(null, "api/user"));
    }

    /** Signs a seeded user (a host: 10001..10004) in with her id and password, as the login screen does. */
    public UserBean signIn(String userId) {
        String password = stub("stub/user", "id", userId).getAsJsonObject().get("password").getAsString();
        return signIn(post(null, "api/user/login", "userId", userId, "password", password));
    }

    private UserBean signIn(JsonObject answer) {
        // Gson maps the answer's "result" object straight onto UserBean, so its field names must
        // match the server's JSON.
        UserBean user = new Gson().fromJson(answer.get("result"), UserBean.class);
        // The user goes into the session before the IM connect, which uses the token from the same
        // answer.
        UserSessionManager.updateUser(user);
        ImClient.connect(user.getRongCloudTk());
        return user;
    }

    /** Runs the main looper, its clock moving on as the wait goes, until the condition holds (up to 5 s). */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 5000);
    }

    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        // Counted, not timed: Robolectric's clock moves only as the main looper is run for a while.
        for (long waited = 0; ; waited += 20) {
            // idleFor runs every task due within the next 20 ms of looper time and moves the clock
            // forward by that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after a step, so even a condition that already holds
            // costs one 20 ms step.
            if (condition.getAsBoolean()) return true;
            // For a 5000 ms wait, waited runs 0, 20, ..., 5000: 251 steps and 5020 ms of looper
            // time before false, with 250 real sleeps between them.
            if (waited >= timeoutMs) return false;
            try {
                // The real sleep gives the server and the app's background threads time to answer,
                // because the looper clock does not drive their work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so callers can still see it, and reports the wait
                // as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The "result" of a stub/* call with form fields name, value, ...; fails unless the code is 200. */
    public JsonElement stub(String path, String... fields) {
        // Sends the fields as form pairs without an auth key.
        JsonObject body = post(null, path, fields);
        // Expects a JSON body carrying message.code; any code other than 200 throws with the whole
        // answer in the exception message.
        int code = body.getAsJsonObject("message").get("code").getAsInt();
        if (code != 200) throw new IllegalStateException(path + " answered " + body);
        return body.get("result");
    }

    /** A peer places a call to a user through the server; the new call's chatId. */
    public String peerCall(String from, String to) {
        return stub("stub/peer/call", "from", from, "to", to).getAsJsonObject().get("chatId").getAsString();
    }

    /** POSTs form fields to a server path, with an authKey header when one is given; the whole JSON answer. */
    public JsonObject post(String authKey, String path, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            // Reads the fields as name, value pairs; a last name without a value is dropped, so
            // ("id", "1", "x") sends only id=1.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                if (form.length() > 0) form.append('&');
                // URLEncoder writes a space as '+' and braces as %7B and %7D, so a JSON value such
                // as {"a":1} arrives intact after form decoding.
                form.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            // baseUrl and the path are joined directly, so paths are passed without a leading
            // slash.
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (authKey != null) c.setRequestProperty("authKey", authKey);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Answers with status 400 or above are read from the error stream, so a refused
            // request still returns its JSON body instead of throwing.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                // An answer that is not a JSON object makes Gson throw.
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            // Network failures become unchecked, so helper calls inside lambdas need no try block.
            throw new IllegalStateException(e);
        }
    }
}
