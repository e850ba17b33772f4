/*
 * Shows a horizontal strip of user heads, each with its first avatar, nickname and online dot,
 * inside the boost row of the conversation list. Tapping any head, like tapping the row itself in
 * ConversationListAdapter, opens the VIP screen through openBoostGuide and reports a guide event.
 * The list is set by reference through setUsers, so the caller must notify the adapter after
 * changing it.
 */
package com.dg.newmeet.im.conversation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.response.UserBrief;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.VipFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import java.util.HashMap;
import java.util.List;

public class BoostHeadAdapter extends RecyclerView.Adapter<BoostHeadAdapter.BoostHeadHolder> implements View.OnClickListener {

    private List<UserBrief> users;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up on the
     * next bind.
     */
    public void setUsers(List<UserBrief> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the strip can be attached before any users arrive.
        return users == null ? 0 : users.size();
    }

    @Override
    public BoostHeadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation_head_list, parent, false);
        return new BoostHeadHolder(view);
    }

    @Override
    public void onBindViewHolder(BoostHeadHolder holder, int position) {
        // The avatar field may hold several comma-separated URLs; only the first is shown. For
        // example, "a.jpg,b.jpg" loads "a.jpg". An empty avatar leaves the image as it is.
        UserBrief user = users.get(position);
        if (!TextUtils.isEmpty(user.avatar)) {
            String[] avatars = user.avatar.split(",");
            holder.headImage.setImageURI(avatars[0]);
        }
        holder.tipImage.setVisibility(View.VISIBLE);
        holder.stateImage.setVisibility(View.VISIBLE);
        // This line decides the final state, so the dot shows only when status is exactly "online"
        // and is hidden for any other value, including null.
        holder.stateImage.setVisibility("online".equals(user.status) ? View.VISIBLE : View.GONE);
        holder.nameText.setText(user.nickName);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BoostHeadAdapter.this.openBoostGuide();
            }
        });
    }

    /**
     * Caches the four child views of one head item so binding does not search the layout again.
     */
    public class BoostHeadHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView headImage;
        private TextView nameText;
        private ImageView stateImage;
        private ImageView tipImage;


        public BoostHeadHolder(View itemView) {
            super(itemView);
            headImage = itemView.findViewById(R.id.boost_head);
            nameText = itemView.findViewById(R.id.boost_name);
            tipImage = itemView.findViewById(R.id.boost_tip_small);
            stateImage = itemView.findViewById(R.id.boost_state);
        }
    }

    /**
     * Opens VipFragment in the shared container activity, tagging the entry with from_page
     * "boost_head" so the VIP screen knows where it was opened from, then logs the
     * "boost_me_guide" event with no extra parameters.
     */
    public void openBoostGuide() {
        Bundle bundle = new Bundle();
        bundle.putString("from_page", "boost_head");
        MEContainerActivity.presentFragmentWithFlags(
                null,
                VipFragment.class,
                bundle,
                1);
        StatReporter.reportEvent("boost_me_guide", new HashMap<>());
    }

    @Override
    public void onClick(View v) {

    }
}
