/*
 * Shows a list of users who liked the current user, taken from LikeMeManager, and turns a tap on a
 * row into either a video call or the VIP page depending on VIP status. onCreateView inflates the
 * layout and builds the list, while refreshList copies the manager's latest list into the shared
 * likes field that the adapter reads, then redraws the rows and the empty view. VIP status is read
 * again on every bind and every tap, so rows show real avatars only to VIP users and a local
 * placeholder icon otherwise. Analytics events go out when the fragment resumes or becomes
 * visible, and after each row tap.
 */
package com.dg.newmeet.im.chatlist;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.LikeMeManager;
import com.dg.newmeet.network.response.StrangerInfo;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.BaseFragment;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.VipFragment;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.dg.newmeet.utils.CountryUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Who like me
 */
public class WhoLikeFragment extends BaseFragment {

    private View rootView;
    private RecyclerView recyclerView;
    private View emptyView;

    private WhoLikeAdapter adapter;

    /**
     * Owned by the fragment and read by the adapter by position; refreshList replaces its contents
     * in place, so the adapter never needs a new list reference.
     */
    private List<StrangerInfo> likes = new ArrayList<>();

    private int getLikeIconId(int iconIndex) {
        // Looks up a drawable by name at run time, so index 3 gives "ic_like_me_3"; getIdentifier
        // returns 0 when no such drawable exists.
        return MeetApp.getApp().getResources().getIdentifier("ic_like_me_" + iconIndex, "drawable", MeetApp.getApp().getPackageName());
    }

    private void initViews() {
        emptyView = rootView.findViewById(R.id.empty_view);
        recyclerView = rootView.findViewById(R.id.wholike_list_rc);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new WhoLikeAdapter();
        recyclerView.setAdapter(adapter);
        // Runs before any refresh, so the empty view starts visible while likes is still empty.
        updateEmptyView();
    }

    private void reportLikeShow() {
        HashMap<String, String> map = new HashMap<>();
        // Non-VIP users send only k_is_vip=false; VIP users send k_is_vip=true plus k_has_coin, so
        // a VIP with balance 0 sends k_has_coin=false.
        String value = "false";
        String key = "k_is_vip";
        if (UserSessionManager.isVip()) {
            map.put("k_is_vip", "true");
            key = "k_has_coin";
            value = String.valueOf(UserSessionManager.getBalance() > 0);
        }
        map.put(key, value);
        StatReporter.reportEvent("likeme_fragment", map);
    }

    private void reportHasData() {
        HashMap<String, String> map = new HashMap<>();
        String hasData = "false";
        if (likes != null && !likes.isEmpty()) {
            hasData = "true";
        }
        map.put("k_has_data", hasData);
        StatReporter.reportEvent("likeme_fragment", map);
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            // A null list and an empty list both show the empty view; a single row is enough to
            // hide it.
            emptyView.setVisibility(likes == null || likes.size() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshList() {
        List<StrangerInfo> likeUsers = LikeMeManager.getInstance().getLikeMeList();
        // A null or empty result from the manager leaves the current rows in place rather than
        // clearing them.
        if (likeUsers != null && likeUsers.size() > 0) {
            likes.clear();
            likes.addAll(likeUsers);
        }
        // The adapter is null until onCreateView has run, so refreshList can be called earlier
        // without failing; the data still lands in likes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fgmt_wholike, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reportHasData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reportHasData();
    }

    private class WhoLikeAdapter extends RecyclerView.Adapter<WhoLikeViewHolder> {

        @Override
        public WhoLikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_like_me, parent, false);
            return new WhoLikeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final WhoLikeViewHolder holder, int position) {
            final StrangerInfo info = likes.get(position);
            holder.nameView.setText(info.nickName);
            holder.ageView.setText(String.valueOf(info.age));
            int res = CountryUtils.getCountryIcon(info.country, R.drawable.meet_country_unknown_dark);
            Drawable drawable = MeetApp.getContext().getDrawable(res);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so the flag gets
            // a fixed 34 by 24 pixel box.
            drawable.setBounds(0, 0, 34, 24);
            holder.addressView.setCompoundDrawables(drawable, null, null, null);
            holder.addressView.setText(CountryUtils.getCountryName(info.country));
            if (UserSessionManager.isVip()) {
                if (!TextUtils.isEmpty(info.avatar)){
                    // The avatar field may hold several comma-separated addresses and only the
                    // first is shown, so "a,b" loads "a".
                    String[] headImgs = info.avatar.split(",");
                    holder.avatarView.setImageURI(headImgs[0]);
                } else {
                    // Clearing the image keeps a recycled row from showing the previous user's
                    // avatar.
                    holder.avatarView.setImageURI((String) null);
                }
            } else {
                // Non-VIP users see a local icon chosen by the item's position field instead of
                // the real avatar.
                holder.avatarView.setImageResource(getLikeIconId(info.position));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VIP status is checked at tap time, not at bind time, so a user who became
                    // VIP after the row was drawn goes straight to the call.
                    if (UserSessionManager.isVip()) {
                        VideoUserInfo videoUserInfo = new VideoUserInfo(
                                info.userId, info.nickName, info.avatar, 1,
                                info.country, info.age, true);
                        VideoChatActivity.startCall(getActivity(), "like_me", videoUserInfo);
                    } else {
                        Bundle argument = new Bundle();
                        argument.putString("from_page", "WhoLikeFragment");
                        MEContainerActivity.presentFragmentWithFlags(getActivity(), VipFragment.class, argument, 1);
                    }
                    // Runs after either branch, so each tap is reported once.
                    reportLikeShow();
                }
            });
        }

        @Override
        public int getItemCount() {
            return likes.size();
        }
    }

    private class WhoLikeViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatarView;
        private TextView nameView;
        private TextView ageView;
        private TextView addressView;

        public WhoLikeViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.like_head);
            nameView = itemView.findViewById(R.id.like_name);
            ageView = itemView.findViewById(R.id.like_age);
            addressView = itemView.findViewById(R.id.like_address);
        }
    }
}
