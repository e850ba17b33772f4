/*
 * Passes three Agora engine callbacks on to an RtcEventListener held by a weak reference, so the
 * engine handler does not keep the listener alive. Each override calls the base class first and
 * then forwards the same arguments. Once the listener has been collected, events are silently
 * dropped.
 */
package com.dg.newmeet.rtc.events;

import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.ref.WeakReference;

public class RtcEventForwarder extends IRtcEngineEventHandler {

    private WeakReference<RtcEventListener> listenerRef;

    public RtcEventForwarder(RtcEventListener listener) {
        this.listenerRef = new WeakReference<RtcEventListener>(listener);
    }

    private RtcEventListener getListener() {
        // Returns null when the reference is absent or cleared, and each callback checks for that.
        return listenerRef != null ? listenerRef.get() : null;
    }

    @Override
    public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        // The base handler runs first, then the listener gets the unchanged uid, size and elapsed
        // values.
        super.onFirstRemoteVideoDecoded(uid, width, height, elapsed);

        RtcEventListener listener = getListener();
        if (listener != null) {
            listener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
        super.onJoinChannelSuccess(channel, uid, elapsed);

        RtcEventListener listener = getListener();
        if (listener != null) {
            // Channel name, uid and elapsed are passed through as received.
            listener.onJoinChannelSuccess(channel, uid, elapsed);
        }

    }

    @Override
    public void onUserOffline(int uid, int reason) {
        super.onUserOffline(uid, reason);

        RtcEventListener listener = getListener();
        if (listener != null) {
            // uid and reason are forwarded without change.
            listener.onUserOffline(uid, reason);
        }

    }
}
