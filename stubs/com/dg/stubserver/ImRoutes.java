// Part of the stand-in for the app's backend (see StubServer): the transport behind the IM and RTC
// stand-ins (stubs/io/rong, stubs/io/agora), as /work/tools/PROTOCOL.md describes it.
//   im/connect token -> {userId}: the token's user (1001 for an unknown token)
//   im/send  token, targetId, objectName, content -> {sentTime, uid}; queued in the target's inbox
//   im/pull  token -> [{uid, senderUserId, targetId, objectName, content, sentTime}], then cleared;
//            targetId is the conversation as the receiver sees it (the sender's id); a poll also
//            counts as presence (online)
//   rtc/poll channel, uid -> [{event: join|firstFrame|offline, uid}], then cleared
//   rtc/leave channel, uid -> the other side of that call gets an "offline" event
package com.dg.stubserver;

import com.dg.stubserver.StubServer.ApiError;
import com.dg.stubserver.StubServer.Req;
import com.dg.stubserver.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dg.stubserver.Store.map;

final class ImRoutes {
    private final Store st;

    ImRoutes(StubServer s, Store st) {
        this.st = st;
        s.on("im/connect", r -> map("userId", String.valueOf(imUser(r).id)));
        s.on("im/send", r -> {
            User me = imUser(r), to = r.user("targetId");
            Map<String, Object> m = st.deliver(to.id, me.id, r.need("objectName"), r.str("content"));
            return map("sentTime", m.get("sentTime"), "uid", m.get("uid"));
        });
        s.on("im/pull", r -> {
            User me = imUser(r);
            me.lastSeen = System.currentTimeMillis();
            me.status = "online";
            List<Map<String, Object>> out = new ArrayList<>(me.inbox);
            me.inbox.clear();
            return out;
        });
        s.on("rtc/poll", r -> {
            List<Map<String, Object>> events = st.rtc.remove(r.need("channel") + "|" + r.num("uid"));
            return events == null ? new ArrayList<>() : events;
        });
        s.on("rtc/leave", r -> {
            Store.Chat c = st.chats.get(r.need("channel"));
            int uid = (int) r.num("uid");
            if (c != null && (c.caller == uid || c.callee == uid)) st.rtcEvent(c.id, uid == c.caller ? c.callee : c.caller, "offline", uid);
            return null;
        });
    }

    private User imUser(Req r) throws ApiError {
        Integer id = st.imTokens.get(r.need("token"));
        if (id == null) throw new ApiError(1001, "unknown IM token");
        return st.users.get(id);
    }
}
