/*
 * Lists per-day coin totals for the week and opens BabyDailyGiftActivity for the day the user
 * taps. onCreate builds the adapter, sets a click listener that reads the day from the adapter's
 * current list, and starts the first load; a pull-to-refresh repeats the load. loadWeeklyGifts
 * observes the view model's weekly LiveData and moves the refresh spinner, the ViewSwitcher and
 * the adapter list through the LOADING, ERROR and success states. Each row shows the coin count
 * and a weekday label parsed from the record's day string, which is cached on the record after the
 * first bind.
 */
package com.dg.newmeet.ui.baby.gift;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.DailyCoins;
import com.dg.newmeet.ui.BaseToolbarActivity;
import com.dg.newmeet.ui.widget.ViewSwitcher;
import com.dg.newmeet.utils.callback.ItemClickListener;
import com.dg.newmeet.utils.callback.ItemComparator;
import com.videochat.livechat.wemeet.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BabyWeeklyGiftActivity extends BaseToolbarActivity {

    private GiftViewModel viewModel;
    private ViewSwitcher viewSwitcher;
    private SwipeRefreshLayout refreshLayout;
    private BabyWeeklyGiftAdapter adapter;

    /**
     * Rows match only when day (compared null-aware by TextUtils.equals) and coins agree and both
     * arguments are the same object, so a reloaded list with equal values is treated as all new
     * items.
     */
    private ItemComparator<DailyCoins, DailyCoins> itemComparator = (oldItem, newItem) -> {
        if (!TextUtils.equals(oldItem.day, newItem.day)) {
            return false;
        }
        if (oldItem.coins != newItem.coins) {
            return false;
        }
        return oldItem == newItem;
    };

    @Override
    public int getContentLayoutId() {
        return R.layout.layout_content_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(GiftViewModel.class);
        viewSwitcher = findViewById(R.id.view_switcher);
        refreshLayout = findViewById(R.id.refresh_layout);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Item identity and content checks both use the same comparator
        recyclerView.setAdapter(adapter = new BabyWeeklyGiftAdapter(new DiffUtil.ItemCallback<DailyCoins>() {
            @Override
            public boolean areItemsTheSame(DailyCoins oldItem, DailyCoins newItem) {
                return itemComparator.isSame(oldItem, newItem);
            }

            @Override
            public boolean areContentsTheSame(DailyCoins oldItem, DailyCoins newItem) {
                return itemComparator.isSame(oldItem, newItem);
            }
        }));
        // The position comes from getAdapterPosition in the view holder, so it indexes the list
        // the adapter currently shows; the day is sent as the "day" extra, and
        // BabyDailyGiftActivity finishes at once if that extra is null.
        adapter.setOnItemClickListener((view, position) -> {
            Intent intent = new Intent(this, BabyDailyGiftActivity.class);
            intent.putExtra("day", adapter.getCurrentList().get(position).day);
            startActivity(intent);
        });
        // Each pull calls loadWeeklyGifts again, which asks the view model for a new LiveData and
        // observes it.
        refreshLayout.setOnRefreshListener(this::loadWeeklyGifts);
        loadWeeklyGifts();
        setTitleRes(R.string.streamer_setting_rush_weekly_gift_history);
    }

    private void loadWeeklyGifts() {
        viewModel.getWeeklyGifts().observe(this, resource -> {
            if (resource == null) {
                return;
            }
            if (resource.getStatus() == Resource.Status.LOADING) {
                viewSwitcher.showView(R.id.refresh_layout);
                refreshLayout.setRefreshing(true);
            } else if (resource.getStatus() == Resource.Status.ERROR) {
                refreshLayout.setRefreshing(false);
                // An error keeps the rows from an earlier success; the empty view appears only
                // when the list has no rows.
                if (adapter.getCurrentList().isEmpty()) {
                    viewSwitcher.showView(R.id.tv_empty_view);
                }
            } else {
                viewSwitcher.showView(R.id.refresh_layout);
                refreshLayout.setRefreshing(false);
                // Everything that is neither LOADING nor ERROR is treated as success and diffed
                // against the current list.
                adapter.submitList(resource.getData());
            }
        });
    }

    private static class BabyWeeklyGiftAdapter extends ListAdapter<DailyCoins, BabyWeeklyGiftAdapter.WeeklyGiftViewHolder> {

        /**
         * Set from onCreate and read by each view holder at tap time, so a later call changes the
         * target for every row.
         */
        private ItemClickListener<View> clickListener;

        private BabyWeeklyGiftAdapter(@NonNull DiffUtil.ItemCallback<DailyCoins> diffCallback) {
            super(diffCallback);
        }

        @Override
        public void onBindViewHolder(@NonNull WeeklyGiftViewHolder vh, int position) {
            vh.bind(position, getItem(position));
        }

        public void setOnItemClickListener(ItemClickListener<View> clickListener) {
            this.clickListener = clickListener;
        }

        @NonNull
        @Override
        public WeeklyGiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_baby_weekly_gift, parent, false);
            return new WeeklyGiftViewHolder(view);
        }

        private class WeeklyGiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Formatters are created per view holder: dayFormat reads the year-month-day day
             * string, and weekFormat renders it as the full weekday name plus month-day in the
             * default locale.
             */
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat weekFormat = new SimpleDateFormat("EEEE, MM-dd", Locale.getDefault());
            TextView countView;
            TextView dateView;

            public WeeklyGiftViewHolder(@NonNull View itemView) {
                super(itemView);
                countView = itemView.findViewById(R.id.tv_gift_count);
                dateView = itemView.findViewById(R.id.tv_gift_date);
                itemView.setOnClickListener(this);
            }

            public void bind(int position, DailyCoins item) {
                countView.setText(String.valueOf(item.coins));
                // dateText caches the weekday label on the record, so later binds skip the parse.
                if (item.dateText != null) {
                    dateView.setText(item.dateText);
                } else {
                    try {
                        Date date = dayFormat.parse(item.day);
                        dateView.setText(item.dateText = weekFormat.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }


            @Override
            public void onClick(View v) {
                // Taps made before a listener is set, or while the row has no adapter position
                // during a re-layout, are dropped.
                if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }
    }
}
