// Stand-in for Agora RTC (io.agora.rtc.RtcEngine, not served by any registry; a media device and renderer
// are not rebuilt): a plain engine with no camera, microphone or media; it keeps only whether the
// local audio is muted. Renderer views are plain SurfaceViews that stay blank. joinChannel reports
// onJoinChannelSuccess to the handler, then polls the app's server (setting meet.api.url) with
// GET rtc/poll?channel=C&uid=U every 300 ms for the peer's side of the call: each
// {"event":"join"|"firstFrame"|"offline","uid":n} becomes onUserJoined / onFirstRemoteVideoDecoded /
// onUserOffline on the main thread. leaveChannel stops that and tells the server with POST
// rtc/leave (channel, uid).
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtcEngine {

    private static final String TAG = "RtcEngine";
    private static final OkHttpClient http = new OkHttpClient();

    private final IRtcEngineEventHandler handler;
    private volatile String channel;
    private int uid;
    private boolean localAudioMuted;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * These video calls do nothing in this stub and always return 0, whereas Agora uses them to
     * configure and drive the camera, encoder and renderers.
     */
    public int enableVideo() {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    /**
     * The token and optionalInfo are ignored, so any token joins; Agora checks the token when the
     * project requires one.
     */
    public synchronized int joinChannel(String token, final String channelName, String optionalInfo, final int optionalUid) {
        channel = channelName;
        uid = optionalUid;
        onMain(() -> handler.onJoinChannelSuccess(channelName, optionalUid, 0));
        Thread poller = new Thread(() -> poll(channelName, optionalUid), "rtc-poll");
        poller.setDaemon(true);
        poller.start();
        return 0;
    }

    /**
     * No onLeaveChannel callback follows in this stub, unlike Agora's leaveChannel, which reports
     * onLeaveChannel to the handler.
     */
    public synchronized int leaveChannel() {
        String left = channel;
        channel = null;
        if (left != null) {
            FormBody form = new FormBody.Builder().add("channel", left).add("uid", String.valueOf(uid)).build();
            http.newCall(new Request.Builder().url(url("rtc/leave")).post(form).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "leave not told: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        }
        return 0;
    }

    private void poll(String channelName, int myUid) {
        HttpUrl url = url("rtc/poll").newBuilder().addQueryParameter("channel", channelName)
                .addQueryParameter("uid", String.valueOf(myUid)).build();
        while (channelName.equals(channel)) {
            try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
                JSONArray events = new JSONObject(response.body() == null ? "" : response.body().string()).optJSONArray("result");
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    final int peer = event.optInt("uid");
                    switch (event.optString("event")) {
                        case "join":
                            onMain(() -> handler.onUserJoined(peer, 0));
                            break;
                        case "firstFrame":
                            // The size is always reported as 720 by 1280 in this stub, whatever
                            // the peer sends, while Agora reports the decoded stream's real size.
                            onMain(() -> handler.onFirstRemoteVideoDecoded(peer, 720, 1280, 0));
                            break;
                        case "offline":
                            onMain(() -> handler.onUserOffline(peer, 0));
                            break;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "poll failed: " + e.getMessage());
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static HttpUrl url(String path) {
        return HttpUrl.get(System.getProperty("meet.api.url", "https://api.chatservice.example/"))
                .newBuilder().addPathSegments(path).build();
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
