/*
 * Renders the messages of a chat as a list with a different layout for each message kind and
 * direction. The constructor's type delegate turns each message into an int view type that picks
 * one of twelve registered layouts. convert then sends the content through MessageDispatchHelper
 * to an IMDispatcher callback that fills in that layout. After that it adds the send-failure mark
 * and the time label, and registers child views for clicks. Only PRIVATE conversations get
 * content, failure and time binding. Any other message falls back to type 0 and its plain layout.
 */
package com.dg.newmeet.im.conversation;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.greendao.RongUserBean;
import com.dg.newmeet.greendao.RongUserLoader;
import com.dg.newmeet.im.helper.ImageLoader;
import com.dg.newmeet.im.manager.MessageDispatchHelper;
import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.im.message.GiftMessage;
import com.dg.newmeet.im.message.IMDispatcher;
import com.dg.newmeet.im.message.ImCustomMessage;
import com.dg.newmeet.im.message.MatchMessage;
import com.dg.newmeet.im.message.MessageConst;
import com.dg.newmeet.utils.DateUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.List;

public class ChatMessageAdapter extends BaseQuickAdapter<Message, BaseViewHolder> {
    private Context context;

    public ChatMessageAdapter(List<Message> messages, Context context) {
        super(messages);
        this.context = context;

        setMultiTypeDelegate(new MultiTypeDelegate<Message>() {

            @Override
            protected int getItemType(Message message) {
                // The view type depends on both direction and content class. Text, gift and most
                // video messages get separate send and receive layouts.
                boolean isSend = (message.getMessageDirection() == Message.MessageDirection.SEND);
                MessageContent content = message.getContent();
                // Type 0 stays the result for non-private conversations and for any content that
                // none of the checks below recognise.
                int type = 0; // unSupportedMessage
                // The checks below are separate ifs, not else-ifs, so a later match overrides an
                // earlier one. They rely on each content object matching only one class.
                if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    if (content instanceof TextMessage) {
                        type = isSend ? 1 : 2;
                    }
                    // custom message
                    if (content instanceof ImCustomMessage) {
                        BaseCustomMessage baseCustomMessage = (ImCustomMessage) content;
                        if (MessageConst.DOMAIN_GIFT.equals(baseCustomMessage.getDomain())) {
                            type = isSend ? 3 : 4;
                        } else if (MessageConst.DOMAIN_MATCH.equals(baseCustomMessage.getDomain())) {
                            type = 5;
                        } else if (MessageConst.DOMAIN_VIDEO.equals(baseCustomMessage.getDomain())) {
                            // Video status messages go to 6 when sent and 7 when received. A
                            // received cancel is then changed to 11, the missed-call layout. For
                            // example, an incoming DOMAIN_VIDEO message with
                            // SUBTYPE_CALLING_CANCEL goes to 7 and then to 11.
                            type = isSend ? 6 : 7;
                            if (!isSend && MessageConst.SUBTYPE_CALLING_CANCEL.equals(baseCustomMessage.getSubType())) {
                                type = 11;
                            }
                        } else if (MessageConst.DOMAIN_SEDUCE.equals(baseCustomMessage.getDomain())) {
                            // A seduce message with any sub-type other than video or call keeps
                            // type 0.
                            if (MessageConst.SUBTYPE_SEDUCE_VIDEO.equals(baseCustomMessage.getSubType())) {
                                type = 10;
                            } else if (MessageConst.SUBTYPE_SEDUCE_CALL.equals(baseCustomMessage.getSubType())) {
                                type = 11;
                            }
                        }
                    }
                    // common image message
                    if (content instanceof ImageMessage) {
                        // Image and voice messages get one type each whatever their direction, so
                        // sent ones also use the receive layouts.
                        type = 8;
                    }
                    // common audio message
                    if (content instanceof VoiceMessage) {
                        type = 9;
                    }
                }

                return type;
            }
        });

