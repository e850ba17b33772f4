/*
 * Lists per-day video durations for the week and opens BabyDailyVideoHistoryActivity for the
 * tapped day. WeeklyVideoAdapter is static, so onCreate passes it a diff callback built from the
 * activity's itemComparator and registers the row click handler. loadWeeklyVideos maps the view
 * model's Resource states onto the ViewSwitcher and the refresh spinner. Each row caches its
 * formatted weekday label on its DailyDuration item.
 */
package com.dg.newmeet.ui.baby.video;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.DailyDuration;
import com.dg.newmeet.ui.BaseToolbarActivity;
import com.dg.newmeet.ui.widget.ViewSwitcher;
import com.dg.newmeet.utils.DateUtils;
import com.dg.newmeet.utils.callback.ItemClickListener;
import com.dg.newmeet.utils.callback.ItemComparator;
import com.videochat.livechat.wemeet.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BabyWeeklyVideoActivity extends BaseToolbarActivity {
    private ViewSwitcher viewSwitcher;
    private SwipeRefreshLayout refreshLayout;
    private WeeklyVideoAdapter adapter;
    private BabyVideoViewModel viewModel;
    /**
     * day is compared null-safely with TextUtils.equals, but the closing == means only the very
     * same object matches, so newly fetched items always count as different rows.
     */
    private ItemComparator<DailyDuration,DailyDuration> itemComparator = (oldItem, newItem) -> {
        if (!TextUtils.equals(oldItem.day, newItem.day)){
            return false;
        }
        if (oldItem.duration != newItem.duration){
            return false;
        }
        return oldItem == newItem;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(BabyVideoViewModel.class);
        viewSwitcher = findViewById(R.id.view_switcher);
        refreshLayout = findViewById(R.id.refresh_layout);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,false));
        recyclerView.setAdapter(adapter = new WeeklyVideoAdapter(new DiffUtil.ItemCallback<DailyDuration>() {
            @Override
            public boolean areItemsTheSame(DailyDuration oldItem, DailyDuration newItem) {
                return itemComparator.isSame(oldItem,newItem);
            }

            @Override
            public boolean areContentsTheSame(DailyDuration oldItem, DailyDuration newItem) {
                return itemComparator.isSame(oldItem,newItem);
            }
        }));
        // pos is the holder's adapter position and indexes the adapter's current list, so it
        // refers to the tapped row in the list currently shown.
        adapter.setOnItemClickListener((view,pos) -> {
            Intent intent = new Intent(BabyWeeklyVideoActivity.this,BabyDailyVideoHistoryActivity.class);
            // The day string travels as the "day" extra that the daily screen reads; a null day
            // makes that screen finish at once.
            intent.putExtra("day",adapter.getCurrentList().get(pos).day);
            startActivity(intent);
        });
        // Refresh reruns the same load, and each call observes a new LiveData from the view model.
        refreshLayout.setOnRefreshListener(this::loadWeeklyVideos);
        loadWeeklyVideos();
        setTitleRes(R.string.streamer_setting_rush_weekly_video_history);
    }

    private void loadWeeklyVideos() {
        viewModel.getWeeklyVideos().observe(this, listResource -> {
            if (listResource == null){
                return;
            }
            if (listResource.getStatus() == Resource.Status.LOADING){
                viewSwitcher.showView(R.id.refresh_layout);
                refreshLayout.setRefreshing(true);
                return;
            }
            // An error leaves rows that are already shown in place, and falls back to the empty
            // view only when the list is empty.
            if (listResource.getStatus() == Resource.Status.ERROR){
                refreshLayout.setRefreshing(false);
                if (adapter.getCurrentList().isEmpty()){
                    viewSwitcher.showView(R.id.tv_empty_view);
                    return;
                }
            }else {
                viewSwitcher.showView(R.id.refresh_layout);
                refreshLayout.setRefreshing(false);
                adapter.submitList(listResource.getData());
            }
        });
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.layout_content_list;
    }

    /**
     * Static, so it holds no reference to the activity; clicks go through clickListener, which
     * stays null until setOnItemClickListener is called.
     */
    private static class WeeklyVideoAdapter extends ListAdapter<DailyDuration, WeeklyVideoAdapter.WeeklyVideoViewHolder> {
        private ItemClickListener<View> clickListener;

        private WeeklyVideoAdapter(DiffUtil.ItemCallback<DailyDuration> callback) {
            super(callback);
        }

        @Override
        public void onBindViewHolder(WeeklyVideoAdapter.WeeklyVideoViewHolder holder, int position) {
            holder.bind(position, getItem(position));
        }

        public void setOnItemClickListener(ItemClickListener<View> listener){
            this.clickListener = listener;
        }

        @Override
        public WeeklyVideoAdapter.WeeklyVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_baby_weekly_video_history,parent,false);
            return new WeeklyVideoViewHolder(view);
        }

        /**
         * Non-static within the adapter, so onClick reads the adapter's current clickListener.
         */
        private class WeeklyVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView dateView;
            TextView durationView;
            /**
             * dateParser reads the day string in year-month-day form; dayFormatter writes the full
             * weekday name followed by month-day, both in the device's default locale.
             */
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE, MM-dd",Locale.getDefault());
            public WeeklyVideoViewHolder(View itemView) {
                super(itemView);
                dateView = itemView.findViewById(R.id.tv_video_date);
                durationView = itemView.findViewById(R.id.tv_video_duration);
                itemView.setOnClickListener(this);
            }

            public void bind(int pos, DailyDuration item) {
                durationView.setText(DateUtils.formatDuration(item.duration));
                // dateText is computed once per item object and reused on later binds.
                if (item.dateText != null){
                    dateView.setText(item.dateText);
                }else {
                    // If parsing throws ParseException, only a stack trace is printed: dateText
                    // stays null so the next bind tries again, and dateView keeps the text it
                    // already held.
                    try {
                        Date date = dateParser.parse(item.day);
                        item.dateText = dayFormatter.format(date);
                        dateView.setText(item.dateText);
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // The listener is optional. Clicks are ignored until setOnItemClickListener is
                // called, and while the row has no adapter position during a re-layout.
                if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION){
                    clickListener.onItemClick(v,getAdapterPosition());
                }
            }
        }
    }
}
