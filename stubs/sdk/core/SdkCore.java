// Stand-in for the proprietary "sdk.core" analytics/remote-config SDK (not served by any registry).
// observe(id, listener) fetches the config JSON kept under that id from the app's server
// (GET sdk/config?id=ID at the base URL of the setting meet.api.url) and hands it to the listener on
// the main thread; reported events are kept in memory and logged.
package sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SdkCore {

    public interface ChangeListener {
        void onChanged(String id, String json);
    }

    private static final String TAG = "SdkCore";
    private static final OkHttpClient client = new OkHttpClient();
    private static final List<String> events = new ArrayList<>();
    private static String customerId;

    public static synchronized String getCustomerId(Context context) {
        if (customerId == null) {
            customerId = UUID.randomUUID().toString();
        }
        return customerId;
    }

    public static void observe(final String id, final ChangeListener listener) {
        HttpUrl url = HttpUrl.get(System.getProperty("meet.api.url", "https://api.chatservice.example/"))
                .newBuilder().addPathSegments("sdk/config").addQueryParameter("id", id).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "config " + id + " not loaded: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                String json;
                try {
                    Object result = new JSONObject(body).opt("result");
                    json = result == null || result == JSONObject.NULL ? null : result.toString();
                } catch (Exception e) {
                    Log.w(TAG, "config " + id + " unreadable: " + e.getMessage());
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> listener.onChanged(id, json));
            }
        });
    }

    public static void reportAlive(Context context) {
        record("alive", "");
    }

    public static void reportStart(Context context) {
        record("start", "");
    }

    public static void reportEvent(Context context, String key, JSONObject json) {
        record(key, String.valueOf(json));
    }

    public static void reportEvent(Context context, String key, String json) {
        record(key, json);
    }

    /** Events reported so far, each as "key json", oldest first. */
    public static synchronized List<String> getReportedEvents() {
        return new ArrayList<>(events);
    }

    private static synchronized void record(String key, String json) {
        events.add(key + " " + json);
        Log.d(TAG, "event " + key + " " + json);
    }
}
