/*
 * Lists users from BabyApi.getRichList in a vertical list with name, avatar, balance and amount,
 * then fills in each user's online or busy status with a second request to
 * UserApi.getUsersStatusById. The first load starts as soon as the view is created; later loads
 * come from pull-to-refresh or from the fragment being shown again more than a minute after the
 * last successful load. That time is kept in ConfigPrefs under k_richer_refresh_time rather than
 * in the fragment. The users list is the shared state: loadUsers refills it, loadUserStatus writes
 * statuses into its objects, and the adapter displays them.
 */
package com.dg.newmeet.ui.baby;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.im.helper.ImageLoader;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.UserWallet;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseFragment;
import com.dg.newmeet.ui.BaseRecyclerAdapter;
import com.videochat.livechat.wemeet.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RichUserFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private RichUserAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private List<UserWallet> users = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmt_richuser, container, false);
        initViews(view);
        // Views are set up and the first load started here rather than in onViewCreated, which
        // only calls super.
        refreshLayout.setRefreshing(true);
        loadUsers();

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Only unhiding checks staleness; onResume is not overridden here.
            refreshIfStale();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View root) {
        refreshLayout = root.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        recyclerView = root.findViewById(R.id.listview);
        emptyView = root.findViewById(R.id.tv_empty_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        adapter = new RichUserAdapter(getContext());
        // The activity check skips opening UserInfoActivity when the fragment has no live
        // activity.
        adapter.setOnItemClickListener((view, position) -> {
            UserWallet user = adapter.getItem(position);
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing())
                UserInfoActivity.startWithUserId(activity, String.valueOf(user.userId));
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(() -> RichUserFragment.this.loadUsers());
    }

    private void refreshIfStale() {
        long fetchTime = ConfigPrefs.getLong("k_richer_refresh_time", 0L);
        // 0 means no successful load has been recorded, and then nothing reloads here; otherwise
        // 60*1000 is 60000 ms, so a load stored at t reloads on unhide at t + 61 s but not at t +
        // 30 s.
        if (fetchTime != 0 && System.currentTimeMillis() - fetchTime > 60*1000) {
            loadUsers();
        }
    }

    private void loadUsers() {
        BabyApi api = ApiClient.createService(BabyApi.class);
        // The request runs on the io scheduler and results arrive on the main thread, where the
        // views are updated.
        api.getRichList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse<List<UserWallet>>>() {

                    @Override
                    public void onNext(DataResponse<List<UserWallet>> response) {
                        super.onNext(response);

                        // Only a successful response with a non-null body records the time and
                        // replaces the list; anything else goes to onError, so the spinner still
                        // stops and the old list stays.
                        if (response != null && response.isSuccess() && response.data != null) {

                            ConfigPrefs.putLong("k_richer_refresh_time", System.currentTimeMillis());

                            refreshLayout.setRefreshing(false);

                            users.clear();
                            users.addAll(response.data);
                            // The status request starts only after the list is refilled, because
                            // it reads users for the ids to ask about.
                            adapter.replaceItems(users);
                            loadUserStatus();

                            emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                        } else
                            onError(new Throwable("response is no success ！"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        refreshLayout.setRefreshing(false);
                        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });

    }


    private void loadUserStatus() {
        // Returns early on an empty list, so no request is sent with an empty id string.
        if (users == null || users.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (UserWallet user : users) {
            sb.append(user.userId);
            sb.append(",");
        }

        // Drops the trailing comma, so ids 12 and 34 give "12,34".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }
        String ids = sb.toString();

        // A failed status request is ignored, leaving each row's status as it was.
        enqueueRequest(ApiClient.createService(UserApi.class).getUsersStatusById(ids), new ResponseCallback<HashMap<String, String>>() {
            @Override
            public void onFailure(Throwable t) {}

            @Override
            public void onSuccess(HashMap<String, String> data) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !isAdded() || isRemoving()) {
                    return;
                }
                if (data != null) {
                    // Statuses are looked up by the id as a string; a user missing from the map
                    // gets null, which bind shows as no status.
                    for (UserWallet user : users) {
                        user.displayText = data.get(String.valueOf(user.userId));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment.
     */
    private static class RichUserAdapter extends BaseRecyclerAdapter<UserWallet> {

        RichUserAdapter(Context context) {
            super(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_richuser, parent, false);
            return new RichUserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RichUserViewHolder h = (RichUserViewHolder) holder;
            UserWallet user = getItem(position);
            h.bind(user);
        }

        private class RichUserViewHolder extends ItemViewHolder {
            ImageView avatarView;
            TextView nameText;
            TextView balanceText;
            TextView totalText;
            TextView timeText;
            ImageView statusView;

            RichUserViewHolder(View itemView) {
                super(itemView);
                bindViews();
            }

            private void bindViews() {
                avatarView = itemView.findViewById(R.id.avatar);
                nameText = itemView.findViewById(R.id.name);
                balanceText = itemView.findViewById(R.id.balance);
                totalText = itemView.findViewById(R.id.total);
                timeText = itemView.findViewById(R.id.time);
                statusView = itemView.findViewById(R.id.chat_item_status);
            }

            private void bind(UserWallet user) {
                nameText.setText(user.nickName);
                ImageLoader.loadImage(MeetApp.getAppContext(), user.avatar, avatarView);

                balanceText.setText(String.valueOf(user.balance));
                totalText.setText(String.valueOf(user.amount));

                // The time text is always cleared here.
                timeText.setText("");
                // displayText holds the status string set by loadUserStatus; only "online" and
                // "busy" get a background, and 0 removes one left by a recycled row.
                if ("online".equals(user.displayText)) {
                    statusView.setBackgroundResource(R.drawable.bg_user_status_online);
                } else if ("busy".equals(user.displayText)) {
                    statusView.setBackgroundResource(R.drawable.bg_user_status_busy);
                } else {
                    statusView.setBackgroundResource(0);
                }
            }
        }
    }

}
