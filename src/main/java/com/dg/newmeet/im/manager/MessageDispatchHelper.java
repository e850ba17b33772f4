/*
 * Maps an IM message payload to a callback on an IMDispatcher, and answers two yes/no questions
 * about messages. dispatchContent checks the concrete content type first, then for custom messages
 * the domain and subtype strings, parsing the JSON body into the matching message class where a
 * callback needs it. matchesExtraCode compares the code a message carries against the fixed code
 * for its type, and isCancelledCall picks out the custom messages that mark a cancelled call. All
 * methods are static and keep no state.
 */
package com.dg.newmeet.im.manager;

import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.im.message.GiftMessage;
import com.dg.newmeet.im.message.IMDispatcher;
import com.dg.newmeet.im.message.IMVideoMessage;
import com.dg.newmeet.im.message.IMVideoStatusMessage;
import com.dg.newmeet.im.message.ImCustomMessage;
import com.dg.newmeet.im.message.MatchMessage;
import com.dg.newmeet.im.message.MessageConst;
import com.dg.newmeet.utils.DateUtils;
import com.dg.newmeet.utils.GsonUtils;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class MessageDispatchHelper {

    public static void dispatchContent(MessageContent content, IMDispatcher dispatcher) {
        if (content instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) content;
            dispatcher.textMsg(textMessage.getContent());
        } else if (content instanceof ImageMessage) {
            ImageMessage imgMessage = (ImageMessage) content;
            // An image without a media URL produces no callback.
            if (imgMessage.getMediaUrl() != null) {
                dispatcher.imageMsg(imgMessage.getMediaUrl().toString());
            }
        } else if (content instanceof VoiceMessage) {
            VoiceMessage audioMessage = (VoiceMessage) content;
            int duration = audioMessage.getDuration();
            // Builds a label such as 4'' followed by four groups of three spaces; the padding
            // stops at ten groups, so 15 seconds gives 15'' plus thirty spaces. The capacity of 10
            // is only a starting size.
            StringBuffer sb = new StringBuffer(10);
            for (int index = 0; index < duration && index < 10; index++) {
                sb.append("   ");
            }
            sb.insert(0, duration + "''");
            dispatcher.voiceMsg(sb.toString());
        } else if (content instanceof ImCustomMessage) {
            // The ImCustomMessage is held through its BaseCustomMessage parent type, which
            // supplies the domain, subtype and body.
            BaseCustomMessage customMessage = (ImCustomMessage) content;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            String body = customMessage.getBody();
            if (MessageConst.DOMAIN_GIFT.equals(domain)) {
                // Gift messages with any other subtype produce no callback.
                if (MessageConst.SUBTYPE_GIFT_IM.equals(subType)) {
                    GiftMessage giftMessage = GsonUtils.fromJson(body, GiftMessage.class);
                    dispatcher.giftIm(giftMessage);
                }
            } else if (MessageConst.DOMAIN_MATCH.equals(domain)) {
                // Parsed once before the subtype check and handed unchanged to whichever match
                // callback fires; other match subtypes discard it.
                MatchMessage matchMessage = GsonUtils.fromJson(body, MatchMessage.class);
                if (MessageConst.SUBTYPE_MATCH_USER.equals(subType)) {
                    dispatcher.matchUser(matchMessage);
                } else if (MessageConst.SUBTYPE_MATCH_BAOBAO.equals(subType)) {
                    dispatcher.matchBaoBao(matchMessage);
                }
            } else if (MessageConst.DOMAIN_VIDEO.equals(domain)) {
                if (MessageConst.SUBTYPE_VIDEO_TIMEOUT.equals(subType)) {
                    // Timeout, busy, reject and cancel carry no body data, so each of these
                    // callbacks receives an empty string.
                    dispatcher.videoTimeout("");
                } else if (MessageConst.SUBTYPE_VIDEO_BUSY.equals(subType)) {
                    dispatcher.videoBusy("");
                } else if (MessageConst.SUBTYPE_PEER_REJECT.equals(subType)) {
                    dispatcher.videoReject("");
                } else if (MessageConst.SUBTYPE_CALLING_CANCEL.equals(subType)) {
                    dispatcher.videoCancel("");
                } else if (MessageConst.SUBTYPE_VIDEO_END.equals(subType)) {
                    IMVideoStatusMessage videoStatus = GsonUtils.fromJson(body, IMVideoStatusMessage.class);
                    // Stays "0" when the body cannot be parsed; otherwise DateUtils formats the
                    // reported duration.
                    String duration = "0";
                    if (videoStatus != null) {
                        duration = DateUtils.formatCallDuration(videoStatus.getDuration());
                    }
                    dispatcher.videoEnd(duration);
                }
            }
            // A separate if rather than another else branch, so the SEDUCE domain is tested after
            // the gift, match and video chain has run.
            if (MessageConst.DOMAIN_SEDUCE.equals(domain)) {
                if (MessageConst.SUBTYPE_SEDUCE_VIDEO.equals(subType)) {
                    IMVideoMessage videoMessage = GsonUtils.fromJson(body, IMVideoMessage.class);
                    // If the body cannot be parsed, no image is passed on.
                    dispatcher.seduceVideo(videoMessage != null ? videoMessage.getImage() : null);
                } else if (MessageConst.SUBTYPE_SEDUCE_CALL.equals(subType)) {
                    dispatcher.seduceCall();
                }
            }
        }
    }

    /**
     * True when the code carried by the message matches the fixed code for its type. Text needs
     * extra "7003", image "7005", voice "7004", and a SEDUCE custom message needs subtype "7001".
     * For example, a TextMessage with extra "7003" returns true. expectedCode is never null at the
     * final comparison, because every unmatched branch has already returned.
     */
    public static boolean matchesExtraCode(Message message) {
        if (message == null) {
            return false;
        }
        MessageContent content = message.getContent();
        if (content == null) {
            return false;
        }
        String expectedCode = null;
        String code = null;
        if (content instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) content;
            expectedCode = MessageConst.SUBTYPE_SEDUCE_TEXT;
            code = textMessage.getExtra();
        } else if (content instanceof ImageMessage) {
            ImageMessage imgMessage = (ImageMessage) content;
            expectedCode = MessageConst.SUBTYPE_SEDUCE_IMG;
            code = imgMessage.getExtra();
        } else if (content instanceof VoiceMessage) {
            VoiceMessage audioMessage = (VoiceMessage) content;
            expectedCode = MessageConst.SUBTYPE_SEDUCE_VOICE;
            code = audioMessage.getExtra();
        } else if (content instanceof ImCustomMessage) {
            ImCustomMessage customMessage = (ImCustomMessage) content;
            String domain = customMessage.getDomain();
            expectedCode = MessageConst.SUBTYPE_SEDUCE_VIDEO;
            code = customMessage.getSubType();
            // The domain check comes after the assignments but before the comparison, so any
            // non-SEDUCE custom message returns false whatever its subtype.
            if (!MessageConst.DOMAIN_SEDUCE.equals(domain)) {
                return false;
            }
        } else {
            return false;
        }
        return expectedCode.equals(code);
    }

    /**
     * True for a VIDEO message with the calling-cancel subtype or a SEDUCE message with the
     * seduce-call subtype; any other content, including null, gives false.
     */
    public static boolean isCancelledCall(MessageContent content) {
        if (content instanceof ImCustomMessage) {
            BaseCustomMessage customMessage = (ImCustomMessage) content;
            String domain = customMessage.getDomain();
            String subType = customMessage.getSubType();
            if (MessageConst.DOMAIN_VIDEO.equals(domain)) {
                if (MessageConst.SUBTYPE_CALLING_CANCEL.equals(subType)) {
                    return true;
                }
            }
            if (MessageConst.DOMAIN_SEDUCE.equals(domain)) {
                return MessageConst.SUBTYPE_SEDUCE_CALL.equals(subType);
            }
        }
        return false;
    }
}
