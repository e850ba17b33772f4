/*
 * Holds the views of both conversation list layouts, the normal row and the boost row.
 * findViewById returns null for any id the inflated layout lacks, so only the fields present in
 * that layout are set. The inner BoostHeadAdapter is created only when a
 * conversation_recycler_view is found, which makes it non-null just for the boost layout.
 */
package com.dg.newmeet.im.conversation;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.videochat.livechat.wemeet.R;

import de.hdodenhof.circleimageview.CircleImageView;

class ConversationViewHolder extends RecyclerView.ViewHolder {

    public View rootView;
    public CircleImageView headerImage;
    public TextView headerClickView;
    public TextView titleText;
    public TextView contentText;
    public TextView timeText;
    public TextView countText;
    public ImageView statusImage;
    public RecyclerView recyclerView;
    public BoostHeadAdapter innerAdapter;

    public ConversationViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.chat_item_view);
        headerImage = itemView.findViewById(R.id.chat_item_header);
        headerClickView = itemView.findViewById(R.id.chat_item_header_click);
        titleText = itemView.findViewById(R.id.chat_item_title);
        contentText = itemView.findViewById(R.id.chat_item_content);
        timeText = itemView.findViewById(R.id.chat_item_time);
        countText = itemView.findViewById(R.id.chat_item_count);
        statusImage = itemView.findViewById(R.id.chat_item_status);
        recyclerView = itemView.findViewById(R.id.conversation_recycler_view);
        // Creating the inner adapter once per holder lets binds reuse it instead of building one
        // per bind.
        if (recyclerView != null) {
            innerAdapter = new BoostHeadAdapter();
        }
    }
}
