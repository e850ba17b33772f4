/*
 * Callbacks that RtcEventForwarder relays from the Agora engine with unchanged arguments.
 */
package com.dg.newmeet.rtc.events;

public interface RtcEventListener {

    void onUserOffline(int uid, int reason);

    void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed);

    void onJoinChannelSuccess(String channel, final int uid, int elapsed);
}
