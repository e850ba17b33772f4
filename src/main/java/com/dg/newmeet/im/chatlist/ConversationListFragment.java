/*
 * Shows the IM conversation list from RongIMClient along with each peer's online status from the
 * server. It can also show a boost guide row, fed by a recommended-user request. conversations
 * holds the loaded rows; refreshList rebuilds displayList, which the adapter draws, from it while
 * keeping a BoostGuideItem at index 0 if one is there. Loads run at creation, on bus events 1
 * (full reload) and 5 (statuses only), and from the pin and delete callbacks, which reach the
 * package-private lists and adapter directly. A status lookup follows every non-empty reload, and
 * the boost row is checked on each resume.
 */
package com.dg.newmeet.im.chatlist;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.greendao.RongUserBean;
import com.dg.newmeet.greendao.RongUserLoader;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.im.conversation.ConversationListAdapter;
import com.dg.newmeet.im.conversation.BoostGuideItem;
import com.dg.newmeet.im.conversation.ConversationItem;
import com.dg.newmeet.im.helper.ConversationHelper;
import com.dg.newmeet.im.helper.CustomDialog;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.UserBrief;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.BaseFragment;
import com.dg.newmeet.ui.baby.BabyInfoActivity;
import com.dg.newmeet.ui.baby.UserInfoActivity;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConversationListFragment extends BaseFragment {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * What the adapter draws: conversations plus an optional BoostGuideItem at index 0.
     * Package-private so DeleteConversationCallback can remove rows.
     */
    List<ConversationItem> displayList = new ArrayList<>();
    ConversationListAdapter conversationAdapter;
    private TextView emptyView;
    /**
     * Rows from the last non-empty load. updateEmptyView looks only at this list, so a boost row
     * alone still leaves the empty view showing.
     */
    List<ConversationItem> conversations = new ArrayList<>();
    /**
     * Statuses from getUsersStatusById. Null until the first response. loadConversations applies
     * it so reloaded rows keep the statuses already fetched.
     */
    private Map<String, String> userStatusMap;

    private void setupListeners() {
        conversationAdapter.setOnConversationClickListener(new ConversationListAdapter.OnConversationClickListener() {
            @Override
            public void onItemClick(View view, ConversationItem conversation) {
                // A click on the row body opens the chat; a click on the header opens the peer's
                // profile.
                switch (view.getId()) {
                    case R.id.chat_item_view:
                        //最近会话列表的点击事件
                        RongUserLoader.loadRongUser(conversation.getConversation().getTargetId(), false, new RongUserLoader.LoadCallback() {
                            @Override
                            public void onLoaded(RongUserBean user) {

                            }

                            @Override
                            public void onError() {

                            }
                        });
                        //点击后进入对方的聊天主页
                        ConversationActivity.start(getActivity(), conversation.getConversation(), "chat_fragment");

                        //进入聊天界面后，清除当前用户的未读消息条数
                        clearUnreadStatus(conversation.getConversation());
                        // Reports which conversation was opened.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("target_id", conversation.getConversation().getTargetId());
                        StatReporter.reportClick("m_im", "p_im_list", map);
                        break;
                    case R.id.chat_item_header_click:
                        // Baby users open the profile by id; others get a UserSummary carrying the
                        // id and the status already cached on the row.
                        if (UserSessionManager.isBabyUser()) {
                            UserInfoActivity.startWithUserId(getActivity(),
                                    conversation.getConversation().getTargetId());
                        } else {
                            UserSummary user = new UserSummary();
                            user.userId = conversation.getConversation().getTargetId();
                            user.status = conversation.getStatus();
                            BabyInfoActivity.start(getActivity(), user, "chat_fragment");
                        }

                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, ConversationItem conversation) {
                //长按单个会话item 弹出dialog框
                showLongPressDialog(conversation);
            }
        });
    }

    /**
     * Package-visible so MoveToTopCallback can reload after a pin change.
     */
    final void loadConversations() {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversationList) {
                // A null or empty result leaves the current rows in place.
                if (null != conversationList && conversationList.size() > 0) {
                    conversations.clear();
                    List<ConversationItem> conversationItems = ConversationHelper.toItems(conversationList);
                    // userStatusMap is null until the first status response arrives.
                    ConversationHelper.applyStatuses(conversationItems, userStatusMap);
                    conversations.addAll(conversationItems);
                    refreshList();
                    updateEmptyView();
                    // Runs after refreshList so rows show at once with cached statuses, then redraw
                    // when fresh statuses arrive.
                    loadUserStatuses();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    /**
     * Creates the adapter that setupListeners and refreshList depend on, so it must run first in
     * onCreateView.
     */
    private void initViews() {
        recyclerView = rootView.findViewById(R.id.conversation_list_rc);
        // Subscribes to the bus here; onDestroy unsubscribes.
        EventPoster.register(this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        mLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // 设置适配器
        conversationAdapter = new ConversationListAdapter(displayList, getContext());
        recyclerView.setAdapter(conversationAdapter);

        emptyView = rootView.findViewById(R.id.chat_empty_view);

        // conversations is still empty here, so the empty view shows until the first load.
        updateEmptyView();
    }

    /**
     * Sends one request for all target ids joined by ConversationHelper; does nothing when there
     * are no rows.
     */
    private void loadUserStatuses() {
        if (null != conversations && conversations.size() > 0) {
            String targetIds = ConversationHelper.joinTargetIds(conversations);
            ApiClient.createService(UserApi.class)
                    .getUsersStatusById(targetIds)
                    .enqueue(new Callback<DataResponse<HashMap<String, String>>>() {
                        @Override
                        public void onFailure(Call<DataResponse<HashMap<String, String>>> call, Throwable t) {

                        }

                        @Override
                        public void onResponse(Call<DataResponse<HashMap<String, String>>> call, Response<DataResponse<HashMap<String, String>>> response) {
                            // The new map replaces the cached one and is reused by the next
                            // loadConversations.
                            userStatusMap = response.body().data;
                            List<ConversationItem> tmpConversations = new ArrayList<>();
                            // The copy in tmpConversations is what survives the clear below.
                            ConversationHelper.applyStatuses(conversations, userStatusMap);
                            tmpConversations.addAll(conversations);

                            conversations.clear();
                            conversations.addAll(tmpConversations);

                            // refreshList keeps any boost row at the top.
                            refreshList();
                        }
                    });
        }
    }

    /**
     * Package-visible for DeleteConversationCallback.
     */
    final void updateEmptyView() {
        if (conversations == null || conversations.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

    }


    /**
     * Long-press menu for one row, offering pin or unpin and delete. The dialog closes only when
     * the IM call succeeds; on failure the callbacks show a toast and leave it open.
     */
    private void showLongPressDialog(final ConversationItem conversation) {
        final Conversation c = conversation.getConversation();
        CustomDialog.Builder builder = CustomDialog.builder();
        builder.setContext(getActivity());
        builder.setLayoutRes(R.layout.im_lick_long_item_dialog);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        builder.setDimAmount(0.45f);
        builder.setGravity(Gravity.CENTER);
        builder.addBinder(R.id.dialog_top, new CustomDialog.BindListener<TextView>() {
            @Override
            public void bind(TextView view) {
                // The label follows the current pin state.
                view.setText(c.isTop() ? R.string.meet_im_cancel_top : R.string.meet_im_top);
            }
        });
        builder.addClickListener(R.id.dialog_top, new CustomDialog.ViewClickListener() {
            @Override
            public void onViewClick(View view, CustomDialog.ImDialog dialog) {
                // Requests the opposite of the current pin state; MoveToTopCallback reloads the
                // list on success.
                RongIMClient.getInstance().setConversationToTop(c.getConversationType(), c.getTargetId(), !c.isTop(), new MoveToTopCallback(ConversationListFragment.this, c, dialog));
            }
        });
        builder.addClickListener(R.id.dialog_delete, new CustomDialog.ViewClickListener() {
            @Override
            public void onViewClick(View view, CustomDialog.ImDialog dialog) {
                RongIMClient.getInstance().removeConversation(c.getConversationType(), c.getTargetId(), new DeleteConversationCallback(ConversationListFragment.this, conversation, dialog));
            }
        });
        builder.build().show();
    }

    /**
     * On success it posts bus values 1 and 2. This fragment's onEvent reloads the list on 1 and
     * ignores 2.
     */
    private void clearUnreadStatus(Conversation c) {
        RongIMClient.getInstance().clearMessagesUnreadStatus(
                c.getConversationType(), c.getTargetId(),
                new RongIMClient.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // 发送刷新消息
                        EventPoster.postInteger(1);
                        EventPoster.postInteger(2);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fgmt_chat, container, false);
        initViews();
        // The load starts after initViews so its callback finds the adapter and the empty view.
        loadConversations();
        // Needs conversationAdapter from initViews.
        setupListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventPoster.unregister(this);
    }

    /**
     * Only 1 (full reload) and 5 (refresh statuses only) are handled. Other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer integer) {
        if (integer == 1) {
            loadConversations();
        } else if (integer == 5) {
            loadUserStatuses();
        }
    }

    /**
     * Inserts the guide at index 0 at most once; hasBoostGuide prevents a second copy.
     */
    private void addBoostGuide() {
        if (shouldShowBoost()) {
            if (!hasBoostGuide()) {
                BoostGuideItem boostGuideItem = new BoostGuideItem();

                displayList.add(0, boostGuideItem);
                conversationAdapter.notifyDataSetChanged();
                StatReporter.reportEvent("boost_me_guide", new HashMap<>());

            }
        }
    }

    /**
     * The guide is only ever placed at index 0, so checking that slot is enough.
     */
    private boolean hasBoostGuide() {
        return displayList.size() > 0 && displayList.get(0) instanceof BoostGuideItem;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the boost condition each time the screen returns, adding or removing the
        // guide.
        updateBoostGuide();
    }

    private boolean shouldShowBoost() {
        // The guide shows only for non-baby users outside the boost time.
        return !UserSessionManager.isBoostMeShowTime() && !UserSessionManager.isBabyUser();
    }

    /**
     * Rebuilds the displayed rows from conversations while preserving the guide. For example,
     * [guide, a, b] with conversations [a, c] becomes [guide, a, c].
     */
    private void refreshList() {
        if (hasBoostGuide()) {
            ConversationItem boostItem = displayList.get(0);
            displayList.clear();

            displayList.add(boostItem);
        } else {
            displayList.clear();
        }

        displayList.addAll(conversations);
        conversationAdapter.notifyDataSetChanged();
    }

    private void loadBoostRecommend() {
        if (shouldShowBoost()) {
            enqueueRequest(ApiClient.createService(UserApi.class)
                            .getBoostMeList(),
                    new ResponseCallback<List<UserBrief>>() {
                        @Override
                        public void onFailure(Throwable t) {

                        }

                        @Override
                        public void onSuccess(List<UserBrief> data) {
                            // Skips the update once the activity is gone.
                            if (!isActivityGone() && null != data) {
                                List<UserBrief> head = new ArrayList<>();
                                Random random = new Random();
                                // Shuffles by repeatedly moving a random element. For 3 users it
                                // picks from 3, then 2, then 1, leaving data empty and head
                                // holding all of them in random order.
                                while (data.size() > 0) {
                                    int i = random.nextInt(data.size());
                                    head.add(data.get(i));
                                    data.remove(i);
                                }

                                // An empty recommendation list adds no guide row.
                                if (head.size() > 0) {
                                    addBoostGuide();

                                    conversationAdapter.setHeadUsers(head);
                                    conversationAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }
    }

    private void updateBoostGuide() {
        if (shouldShowBoost()) {
            if (!hasBoostGuide()) {
                loadBoostRecommend();
            }
        } else {
            // Removes a guide left over from before the condition changed.
            if (displayList.size() > 0 && displayList.get(0) instanceof BoostGuideItem) {
                displayList.remove(0);
                conversationAdapter.notifyDataSetChanged();
            }
        }
    }
}
