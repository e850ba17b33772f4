/*
 * Lists the user's video call records in a pull-to-refresh list with an empty-state label,
 * numbering rows from the record count down to 1. Loading starts when the view model's refresh
 * trigger emits true and again on each swipe. Every load replaces the previous LiveData and its
 * observer, then fills the adapter from the new result. onCreate turns the spinner on before
 * observing, so it shows until the first success or error.
 */
package com.dg.newmeet.ui.baby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.network.NetworkOnlyResource;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.CallTimeRecord;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.BaseRecyclerAdapter;
import com.dg.newmeet.utils.DateUtils;
import com.dg.newmeet.utils.HistoryViewModel;
import com.videochat.livechat.wemeet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BabyVideoHistoryActivity extends BaseActivity {
    
    private RecyclerView listView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private HistoryAdapter adapter;
    private HistoryViewModel viewModel;
    private MutableLiveData<Resource<List<CallTimeRecord>>> historyLiveData;
    
    /**
     * The activity's copy of the last successful result; it is cleared and refilled on each
     * success.
     */
    private List<CallTimeRecord> items = new ArrayList<>();
    
    private void initViews() {
        findViewById(R.id.common_toolbar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.common_toolbar_title)).setText(R.string.title_video_details);
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        listView = findViewById(R.id.listview);
        emptyView = findViewById(R.id.tv_empty_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter = new HistoryAdapter(this);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        // Swipe-to-refresh calls the same loader as the refresh trigger.
        refreshLayout.setOnRefreshListener(this::loadHistory);
    }
    
    private void observeLogin() {
        // Only true values start a load; false is ignored, and the spinner set in onCreate keeps
        // running until some load finishes.
        viewModel.getRefreshTrigger().observe(this, shouldRefresh -> {
            if (shouldRefresh) {
                loadHistory();
            }
        });
    }
    
    private void loadHistory() {
        // Drops the observer on the previous request so a late response cannot overwrite a newer
        // one.
        if (null != historyLiveData) {
            historyLiveData.removeObservers(this);
        }
        historyLiveData = NetworkOnlyResource.fetch(BabyApi.class, BabyApi::getDurationList);
        historyLiveData.observe(this, listResource -> {
            // Loading states match neither branch, so the spinner keeps running until success or
            // error; an error keeps the rows already shown.
            if (Resource.isSuccess(listResource)) {
                refreshLayout.setRefreshing(false);
                items.clear();
                items.addAll(listResource.getData());
                adapter.replaceItems(items);
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            } else if (Resource.isError(listResource)) {
                refreshLayout.setRefreshing(false);
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.setLightStatusBar(this, true);
        setContentView(R.layout.activity_baby_video_history);
        viewModel = new ViewModelProvider(this).get(HistoryViewModel.class);
        initViews();
        refreshLayout.setRefreshing(true);
        observeLogin();
    }
    
    private static class HistoryAdapter extends BaseRecyclerAdapter<CallTimeRecord> {
        
        HistoryAdapter(Context context) {
            super(context);
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_duration, parent, false);
            return new DurationViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DurationViewHolder durationViewHolder = (DurationViewHolder) holder;
            CallTimeRecord record = getItem(position);
            // Rows are numbered from the count down: with 5 records, position 0 shows 5 and
            // position 4 shows 1. The number is written onto the record before binding.
            record.position = getItemCount() - position;
            durationViewHolder.bind(record);
        }
        
        private class DurationViewHolder extends ItemViewHolder {
            
            TextView indexView;
            TextView durationView;
            TextView timeView;
            
            DurationViewHolder(View itemView) {
                super(itemView);
                bindViews();
            }
            
            private void bindViews() {
                indexView = itemView.findViewById(R.id.tv_index);
                durationView = itemView.findViewById(R.id.tv_duration);
                timeView = itemView.findViewById(R.id.tv_time);
            }
            
            private void bind(CallTimeRecord record) {
                indexView.setText(context.getString(R.string.label_index, record.position));
                durationView.setText(DateUtils.formatDuration(record.duration));
                // stime is treated as epoch milliseconds and shown as month-day hour:minute in the
                // device's default locale and time zone.
                String time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                        .format(new Date(record.stime));
                timeView.setText(time);
            }
        }
    }
}
