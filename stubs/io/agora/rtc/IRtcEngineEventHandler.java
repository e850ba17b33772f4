// Stand-in for Agora RTC (io.agora.rtc, not served by any registry): the engine's event callbacks, all
// delivered on the main thread by the RtcEngine stand-in.
package io.agora.rtc;

/**
 * Agora's engine calls these methods on its own worker thread, not on the main thread as this stub
 * does.
 */
public abstract class IRtcEngineEventHandler {

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }
}