        MultiTypeDelegate<Message> delegate = getMultiTypeDelegate();
        // Each type value the delegate can return is registered here. A new type added above needs
        // a matching registerItemType call, or no layout exists for it.
        delegate.registerItemType(0, R.layout.item_other_view);
        delegate.registerItemType(1, R.layout.item_text_send);
        delegate.registerItemType(2, R.layout.item_text_receive);
        delegate.registerItemType(3, R.layout.item_gift_send);
        delegate.registerItemType(4, R.layout.item_gift_receive);
        delegate.registerItemType(5, R.layout.item_match_view);
        delegate.registerItemType(7, R.layout.item_video_status_receive);
        delegate.registerItemType(6, R.layout.item_video_status_send);
        delegate.registerItemType(8, R.layout.item_image_receive);
        delegate.registerItemType(9, R.layout.item_audio_receive);
        delegate.registerItemType(10, R.layout.item_video_receive);
        delegate.registerItemType(11, R.layout.item_video_missed);
    }

    @Override
    protected void convert(final BaseViewHolder helper, Message message) {
        boolean isSend = message.getMessageDirection() == Message.MessageDirection.SEND;
        // Captured here so the callbacks below can load the sender's avatar without the message
        // itself.
        final String senderId = message.getSenderUserId();

        // dispatch message contents
        if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
            // Only the callback that matches the content kind runs. Each one fills the views that
            // the layout chosen by getItemType contains.
            MessageDispatchHelper.dispatchContent(message.getContent(), new IMDispatcher() {
                @Override
                public void giftIm(GiftMessage gift) {
                    loadHeader(helper, senderId, isSend);
                    ImageLoader.loadGiftImage(MeetApp.getAppContext(), gift.getIcon(), helper.getView(R.id.chat_item_gift));
                    helper.setText(R.id.chat_item_content_text, gift.getName());
                }

                @Override
                public void imageMsg(String url) {
                    loadHeader(helper, senderId, isSend);
                    ImageLoader.loadImage(MeetApp.getAppContext(), url, helper.getView(R.id.chat_item_content_image));
                }

                // Match notices show the other user's nickname in a formatted string and load no
                // avatar, since the match layout is not tied to one sender.
                @Override
                public void matchBaoBao(MatchMessage message) {
                    helper.setText(R.id.chat_item_content_text, String.format(context.getString(R.string.meet_match_user_str), message.getNickname()));
                }

                @Override
                public void matchUser(MatchMessage message) {
                    helper.setText(R.id.chat_item_content_text, String.format(context.getString(R.string.meet_match_user_str), message.getNickname()));
                }

                @Override
                public void seduceCall() {
                    loadHeader(helper, senderId, isSend);
                    helper.setText(R.id.chat_item_content_text, R.string.chat_missed_video_call);
                }

                @Override
                public void seduceVideo(String url) {
                    ImageLoader.loadThumbnail(MeetApp.getAppContext(), url, helper.getView(R.id.chat_item_content_video));
                    loadHeader(helper, senderId, isSend);
                }

                @Override
                public void textMsg(String text) {
                    loadHeader(helper, senderId, isSend);
                    helper.setText(R.id.chat_item_content_text, text);
                }

                @Override
                public void videoBusy(String name) {
                    loadHeader(helper, senderId, isSend);
                    helper.setText(R.id.chat_item_content_text, context.getString(R.string.meet_conversation_busy));
                }

                @Override
                public void videoCancel(String name) {
                    loadHeader(helper, senderId, isSend);
                    // Outgoing cancelled calls show a call-status text, and incoming ones show
                    // missed call, matching the type 11 layout used for them.
                    if (isSend) {
                        helper.setText(R.id.chat_item_content_text, context.getString(R.string.meet_notify_video_status_str));
                    } else {
                        helper.setText(R.id.chat_item_content_text, context.getString(R.string.chat_missed_video_call));
                    }
                }

                @Override
                public void videoEnd(String duration) {
                    loadHeader(helper, senderId, isSend);
                    helper.setText(R.id.chat_item_content_text, duration);
                }

                @Override
                public void videoReject(String name) {
                    loadHeader(helper, senderId, isSend);
                    helper.setText(R.id.chat_item_content_text, context.getString(R.string.meet_conversation_reject));
                }

                @Override
                public void videoTimeout(String name) {
                    loadHeader(helper, senderId, isSend);
                    helper.setText(R.id.chat_item_content_text, context.getString(R.string.meet_conversation_timeout));
                }

                @Override
                public void voiceMsg(String durationLabel) {
                    loadHeader(helper, senderId, isSend);
                    helper.setText(R.id.chat_item_content_audio, durationLabel);
                }
            });
        }

        // bind fail status and time label
        bindPrivateMessage(helper, message);

        // Registers click targets last, after the views have been bound.
        resetViews(helper, message);
    }

    /**
     * Failure and time binding apply only to private chats, like the content dispatch above.
     */
    private void bindPrivateMessage(BaseViewHolder helper, Message message) {
        if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
            bindFailIndicator(helper, message);
            bindTimeLabel(helper, message);
        }
    }

    private void bindFailIndicator(BaseViewHolder helper, Message item) {
        // show fail state
        View failBtn = null;
        // Not every layout has a fail button. The catch and the null check let those layouts skip
        // this step.
        try {
            failBtn = helper.getView(R.id.chat_item_fail);
        } catch (Exception e) { }
        if (failBtn != null) {
            // The mark is shown only for FAILED sends and hidden otherwise, so a recycled view
            // does not keep an old mark.
            failBtn.setVisibility(item.getSentStatus() == Message.SentStatus.FAILED ? View.VISIBLE : View.GONE);
        }
    }

    // bind time label
    private void bindTimeLabel(BaseViewHolder helper, Message item) {
        boolean isSend = item.getMessageDirection() == Message.MessageDirection.SEND;
        long previousTime = 0;
        // indexOf searches the adapter data, so the message must be in getData(). The first
        // message has no previous one, so previousTime stays 0 and its label is always shown.
        int index = getData().indexOf(item);
        long timestamp = item.getSentTime();
        if (index > 0) {
            Message previousItem = getItem(index - 1);
            isSend = previousItem.getMessageDirection() == Message.MessageDirection.SEND;
            previousTime = previousItem.getSentTime();
        }

        TextView timeButton = null;
        try {
            timeButton = helper.getView(R.id.item_tv_time);
        } catch (Exception e) { }
        if (timeButton != null) {
            // A label is shown only when more than one minute (60000 ms) has passed since the
            // previous message. For example, a gap of 45 s hides it and a gap of 90 s shows it.
            if ((timestamp - previousTime) > 1000 * 60) {
                String timeText = DateUtils.formatDate(timestamp,
                        DateUtils.getDatePattern(timestamp, System.currentTimeMillis()));
                timeButton.setText(timeText);
                timeButton.setVisibility(View.VISIBLE);
            } else {
                timeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the sender's profile and loads its icon into the header view. The direction flag is
     * passed on to ImageLoader.
     */
    private void loadHeader(final BaseViewHolder helper, String senderId, final boolean isSend) {
        ImageView headerImage = helper.getView(R.id.chat_item_header);
        RongUserLoader.loadRongUser(senderId, true, new RongUserLoader.LoadCallback() {
            @Override
            public void onLoaded(RongUserBean rongUserBean) {
                ImageLoader.loadImage(MeetApp.getAppContext(), rongUserBean.getUserIcon(),
                        headerImage, isSend);
            }

            @Override
            public void onError() { }
        });
    }

    /**
     * Registers child ids with the quick adapter so its item-child click listener receives them.
     * Ids missing from the layout are registered too.
     */
    private void resetViews(BaseViewHolder helper, Message message) {
        helper.addOnClickListener(R.id.chat_item_fail);
        helper.addOnClickListener(R.id.chat_item_audio_layout_content);
        helper.addOnClickListener(R.id.chat_item_content_video);
        helper.addOnClickListener(R.id.chat_item_content_image);

        boolean isSend = (message.getMessageDirection() == Message.MessageDirection.SEND);
        // Only received messages make the avatar clickable. Tapping your own avatar does nothing.
        if (!isSend) {
            helper.addOnClickListener(R.id.chat_item_header);
        }

        // Only cancelled calls make the text and the action button clickable.
        if (MessageDispatchHelper.isCancelledCall(message.getContent())) {
            helper.addOnClickListener(R.id.chat_item_content_text);
            helper.addOnClickListener(R.id.btn_action);
        }
    }
}
