/*
 * Shows one day's call records as a list, for the day named by the "day" extra of the launching
 * intent. onCreate sets up the list, then loadDailyVideos observes
 * BabyVideoViewModel.getDailyVideos. The Resource states it receives switch a ViewSwitcher between
 * the list container and an empty view, and turn the pull-to-refresh spinner on and off.
 * DailyVideoAdapter numbers rows from the bottom up and caches each record's formatted start time
 * on the record itself.
 */
package com.dg.newmeet.ui.baby.video;

import android.content.Intent;
import android.os.Bundle;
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
import com.dg.newmeet.network.response.CallRecord;
import com.dg.newmeet.ui.BaseToolbarActivity;
import com.dg.newmeet.ui.widget.ViewSwitcher;
import com.dg.newmeet.utils.DateUtils;
import com.dg.newmeet.utils.callback.ItemComparator;
import com.videochat.livechat.wemeet.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BabyDailyVideoHistoryActivity extends BaseToolbarActivity {
    private ViewSwitcher viewSwitcher;
    private SwipeRefreshLayout refreshLayout;
    private DailyVideoAdapter adapter;
    private BabyVideoViewModel viewModel;
    /**
     * Two records match only when they are the same object: the stime and duration checks just
     * return false early, and the final == decides. A freshly fetched list therefore never matches
     * the old rows, so DiffUtil treats every row as replaced.
     */
    private ItemComparator<CallRecord,CallRecord> itemComparator = (oldItem, newItem) -> {
        if (oldItem.stime != newItem.stime){
            return false;
        }
        if (oldItem.duration!= newItem.duration){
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
        recyclerView.setAdapter(adapter = new DailyVideoAdapter());
        Intent intent = getIntent();
        if (intent == null){
            finish();
            return;
        }
        // Without a day there is nothing to request, so the screen closes instead of loading.
        String day = intent.getStringExtra("day");
        if (day == null){
            finish();
            return;
        }
        // Pull-to-refresh repeats the same load for the same day, and each call observes a new
        // LiveData built by the view model.
        refreshLayout.setOnRefreshListener(() -> loadDailyVideos(day));
        loadDailyVideos(day);
        setTitleRes(R.string.streamer_setting_rush_weekly_video_history);
    }

    /**
     * Maps each Resource state onto the spinner, the ViewSwitcher and the adapter, and ignores a
     * null value.
     */
    private void loadDailyVideos(String day){
        viewModel.getDailyVideos(day).observe(this, listResource -> {
            if (listResource == null){
                return;
            }
            if (listResource.getStatus() == Resource.Status.LOADING){
                viewSwitcher.showView(R.id.refresh_layout);
                refreshLayout.setRefreshing(true);
                return;
            }
            // On error the spinner stops. If no rows were ever shown, the empty view replaces the
            // list; otherwise the previous rows stay on screen untouched.
            if (listResource.getStatus() == Resource.Status.ERROR){
                refreshLayout.setRefreshing(false);
                if (adapter.getCurrentList().isEmpty()){
                    viewSwitcher.showView(R.id.tv_empty_view);
                    return;
                }
            }else {
                // Any status other than LOADING or ERROR is handled as success: the list is shown
                // again and submitList lets DiffUtil merge the new data.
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
     * A non-static inner class so that its diff callback can reach the activity's itemComparator,
     * which both callback methods use.
     */
    private class DailyVideoAdapter extends ListAdapter<CallRecord, DailyVideoAdapter.DailyVideoViewHolder> {

        private DailyVideoAdapter(){
            super(new DiffUtil.ItemCallback<CallRecord>() {
                @Override
                public boolean areItemsTheSame(CallRecord oldItem, CallRecord newItem) {
                    return itemComparator.isSame(oldItem,newItem);
                }

                @Override
                public boolean areContentsTheSame(CallRecord oldItem, CallRecord newItem) {
                    return itemComparator.isSame(oldItem,newItem);
                }
            });
        }

        @Override
        public void onBindViewHolder(DailyVideoViewHolder holder, int position) {
            CallRecord record = getItem(position);
            // Records are numbered in reverse list order
            record.position = getItemCount() - position;
            // bind shows record.position, not the position argument. For example, with 5 rows the
            // top row is labelled 5 and the bottom row 1. The number is written into the record
            // object on every bind.
            holder.bind(position,record);
        }

        @Override
        public DailyVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_duration,parent,false);
            return new DailyVideoViewHolder(view);
        }

        private class DailyVideoViewHolder extends RecyclerView.ViewHolder {
            TextView indexView;
            TextView timeView;
            TextView durationView;
            /**
             * Each view holder gets its own formatter, using the device's default locale.
             */
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            public DailyVideoViewHolder(View itemView) {
                super(itemView);
                indexView = itemView.findViewById(R.id.tv_index);
                timeView = itemView.findViewById(R.id.tv_time);
                durationView = itemView.findViewById(R.id.tv_duration);
            }

            public void bind(int position, CallRecord record) {
                indexView.setText(itemView.getContext().getString(R.string.label_index,record.position));
                durationView.setText(DateUtils.formatDuration(record.duration));
                // formattedDate is cached on the record, so each record object is formatted at
                // most once; a refreshed list brings new objects, which are formatted again.
                if (record.formattedDate != null){
                    timeView.setText(record.formattedDate);
                }else {
                    // stime goes to format(Object), which accepts a Date or a Number read as epoch
                    // milliseconds, and comes out as month-day hour:minute.
                    record.formattedDate = dateFormat.format(record.stime);
                    timeView.setText(record.formattedDate);
                }
            }
        }
    }
}
