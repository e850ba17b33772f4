/*
 * Renders chat messages as RecyclerView rows and fills each row's avatar and text according to a
 * type code on the item. A separate per-item viewType picks one of two row layouts, and
 * onCreateViewHolder and onBindViewHolder both read items through getItem from the base adapter.
 * Rows of type 1 take the avatar and gender from the logged-in user's session profile rather than
 * from the item.
 */
package com.dg.newmeet.ui.videochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.BaseRecyclerAdapter;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

public class ChatListAdapter extends BaseRecyclerAdapter<ChatListAdapter.ChatItem> {

    public ChatListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item itself rather than from its position, so
        // onCreateViewHolder receives whatever viewType the ChatItem was built with.
        return getItem(position).viewType;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // Only viewType 2 gets the single-line layout; every other value, including 0 or unknown
        // codes, falls back to chat_live_item. Both layouts need user_icon and item_content views,
        // because the holder looks them up by those ids.
        if(viewType == 2){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_live_over_one_line_item, parent, false);
        }else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_live_item, parent, false);
        }
        return new ChatViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItem chatItem = getItem(position);
        // The cast holds because onCreateViewHolder creates nothing but ChatViewHolder instances.
        ChatViewHolder chatViewHolder = (ChatViewHolder) holder;
        chatViewHolder.bind(chatItem);
    }
    static class ChatViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView avatarView;
        TextView contentView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.user_icon);
            contentView = itemView.findViewById(R.id.item_content);
        }

        /**
         * The text and background are reset on every bind, because a recycled holder may still
         * carry the background set for an earlier type 4 row. Type 3 and unknown codes return
         * before the text colour is set, so they keep whatever colour the layout or an earlier
         * bind left.
         */
        public void bind(ChatItem item) {
            GenericDraweeHierarchy hierarchy = avatarView.getHierarchy();
            contentView.setText(item.content);
            itemView.setBackgroundResource(R.drawable.user_info_bg);
            // Type 2 uses the item's own gender and avatar URL. Gender 1 picks the female
            // placeholder and any other value picks the male one.
            if (item.type == 2) {
                if(item.gender == 1){
                    hierarchy.setPlaceholderImage(R.mipmap.ic_avater_female);
                }else {
                    hierarchy.setPlaceholderImage(R.mipmap.ic_avater_male);
                }
                avatarView.setImageURI(item.avatarUrl);
                avatarView.setVisibility(View.VISIBLE);
            } else if (item.type == 1) {
                // Message sent by the current user
                UserBean userBean = UserSessionManager.getUserBean();
                // userBean is dereferenced without a check, so type 1 rows assume there is a
                // logged-in session profile.
                if(userBean.sex == 1){
                    hierarchy.setPlaceholderImage(R.mipmap.ic_avater_female);
                }else {
                    hierarchy.setPlaceholderImage(R.mipmap.ic_avater_male);
                }
                avatarView.setImageURI(userBean.getAvatar());
                avatarView.setVisibility(View.VISIBLE);
            } else if (item.type == 3) {
                // Type 3 makes the avatar visible but sets no placeholder or image, so the view
                // shows whatever it last displayed.
                avatarView.setVisibility(View.VISIBLE);
                return;
            } else if (item.type == 4) {
                // Type 4 swaps to the end-tip background and hides the avatar with INVISIBLE,
                // which keeps the avatar's space in the layout.
                itemView.setBackgroundResource(R.drawable.bg_freecall_end_tip);
                avatarView.setVisibility(View.INVISIBLE);
            } else {
                return;
            }
            contentView.setTextColor(MeetApp.getContext().getResources().getColor(R.color.common_white));
        }
    }

    /**
     * type controls how bind fills the row, while viewType independently controls which layout is
     * inflated. viewType is package-private, so only code in this package reads it.
     */
    public static class ChatItem {

        public String avatarUrl;
        public String content;
        public int type;
        public int gender;
        int viewType;
        public ChatItem(String url, String content, int type,int gender,int viewType) {
            this.avatarUrl = url;
            this.content = content;
            this.type = type;
            this.gender = gender;
            this.viewType = viewType;
        }
    }

}
