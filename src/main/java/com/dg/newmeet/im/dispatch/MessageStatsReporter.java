/*
 * Turns an incoming IM message into analytics events and, for one kind of message, an incoming
 * call. reportSeduceEvent hands the content to MessageDispatchHelper.dispatchContent along with an
 * anonymous IMDispatcher, and whichever callback that helper invokes decides what happens. The
 * text, image and voice callbacks report only when the Rong message's extra equals the matching
 * SUBTYPE_SEDUCE constant. seduceVideo reports unconditionally, while seduceCall reports and then
 * opens the call screen, but only after extra checks. Every report uses the same event key with
 * the user id and a per-kind tag; the other callbacks do nothing.
 */
package com.dg.newmeet.im.dispatch;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.VideoChatController;
import com.dg.newmeet.im.manager.MessageDispatchHelper;
import com.dg.newmeet.im.message.GiftMessage;
import com.dg.newmeet.im.message.IMDispatcher;
import com.dg.newmeet.im.message.MatchMessage;
import com.dg.newmeet.im.message.MessageConst;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.videochat.CallMode;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.utils.ForegroundChecker;

import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.HashMap;
import java.util.Map;

public class MessageStatsReporter {

    /**
     * userId goes into every report and, in seduceCall, names the user to call. silent matters
     * only in seduceCall, where true suppresses both the report and the call.
     */
    public static void reportSeduceEvent(final String userId, final MessageContent content, boolean silent) {
        MessageDispatchHelper.dispatchContent(content, new IMDispatcher() {
            @Override
            public void voiceMsg(String durationLabel) {
                // The cast relies on voiceMsg being called only for VoiceMessage content; any
                // other content throws ClassCastException.
                if (MessageConst.SUBTYPE_SEDUCE_VOICE.equals(((VoiceMessage) content).getExtra())) {
                    Map<String, String> statsData = new HashMap<>();
                    statsData.put("k_us", userId);
                    statsData.put("k_sb", "v_sv");
                    StatReporter.reportEvent("k_se", statsData);
                }
            }

            @Override
            public void videoEnd(String duration) {

            }

            @Override
            public void matchUser(MatchMessage matchMessage) {

            }

            @Override
            public void videoTimeout(String targetId) {

            }

            @Override
            public void imageMsg(String url) {
                // Same cast assumption as voiceMsg, here for ImageMessage. Because the comparison
                // starts from the constant, a null extra simply fails the match instead of
                // throwing.
                String ext = ((ImageMessage) content).getExtra();
                if (MessageConst.SUBTYPE_SEDUCE_IMG.equals(ext)) {
                    Map<String, String> statsData = new HashMap<>();
                    statsData.put("k_us", userId);
                    statsData.put("k_sb", "v_si");
                    StatReporter.reportEvent("k_se", statsData);
                }
            }

            @Override
            public void matchBaoBao(MatchMessage matchMessage) {

            }

            @Override
            public void videoBusy(String targetId) {

            }

            @Override
            public void videoCancel(String targetId) {

            }

            @Override
            public void seduceCall() {
                if (silent) return;
                // The call goes ahead only if the session is in order time or the app is in the
                // foreground, and VideoChatController.isRushing is false. Failing either check
                // also drops the report.
                boolean alertCondition = UserSessionManager.isInOrderTime() || ForegroundChecker.isInForeground();
                if (!alertCondition) return;
                if (VideoChatController.isRushing()) return;
                Map<String, String> statsData = new HashMap<>();
                statsData.put("k_us", userId);
                statsData.put("k_sb", "v_sc");
                StatReporter.reportEvent("k_se", statsData);    //来电事件
                // The event is sent before the call screen is requested, so anything going wrong
                // inside fetchUserAndCall cannot undo the report.
                VideoChatActivity.fetchUserAndCall(userId, "v_sc", false, false, CallMode.BEINGCALL_SEDUCE);
            }

            @Override
            public void videoReject(String targetId) {

            }

            @Override
            public void textMsg(String text) {
                TextMessage textmsg = (TextMessage) content;
                String ext = textmsg.getExtra();
                if (MessageConst.SUBTYPE_SEDUCE_TEXT.equals(ext)) {
                    Map<String, String> statsData = new HashMap<>();
                    statsData.put("k_us", userId);
                    statsData.put("k_sb", "v_st");
                    StatReporter.reportEvent("k_se", statsData);
                }
            }

            @Override
            public void giftIm(GiftMessage giftMessage) {

            }

            @Override
            public void seduceVideo(String imageUrl) {
                // No extra check here: every seduceVideo callback is reported, unlike the text,
                // image and voice cases.
                Map<String, String> statsData = new HashMap<>();
                statsData.put("k_us", userId);
                statsData.put("k_sb", "v_svi");
                StatReporter.reportEvent("k_se", statsData);
            }
        });
    }
}
