/*
 * Shows users from UserApi.getChatBabies in a two-column grid whose last cell is a footer spanning
 * both columns, and reports which users were on screen to StatReporter. The list reloads on resume
 * or when the fragment is shown again, but only if it is empty or more than three minutes old;
 * pull-to-refresh always reloads. Exposure reports go out on resume, on unhide, whenever scrolling
 * stops, and 500 ms after a successful load while reportPending is set. The babies list is shared
 * by the adapter, the span lookup, the reports and the click handler, and all of them treat index
 * babies.size() as the footer.
 */
package com.dg.newmeet.ui.baby;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.ui.BaseFragment;
import com.dg.newmeet.utils.CountryUtils;
import com.videochat.livechat.wemeet.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalledBabyFragment extends BaseFragment  {

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private BabyAdapter adapter;
    private TextView emptyView;
    private List<UserSummary> babies = new ArrayList<>();
    /**
     * While true, each successful load schedules an exposure report 500 ms later. A report made
     * while users are loaded clears it; one made over an empty list, as from the first onResume,
     * does not.
     */
    private boolean reportPending = true;
    /**
     * Set only in onSuccess, even when the response body is null; refreshIfStale compares it with
     * the clock.
     */
    private long lastLoadTime;
    /**
     * Kept as a field because reportVisibleBabies asks it for the visible range.
     */
    private GridLayoutManager layoutManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fgmt_called, container, false);
    }

    /**
     * Called when a fragment transaction hides or shows this fragment; showing it again does the
     * same work as onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshIfStale();
            reportVisibleBabies();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so with babies still empty this starts the first load
        // that the spinner set in onViewCreated is waiting for.
        refreshIfStale();
        reportVisibleBabies();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        emptyView = view.findViewById(R.id.tv_empty);

        recyclerView = view.findViewById(R.id.baby_recycler_view);
        adapter = new BabyAdapter();

        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The footer is always the last adapter position, so giving it 2 spans puts it alone on a
        // full row; with 3 users, positions 0 and 1 share a row, 2 sits in the left column, and
        // footer 3 wraps to the next row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == adapter.getItemCount() - 1) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int p = parent.getChildAdapterPosition(view);
                // Even positions are in the left column and get a 5 px gap on their right, odd
                // ones the same gap on their left, giving 10 px between columns and 10 px below
                // each row; this parity matches the columns only while every user cell spans 1.
                if (p % 2 == 0) {
                    outRect.set(0, 0, 5, 10);
                } else {
                    outRect.set(5, 0, 0, 10);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reporting only when scrolling settles sends one report per stop rather than one
                // per scroll event.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    reportVisibleBabies();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBabies();
            }
        });

        // Only shows the spinner; the load itself starts in onResume, and either callback of
        // loadBabies turns the spinner off.
        refreshLayout.setRefreshing(true);
    }

    private void openBaby(int position) {
        // getAdapterPosition returns -1 when the holder is no longer bound and can be stale after
        // a reload shrinks the list, so out-of-range taps are ignored.
        if (position < 0 || position >= babies.size()) {
            return;
        }
        UserSummary baby = babies.get(position);
        BabyInfoActivity.start(getActivity(), baby, "called_fragment");

        HashMap<String, String> extra = new HashMap<>();
        extra.put("baby_id", baby.userId);
        StatReporter.reportEvent("m_baby_called", "p_called", extra);
    }

    private void refreshIfStale() {
        // 3*60*1000 is 180000 ms: after a load at t, a return at t + 200 s reloads, a return at t
        // + 120 s does not unless the list is empty.
        if (babies.isEmpty() || System.currentTimeMillis() - lastLoadTime > 3*60*1000) {
            loadBabies();
        }
    }

    private void reportVisibleBabies() {
        StringBuilder builder = new StringBuilder();
        // With no users the report is still sent with an empty baby_id, and reportPending stays
        // set.
        if (babies != null && babies.size() > 0) {
            // Both return -1 when nothing is laid out, which fails the check below, so an empty
            // report is sent while reportPending is still cleared.
            int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();//最后一个是footer
            // The range may end on the footer at index babies.size(), hence the + 1 bound, and the
            // i < babies.size() test keeps the footer out; with 5 users and positions 2 to 5
            // visible, the ids of users 2, 3 and 4 are sent, each followed by a comma.
            if (firstVisibleItemPos >= 0 && lastVisibleItemPos < babies.size() + 1) {
                for (int i = firstVisibleItemPos; i <= lastVisibleItemPos;i++) {
                    if (i < babies.size()) {
                        builder.append(babies.get(i).userId);
                        builder.append(",");
                    }
                }
            }
            reportPending = false;
        }

        HashMap<String, String> content = new HashMap<>();
        content.put("baby_id", builder.toString());
        StatReporter.reportShow("m_baby_called", "p_called", content);
    }


    private void loadBabies() {
        // enqueueRequest comes from BaseFragment; both callbacks return early unless the fragment
        // is still attached to a live activity, so views are touched only then.
        enqueueRequest(ApiClient.createService(UserApi.class).getChatBabies(), new ResponseCallback<List<UserSummary>>() {
            @Override
            public void onFailure(Throwable t) {
                if (getActivity() == null || getActivity().isFinishing() || !isAdded() || isRemoving()) {
                    return;
                }

                // A failed load keeps the list shown before; the empty text appears only if there
                // was none.
                refreshLayout.setRefreshing(false);
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSuccess(List<UserSummary> data) {
                if (getActivity() == null || getActivity().isFinishing() || !isAdded() || isRemoving()) {
                    return;
                }

                refreshLayout.setRefreshing(false);
                // A null body leaves the old list in place but still counts as a load below,
                // restarting the three-minute window.
                if (data != null) {
                    babies.clear();
                    babies.addAll(data);
                    adapter.notifyDataSetChanged();
                }

                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                lastLoadTime = System.currentTimeMillis();
                if (reportPending) {
                    // The 500 ms delay lets the grid lay out the new rows before the visible
                    // positions are read; posting through a view runs the report on the main
                    // thread.
                    emptyView.postDelayed(() -> CalledBabyFragment.this.reportVisibleBabies(), 500);
                }
            }
        });
    }

    /**
     * Holder for the footer row; onBindViewHolder casts its itemView to TextView, so the footer
     * layout's root must be a TextView.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class BabyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        ImageView countryFlag;
        TextView countryName;
        TextView age;
        TextView name;
        ImageView onlineStatus;

        public BabyViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_icon);
            countryFlag = itemView.findViewById(R.id.iv_country);
            countryName = itemView.findViewById(R.id.tv_country);
            age = itemView.findViewById(R.id.tv_age);
            name = itemView.findViewById(R.id.tv_name);
            onlineStatus = itemView.findViewById(R.id.iv_online_status);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            openBaby(position);
        }
    }

    /**
     * Positions 0 to babies.size() - 1 map straight to babies and position babies.size() is the
     * footer; view type 2 is the footer, 1 a user card.
     */
    public class BabyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // one extra item for the footer
            return babies != null ? babies.size() + 1 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == getItemCount() - 1) {
                return 2;
            } else {
                return 1;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 2) {
                holder = new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_baby_list_footer, parent, false));
            } else {
                holder = new BabyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_baby_item, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof BabyViewHolder){
                BabyViewHolder h = (BabyViewHolder) holder;
                UserSummary baby = babies.get(position);

                // avatar may hold several comma-separated URLs; only the first, trimmed, is
                // loaded, so "a.jpg, b.jpg" loads "a.jpg". Using the application context ties the
                // Glide request to the app rather than to this fragment.
                if (!TextUtils.isEmpty(baby.avatar)) {
                    String[] avatars = baby.avatar.split(",");
                    Glide.with(MeetApp.getAppContext()).load(avatars[0].trim())
                            .placeholder(R.drawable.meet_baby_placeholder).error(R.drawable.meet_baby_placeholder).centerCrop().dontAnimate().into(h.icon);
                } else {
                    h.icon.setImageResource(R.drawable.meet_baby_placeholder);
                }

                h.countryFlag.setImageResource(CountryUtils.getCountryIcon(baby.country));
                h.countryName.setText(CountryUtils.getCountryName(baby.country));
                h.age.setText(baby.age);
                h.name.setText(baby.nickName);

                // Any other status, including null, sets resource 0, which clears an icon left
                // over from a recycled holder.
                if ("online".equals(baby.status)) {
                    h.onlineStatus.setImageResource(R.drawable.meet_baby_online);
                } else if ("busy".equals(baby.status)) {
                    h.onlineStatus.setImageResource(R.drawable.meet_baby_busy);
                } else {
                    h.onlineStatus.setImageResource(0);
                }

            }else {
                FooterViewHolder h = (FooterViewHolder) holder;
                TextView textView = (TextView) h.itemView;
                // The footer text shows only when users are present, so an empty grid has a blank
                // footer.
                if (babies != null && !babies.isEmpty()) {
                    textView.setText(R.string.meet_baby_footer);
                } else {
                    textView.setText("");
                }
            }
        }

        /**
         * True when the footer is the only item, meaning no users are loaded.
         */
        public boolean isEmpty() {
            return getItemCount() == 1;
        }
    }

}
