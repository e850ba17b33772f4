/*
 * Shows the coin records for one day, named by the "day" string extra, in a vertical list with
 * pull-to-refresh. onCreate wires up the GiftViewModel, the ViewSwitcher and a ListAdapter.
 * loadGifts then observes the view model's LiveData and maps each Resource status onto the refresh
 * spinner, the switcher and the adapter's list. When a row is bound, its display number and
 * formatted time are written back into the CoinRecord. Without a non-null "day" extra the screen
 * closes at once.
 */
package com.dg.newmeet.ui.baby.gift;

import android.content.Intent;
import android.os.Bundle;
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
import com.dg.newmeet.network.response.CoinRecord;
import com.dg.newmeet.ui.BaseToolbarActivity;
import com.dg.newmeet.ui.widget.ViewSwitcher;
import com.dg.newmeet.utils.callback.ItemComparator;
import com.videochat.livechat.wemeet.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BabyDailyGiftActivity extends BaseToolbarActivity {

    private GiftViewModel viewModel;
    private ViewSwitcher viewSwitcher;
    private SwipeRefreshLayout refreshLayout;
    private BabyDailyGiftAdapter adapter;

    /**
     * Returns false as soon as ctime or coins differ; when both match, the result is true only if
     * the two arguments are the same object, so equal-valued records from a new response still
     * count as different.
     */
    private ItemComparator<CoinRecord, CoinRecord> itemComparator = (oldItem, newItem) -> {
        if (oldItem.ctime != newItem.ctime) {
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
        // The ViewModel is scoped to this activity, so the same instance is returned across
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(GiftViewModel.class);
        viewSwitcher = findViewById(R.id.view_switcher);
        refreshLayout = findViewById(R.id.refresh_layout);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Item identity and content checks both use the same comparator
        recyclerView.setAdapter(adapter = new BabyDailyGiftAdapter(new DiffUtil.ItemCallback<CoinRecord>() {
            @Override
            public boolean areItemsTheSame(CoinRecord oldItem, CoinRecord newItem) {
                return itemComparator.isSame(oldItem, newItem);
            }

            @Override
            public boolean areContentsTheSame(CoinRecord oldItem, CoinRecord newItem) {
                return itemComparator.isSame(oldItem, newItem);
            }
        }));
        Intent intent = getIntent();
        if (intent != null) {
            String day = intent.getStringExtra("day");
            if (day != null) {
                // The refresh listener captures the same day, so a pull repeats the request for
                // that day.
                refreshLayout.setOnRefreshListener(() -> loadGifts(day));
                loadGifts(day);
                setTitleRes(R.string.streamer_setting_rush_weekly_gift_history);
                return;
            }
        }
        // Reached when there is no intent or no "day" extra; nothing is loaded in that case.
        finish();
    }

    private void loadGifts(String day) {
        viewModel.getDailyGifts(day).observe(this, resource -> {
            if (resource == null) {
                return;
            }
            // LOADING shows the list container and the spinner, even when the list is still empty.
            if (resource.getStatus() == Resource.Status.LOADING) {
                viewSwitcher.showView(R.id.refresh_layout);
                refreshLayout.setRefreshing(true);
            } else if (resource.getStatus() == Resource.Status.ERROR) {
                refreshLayout.setRefreshing(false);
                // On ERROR the empty view replaces the list only if nothing has been shown yet;
                // rows from an earlier success stay visible.
                if (adapter.getCurrentList().isEmpty()) {
                    viewSwitcher.showView(R.id.tv_empty_view);
                }
            } else {
                viewSwitcher.showView(R.id.refresh_layout);
                refreshLayout.setRefreshing(false);
                // Any status other than LOADING or ERROR is treated as success; the data goes to
                // the ListAdapter, which diffs it against the current list using the comparator
                // above.
                adapter.submitList(resource.getData());
            }
        });
    }

    private static class BabyDailyGiftAdapter extends ListAdapter<CoinRecord, BabyDailyGiftAdapter.DailyGiftViewHolder> {

        /**
         * The pattern gives month-day and hour:minute in the device's default locale and time
         * zone; one formatter serves every row of this adapter.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

        private BabyDailyGiftAdapter(@NonNull DiffUtil.ItemCallback<CoinRecord> diffCallback) {
            super(diffCallback);
        }

        @Override
        public void onBindViewHolder(@NonNull DailyGiftViewHolder vh, int position) {
            // The number is written back into the record, so it changes whenever the row is
            // rebound. With getItemCount() at 5, row 0 gets 5 and row 4 gets 1.
            CoinRecord item = getItem(position);
            // Numbered from the item count downwards
            item.position = getItemCount() - position;
            vh.bind(position, item);
        }

        @NonNull
        @Override
        public DailyGiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recv_gift_history, parent, false);
            return new DailyGiftViewHolder(view);
        }

        private class DailyGiftViewHolder extends RecyclerView.ViewHolder {

            TextView indexView;
            TextView coinView;
            TextView timeView;

            public DailyGiftViewHolder(@NonNull View itemView) {
                super(itemView);
                indexView = itemView.findViewById(R.id.tv_index);
                coinView = itemView.findViewById(R.id.tv_coin);
                timeView = itemView.findViewById(R.id.tv_time);
            }

            public void bind(int position, CoinRecord item) {
                // Shows the number stored by onBindViewHolder, not the position argument.
                indexView.setText(itemView.getContext().getString(R.string.label_index, item.position));
                coinView.setText(String.valueOf(item.coins));
                // The formatted time is cached on the record, so each record is formatted at most
                // once; Date reads ctime as milliseconds since the epoch.
                if (item.formattedTime != null) {
                    timeView.setText(item.formattedTime);
                } else {
                    timeView.setText(item.formattedTime = dateFormat.format(new Date(item.ctime)));
                }
            }
        }
    }
}
