/*
 * Sends video-chat analytics events to two sinks, StatReporter under the "m_videochat" module and
 * AppsFlyerTracker, usually with matching payloads built from the same values. Each method reads
 * the current state of the VideoChatViewModel it was given, plus the global user session, at the
 * moment it is called, so the same method can report different data at different points in a call.
 * The class holds no state of its own besides that session reference. Several payloads depend on
 * whether the local user is a baby user, and that changes which id is sent as baby_id and which
 * keys are added.
 */
package com.dg.newmeet.ui.videochat;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.utils.KeyguardUtils;
import com.dg.newmeet.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VideoChatReporter {

    /**
     * Every report method dereferences this without a null check, so it must be non-null; values
     * are read live, not snapshotted.
     */
    VideoChatViewModel session;

    VideoChatReporter(VideoChatViewModel session) {
        this.session = session;
    }

    /**
     * Falls back to -1 when the view model has no peer user, so payloads always carry a numeric
     * peer id. getPeerUser is called twice, so the result assumes the peer does not change between
     * the check and the read.
     */
    private Long getPeerId() {
        return (session.getPeerUser() == null) ? -1L : session.getPeerUser().userId;
    }

    /**
     * A positive call start time means talk actually began; zero or negative means it never
     * connected. reportVideoFailed and reportDuration both decide whether to report from this.
     */
    private boolean hasTalkTime() {
        return session.getCallStartTime() > 0;
    }

    void reportAction(String action) {

        // Computed once as "true" or "false" so the JSON payload and the tracker map carry the
        // same value.
        String isScreenLocked = String.valueOf(KeyguardUtils.isKeyguardLocked());

        JSONObject object = null;
        // new JSONObject cannot fail, so object is non-null when reported below; if a put throws,
        // the keys added before it are still sent.
        try {
            object = new JSONObject();
            object.put("action", action);
            object.put("peerid", getPeerId());
            object.put("isAppFore", session.isForeground());
            object.put("is_screen_locked", isScreenLocked);
            object.put("chatid", session.getChatId());
            object.put("is_exchange", String.valueOf(session.isInCall()));
            // True only for CALLING_GUIDE, which is a different mode from the BEINGCALL_SEDUCE
            // value that isSeduceCall checks.
            object.put("k_isseducecall", session.callType == CallMode.CALLING_GUIDE);
            // org.json removes a key when its value is null, so k_vct_type is missing from the
            // JSON when callType is null, while the HashMap below keeps a null entry.
            object.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
        } catch (JSONException e) {
            Logger.debug("VideoChatReporter", e.getMessage());
        }

        StatReporter.reportJson(MeetApp.getContext(), "m_videochat", object);

        Map<String, Object> map = new HashMap<>();
        map.put("isAppFore", session.isForeground());
        map.put("is_screen_locked", isScreenLocked);
        // key_from goes only to AppsFlyer here; the JSON payload for this action does not include
        // it.
        map.put("key_from", session.getFrom());
        map.put("peerid", getPeerId());
        map.put("chatid", session.getChatId());
        map.put("is_exchange", String.valueOf(session.isInCall()));
        map.put("k_isseducecall", session.callType == CallMode.CALLING_GUIDE);
        map.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
        AppsFlyerTracker.report(action, map);
    }

    public void reportAcceptClick() {
        // Non-baby users report nothing for this click.
        if (UserSessionManager.isBabyUser()) {
            Map<String, Object> map = new HashMap<>();
            map.put("baby_id", UserSessionManager.getUserId());
            AppsFlyerTracker.report("baby_video_chat_accept_click", map);
        }
    }

    void reportCallingSuccess(boolean isOffline) {
        String SERVICE_CALLING = "calling_success";

        // A baby user reports their own id; anyone else reports the peer id as a string, e.g. peer
        // 1234 gives "1234" and no peer gives "-1".
        String babyId = UserSessionManager.isBabyUser() ? UserSessionManager.getUserId() : String.valueOf(getPeerId());

        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("evt", SERVICE_CALLING);
            object.put("peerid", getPeerId());
            object.put("chatid", session.getChatId());
            object.put("baby_id", babyId);
            object.put("is_baby_calling", UserSessionManager.isBabyUser());
            // status is added only for non-baby users, e.g. isOffline true gives "offline".
            if (!UserSessionManager.isBabyUser()) {
                object.put("status", isOffline ? "offline" : "online");
            }
            object.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
            object.put("key_from", session.getFrom());
        } catch (JSONException e) {
            Logger.debug("VideoChatReporter", e.getMessage());
        }
        StatReporter.reportJson(MeetApp.getContext(), "m_videochat", object);

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("evt", SERVICE_CALLING);
        paramsMap.put("peerid", getPeerId());
        paramsMap.put("chatid", session.getChatId());
        paramsMap.put("baby_id", babyId);
        paramsMap.put("is_baby_calling", UserSessionManager.isBabyUser());
        paramsMap.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);

        if (!UserSessionManager.isBabyUser()) {
            paramsMap.put("status", isOffline ? "offline" : "online");
        }
        AppsFlyerTracker.report(SERVICE_CALLING, paramsMap);
    }

    boolean isSeduceCall() {
        return session.callType == CallMode.BEINGCALL_SEDUCE;
    }

    void reportBabyEvent(String event) {
        // Baby users never send this event; for others the peer is treated as the baby and only
        // StatReporter receives it.
        if (UserSessionManager.isBabyUser()) {
            return;
        }

        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("evt", event);
            object.put("baby_id", String.valueOf(getPeerId()));
        } catch (JSONException e) {
            Logger.debug("VideoChatReporter", e.getMessage());
        }
        StatReporter.reportJson(MeetApp.getContext(), "m_videochat", object);
    }

    void reportCallExchange() {
        String ACT_CALL_EXCHANGE = "act_call_exchange";
        Map<String, Object> map = new HashMap<>();
        map.put("chatid", session.getChatId());
        map.put("key_from", session.getFrom());
        map.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
        StatReporter.reportEvent("m_videochat", ACT_CALL_EXCHANGE, map);

        // AppsFlyer gets its own copy of the map, so the two sinks never share one map instance.
        AppsFlyerTracker.report(ACT_CALL_EXCHANGE, new HashMap<>(map));
    }

    void reportVideoFailed(String reason) {
        // Reports only when the remote side was ready but talk never started; a failure after talk
        // began is dropped.
        if (!session.isRemoteReady() || hasTalkTime()) return;

        String VIDEO_FAILED = "video_failed";
        Map<String, Object> map = new HashMap<>();
        String babyId = UserSessionManager.isBabyUser() ? UserSessionManager.getUserId() : String.valueOf(getPeerId());
        // True only when the local user both started the call and is a baby user.
        boolean isBabyCalling = session.isInitiator() && UserSessionManager.isBabyUser();

        map.put("baby_id", babyId);
        map.put("is_baby_calling", String.valueOf(isBabyCalling));
        map.put("k_reason", reason);
        map.put("key_from", session.getFrom());
        map.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
        StatReporter.reportEvent("m_videochat", VIDEO_FAILED, map);

        AppsFlyerTracker.report(VIDEO_FAILED, new HashMap<>(map));
    }

    void reportCallLimit() {
        // The peer is read once here, with the same -1 fallback that getPeerId uses.
        VideoUserInfo videoinfo = session.getPeerUser();

        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("key_from", session.getFrom());
            object.put("action", "act_call_limit");
            object.put("peerid", videoinfo != null ? videoinfo.userId : -1L);
            object.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
        } catch (JSONException e) {
            Logger.debug("VideoChatReporter", e.getMessage());
        }
        StatReporter.reportJson(MeetApp.getContext(), "m_videochat", object);

        Map<String, Object> map = new HashMap<>();
        map.put("key_from", session.getFrom());
        map.put("peerid", videoinfo != null ? videoinfo.userId : -1L);
        map.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
        AppsFlyerTracker.report("act_call_limit", map);
    }

    void reportRecvCallShow() {

        String isScreenLocked = String.valueOf(KeyguardUtils.isKeyguardLocked());

        String msg = "recv_callmsg_show";

        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("action", msg);
            object.put("peerid", getPeerId());
            object.put("chatid", session.getChatId());
            object.put("isAppFore", session.isForeground());
            object.put("is_screen_locked", isScreenLocked);
            object.put("k_isseducecall", session.callType == CallMode.CALLING_GUIDE);
            object.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
            // is_fakecall checks BEINGCALL_SEDUCE, while k_isseducecall above checks
            // CALLING_GUIDE, so both flags can be sent with different values.
            object.put("is_fakecall", isSeduceCall());
        } catch (JSONException e) {
            Logger.debug("VideoChatReporter", e.getMessage());
        }
        StatReporter.reportJson(MeetApp.getContext(), "m_videochat", object);

        Map<String, Object> map = new HashMap<>();
        map.put("peerid", getPeerId());
        map.put("chatid", session.getChatId());
        map.put("isAppFore", session.isForeground());
        map.put("is_screen_locked", isScreenLocked);
        map.put("k_isseducecall", session.callType == CallMode.CALLING_GUIDE);
        map.put("is_fakecall", isSeduceCall());
        map.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);
        AppsFlyerTracker.report(msg, map);
    }

    void reportVideoSuccess() {
        Map<String, Object> map = new HashMap<>();
        map.put("key_from", session.getFrom());

        map.put("baby_id", UserSessionManager.isBabyUser() ? UserSessionManager.getUserId() : String.valueOf(getPeerId()));
        map.put("is_baby_calling", String.valueOf(session.isInitiator() && UserSessionManager.isBabyUser()));

        // Unlike the other methods, this one sends peerid as a string here, e.g. "-1" when there
        // is no peer.
        map.put("peerid", String.valueOf(getPeerId()));
        map.put("chatid", session.getChatId());
        map.put("is_exchange", String.valueOf(session.isInCall()));
        map.put("k_vct_type", session.callType != null ? session.callType.getLabel() : null);

        // The StatReporter event name is p_videoing, while the AppsFlyer event for the same moment
        // is video_chat_success.
        StatReporter.reportEvent("m_videochat", "p_videoing", map);

        AppsFlyerTracker.report("video_chat_success", new HashMap<>(map));
        // An extra event is sent when the call came from the "baby_rush" source; the comparison is
        // null-safe because the literal is on the left.
        if ("baby_rush".equals(session.getFrom())) {
            AppsFlyerTracker.report("baby_grab_video_chat_success", new HashMap<>(map));
        }

        // An accept-success event goes out only for a baby user who answered, rather than started,
        // a call that is not an exchange call.
        if (UserSessionManager.isBabyUser() && !session.isInitiator() && !session.isExchangeCall()) {
            AppsFlyerTracker.report("baby_video_chat_accept_success", new HashMap<>(map));
        }
    }

    void reportDuration() {
        // Calls that never connected send no duration; the payload holds only the elapsed seconds
        // and goes only to StatReporter.
        if (!hasTalkTime()) return;
        JSONObject object = new JSONObject();
        try {
            object.put("duration_second", session.getElapsedCallTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StatReporter.reportJson(MeetApp.getContext(), "m_videochat", object);
    }
}
