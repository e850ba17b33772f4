/*
 * Drives the conversation list, which mixes normal conversation rows with a boost guide row. A
 * BoostGuideItem gives view type 1. That row holds a horizontal strip run by the holder's
 * BoostHeadAdapter and fed with headUsers. Every other item gives type 0 and binds status, avatar,
 * last-message preview, time, unread badge and pinned state. Normal rows store their adapter
 * position as the view tag. onClick and onLongClick read it back to pass the matching
 * ConversationItem to the registered listener.
 */
package com.dg.newmeet.im.conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.greendao.RongUserBean;
import com.dg.newmeet.greendao.RongUserLoader;
import com.dg.newmeet.im.helper.ImageLoader;
import com.dg.newmeet.im.manager.MessageDispatchHelper;
import com.dg.newmeet.im.message.GiftMessage;
import com.dg.newmeet.im.message.IMDispatcher;
import com.dg.newmeet.im.message.MatchMessage;
import com.dg.newmeet.network.response.UserBrief;
import com.dg.newmeet.utils.DateUtils;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Gets taps and long presses on normal rows. Taps come from both the row and the header area;
     * long presses come only from the row.
     */
    public interface OnConversationClickListener {
        void onItemClick(View view, ConversationItem item);

        void onItemLongClick(View view, ConversationItem item);
    }

    private List<ConversationItem> conversations;
    private OnConversationClickListener listener;
    private Context context;
    /**
     * Users shown in the boost row's head strip. The same list object is handed to the inner
     * adapter.
     */
    private List<UserBrief> headUsers;

    public ConversationListAdapter(List<ConversationItem> items, Context context) {
        if (items == null && items.size() <= 0) return;
        conversations = items;
        this.context = context;
    }

    public void setOnConversationClickListener(OnConversationClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given users into the adapter's own list, so the caller may reuse its list
     * afterwards. Callers must still notify the adapter to redraw the boost row.
     */
    public void setHeadUsers(List<UserBrief> headUsers) {
        if (this.headUsers == null) {
            this.headUsers = new ArrayList<>();
        }
        this.headUsers.clear();
        this.headUsers.addAll(headUsers);
    }

    @Override
    public int getItemCount() {
        // conversations is set only in the constructor, so it must be non-null by the time the
        // list asks for its size.
        return conversations.size();
    }

    @Override
    public int getItemViewType(int position) {
        ConversationItem conversationItem = conversations.get(position);
        if (conversationItem instanceof BoostGuideItem) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == 1 ? R.layout.item_conversation_head : R.layout.item_conversation_list;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == 1) {
            // A new horizontal layout manager and the same inner adapter are attached on each
            // bind. The inner adapter is notified because headUsers may have changed since the
            // last bind.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            ConversationViewHolder holder = (ConversationViewHolder) viewHolder;
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.innerAdapter.setUsers(headUsers);
            holder.recyclerView.setAdapter(holder.innerAdapter);
            holder.innerAdapter.notifyDataSetChanged();
            // Tapping anywhere on the boost row opens the same VIP guide as tapping a single head.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.innerAdapter.openBoostGuide();
                }
            });
        } else {
            ConversationViewHolder holder = (ConversationViewHolder) viewHolder;
            // Both tags hold the bind-time position, which onClick and onLongClick cast back to
            // int to look up the item.
            holder.rootView.setTag(position);
            holder.headerClickView.setTag(position);

            Conversation conversation = conversations.get(position).getConversation();
            bindUserStatus(holder, conversations.get(position).getStatus());
            bindAvatar(holder, conversation);
            setMessagePreview(holder.contentText, conversation.getTargetId(), conversation.getLatestMessage());
            holder.timeText.setText(DateUtils.formatDate(conversation.getSentTime(),
                    DateUtils.getDatePattern(conversation.getSentTime(), System.currentTimeMillis())));
            bindUnreadCount(holder, conversation);
            bindTopState(holder, conversation);
            bindClickListeners(holder);
        }
    }

    /**
     * Sets a one-line preview of the latest message. It clears the text first so that content with
     * no matching callback shows empty instead of a recycled row's text.
     */
    private void setMessagePreview(final TextView textView,
                                   String target,
                                   MessageContent content) {
        textView.setText("");
        MessageDispatchHelper.dispatchContent(content, new IMDispatcher() {
            @Override
            public void giftIm(GiftMessage gift) {
                textView.setText(context.getString(R.string.meet_notify_gift_str));
            }

            @Override
            public void imageMsg(String url) {
                textView.setText(context.getString(R.string.meet_notify_img_str));
            }

            @Override
            public void matchBaoBao(MatchMessage message) {
                textView.setText(context.getString(R.string.meet_notify_match_str));
            }

            @Override
            public void matchUser(MatchMessage message) {
                textView.setText(context.getString(R.string.meet_notify_match_str));
            }

            @Override
            public void seduceCall() {
                textView.setText(context.getString(R.string.meet_notify_video_status_str));
            }

            @Override
            public void seduceVideo(String url) {
                textView.setText(context.getString(R.string.meet_notify_video_str));
            }

            // Only text messages and video-end durations show their own content. Every other kind
            // shows a fixed string resource.
            @Override
            public void textMsg(String text) {
                textView.setText(text);
            }

            @Override
            public void videoBusy(String name) {
                textView.setText(context.getString(R.string.meet_conversation_busy));
            }

            @Override
            public void videoCancel(String name) {
                textView.setText(context.getString(R.string.meet_notify_video_status_str));
            }

            @Override
            public void videoEnd(String duration) {
                textView.setText(duration);
            }

            @Override
            public void videoReject(String name) {
                textView.setText(context.getString(R.string.meet_conversation_reject));
            }

            @Override
            public void videoTimeout(String name) {
                textView.setText(context.getString(R.string.meet_notify_time_out_str));
            }

            @Override
            public void voiceMsg(String durationLabel) {
                textView.setText(context.getString(R.string.meet_notify_auto_str));
            }
        });
    }

    private void bindClickListeners(ConversationViewHolder holder) {
        holder.rootView.setOnClickListener(this);
        holder.headerClickView.setOnClickListener(this);
        holder.rootView.setOnLongClickListener(this);
    }

    private void bindTopState(ConversationViewHolder holder, Conversation conversation) {
        // A pinned conversation marks its row as selected, so a selector background can style
        // pinned rows.
        boolean top = conversation.isTop();
        holder.rootView.setSelected(top);
    }

    /**
     * Only "online", "busy" and "offline" change the dot. Any other value, including null, leaves
     * the visibility and background from the row's previous bind.
     */
    private void bindUserStatus(ConversationViewHolder holder, String status) {
        if ("online".equals(status)) {
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setBackgroundResource(R.drawable.bg_user_status_online);
        }
        if ("busy".equals(status)) {
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setBackgroundResource(R.drawable.bg_user_status_busy);
        }
        if ("offline".equals(status)) {
            holder.statusImage.setVisibility(View.GONE);
        }
    }

    private void bindUnreadCount(ConversationViewHolder holder, Conversation conversation) {
        int count = conversation.getUnreadMessageCount();
        // Zero or negative counts hide the badge. 1 to 99 show the number. Anything larger shows
        // the capped string, so 150 unread shows meet_count99_str.
        if (count <= 0) {
            holder.countText.setVisibility(View.GONE);
        } else if (count <= 99) {
            holder.countText.setVisibility(View.VISIBLE);
            holder.countText.setText(String.valueOf(conversation.getUnreadMessageCount()));
        } else {
            holder.countText.setVisibility(View.VISIBLE);
            holder.countText.setText(R.string.meet_count99_str);
        }
    }

    private void bindAvatar(final ConversationViewHolder holder, Conversation conversation) {
        // The title is cleared and tagged with the target id before the async load, so a stale
        // name never shows and the callback can check the row is still bound to this target.
        holder.titleText.setText("");
        final String targetId = conversation.getTargetId();
        holder.titleText.setTag(targetId);
        RongUserLoader.loadRongUser(targetId, true, new RongUserLoader.LoadCallback() {
            @Override
            public void onLoaded(RongUserBean rongUserBean) {
                // A row rebound to another conversation meanwhile keeps that one's user.
                if (!targetId.equals(holder.titleText.getTag())) return;
                holder.titleText.setText(rongUserBean.getUserName());
                ImageLoader.loadThumbnail(MeetApp.getAppContext(), rongUserBean.getUserIcon(), holder.headerImage);
            }

            @Override
            public void onError() { }
        });
    }

    @Override
    public void onClick(View v) {
        // Both the row and the header view reach here; either way the position tag chooses the
        // item.
        int position = (int) v.getTag();
        ConversationItem conversation = conversations.get(position);
        if (listener != null) {
            listener.onItemClick(v, conversation);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            int position = (int) v.getTag();
            listener.onItemLongClick(v, conversations.get(position));
        }

        // Long presses are always consumed, even with no listener, so a long press never also
        // fires a click.
        return true;
    }
}
