package com.dg.newmeet.im.manager;

import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.im.message.GiftMessage;
import com.dg.newmeet.im.message.IMDispatcher;
import com.dg.newmeet.im.message.IMVideoMessage;
import com.dg.newmeet.im.message.IMVideoStatusMessage;
import com.dg.newmeet.im.message.ImCustomMessage;
import com.dg.newmeet.im.message.MatchMessage;
import com.dg.newmeet.utils.DateUtils;
import com.dg.newmeet.utils.GsonUtils;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class MessageDispatchHelper {

    /**
     * Calls at most one dispatcher method per message. Unknown content types, unknown subtypes and
     * images without a media URL produce no call.
     */
    public static void dispatchContent(MessageContent content, IMDispatcher dispatcher) {
        if (content instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) content;
            dispatcher.textMgs(textMessage.getContent());
        } else if (content instanceof ImageMessage) {
            ImageMessage imgMessage = (ImageMessage) content;
            if (imgMessage.getMediaUrl() != null) {
                dispatcher.imageMgs(imgMessage.getMediaUrl().toString());
            }
        } else if (content instanceof VoiceMessage) {
            VoiceMessage audioMessage = (VoiceMessage) content;
            int duration = audioMessage.getDuration();
            StringBuffer sb = new StringBuffer(10);
            // Voice label is the duration in seconds plus two single quotes, then three spaces per
            // second, capped at 10 seconds. For example, 4 gives "4''" plus 12 spaces, and 25
            // gives "25''" plus 30 spaces.
            for (int index = 0; index < duration && index < 10; index++) {
                sb.append("   ");
            }
            sb.insert(0, duration + "''");
            dispatcher.voiceMgs(sb.toString());
        } else if (content instanceof ImCustomMessage) {
            BaseCustomMessage customMessage = (ImCustomMessage) content;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            String body = customMessage.getBody();
            if ("GIFT".equals(domain)) {
                if ("1001".equals(subType)) {
                    GiftMessage giftMessage = GsonUtils.fromJson(body, GiftMessage.class);
                    dispatcher.giftIm(giftMessage);
                }
            } else if ("MATCH".equals(domain)) {
                // The MATCH body is parsed before the subtype is checked, so it is parsed even for
                // subtypes that get no callback.
                MatchMessage matchMessage = GsonUtils.fromJson(body, MatchMessage.class);
                if ("2002".equals(subType)) {
                    dispatcher.matchUser(matchMessage);
                } else if ("2001".equals(subType)) {
                    dispatcher.matchBaoBao(matchMessage);
                }
            } else if ("VIDEO_CHAT".equals(domain)) {
                if ("3001".equals(subType)) {
                    dispatcher.videoTimeout("");
                } else if ("3003".equals(subType)) {
                    dispatcher.videoBusy("");
                } else if ("3012".equals(subType)) {
                    dispatcher.videoReject("");
                } else if ("3013".equals(subType)) {
                    dispatcher.videoCancel("");
                } else if ("3014".equals(subType)) {
                    IMVideoStatusMessage videoStatus = GsonUtils.fromJson(body, IMVideoStatusMessage.class);
                    // If the body cannot be parsed, the duration shown is "0".
                    String duration = "0";
                    if (videoStatus != null) {
                        duration = DateUtils.formatCallDuration(videoStatus.getDuration());
                    }
                    dispatcher.videoEnd(duration);
                }
            }
            if ("SEDUCE".equals(domain)) {
                if ("7001".equals(subType)) {
                    IMVideoMessage videoMessage = GsonUtils.fromJson(body, IMVideoMessage.class);
                    // If the body cannot be parsed, no image is passed on.
                    dispatcher.seduceVideo(videoMessage != null ? videoMessage.getImage() : null);
                } else if ("7002".equals(subType)) {
                    dispatcher.seduceCall();
                }
            }
        }
    }

    /**
     * True when the code carried by the message matches the fixed code for its type. Text needs
     * extra "7003", image "7005", voice "7004", and a SEDUCE custom message needs subtype "7001".
     * For example, a TextMessage with extra "7003" returns true. domain is never null at the final
     * comparison, because every unmatched branch has already returned.
     */
    public static boolean matchesExtraCode(Message message) {
        if (message == null) {
            return false;
        }
        MessageContent content = message.getContent();
        if (content == null) {
            return false;
        }
        String domain = null;
        String subType = null;
        if (content instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) content;
            domain = "7003";
            subType = textMessage.getExtra();
        } else if (content instanceof ImageMessage) {
            ImageMessage imgMessage = (ImageMessage) content;
            domain = "7005";
            subType = imgMessage.getExtra();
        } else if (content instanceof VoiceMessage) {
            VoiceMessage audioMessage = (VoiceMessage) content;
            domain = "7004";
            subType = audioMessage.getExtra();
        } else if (content instanceof ImCustomMessage) {
            ImCustomMessage customMessage = (ImCustomMessage) content;
            String domainTemp = customMessage.getDomain();
            domain = "7001";
            subType = customMessage.getSubType();
            if (!"SEDUCE".equals(domainTemp)) {
                return false;
            }
        } else {
            return false;
        }
        return domain.equals(subType);
    }

    /**
     * A cancelled call is VIDEO_CHAT subtype 3013 or SEDUCE subtype 7002. All other content
     * returns false.
     */
    public static boolean isCancelledCall(MessageContent content) {
        if (content instanceof ImCustomMessage) {
            BaseCustomMessage customMessage = (ImCustomMessage) content;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            if ("VIDEO_CHAT".equals(domain)) {
                if ("3013".equals(subType)) {
                    return true;
                }
            }
            if ("SEDUCE".equals(domain)) {
                return "7002".equals(subType);
            }
        }
        return false;
    }
}
