/*
 * Lists received gift transactions in a pull-to-refresh RecyclerView. Loads start when the
 * HistoryViewModel refresh trigger emits true or the user pulls to refresh; each load replaces the
 * previous request's LiveData and, on success, swaps the whole list into the adapter. The empty
 * view is shown whenever the adapter is empty after a success or an error. GiftHistoryAdapter
 * numbers rows from the item count down to 1 and shows each row's coins and time.
 */
package com.dg.newmeet.ui.baby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.network.NetworkOnlyResource;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.CoinTransaction;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.BaseRecyclerAdapter;
import com.dg.newmeet.utils.HistoryViewModel;
import com.videochat.livechat.wemeet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BabyGiftListActivity extends BaseActivity {

    private HistoryViewModel viewModel;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView giftList;
    private TextView emptyView;
    private LiveData<Resource<List<CoinTransaction>>> giftLiveData;

    private GiftHistoryAdapter adapter;
    /**
     * Reused buffer whose contents are replaced on each successful load before being passed to the
     * adapter.
     */
    private List<CoinTransaction> gifts = new ArrayList<>();

    private void initViews() {
        findViewById(R.id.common_toolbar_back)
                .setOnClickListener(v -> finish());
        ((TextView)findViewById(R.id.common_toolbar_title))
                .setText(R.string.title_recv_gift_history);

        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        giftList = findViewById(R.id.listview);
        emptyView = findViewById(R.id.tv_empty_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter = new GiftHistoryAdapter(this);
        giftList.setLayoutManager(layoutManager);
        giftList.setAdapter(adapter);

        // A pull to refresh starts a new load directly, without going through the view model
        // trigger.
        refreshLayout.setOnRefreshListener(() -> loadGifts());
    }

    private void observeRefresh() {
        // Only a true value starts a load; false emissions are ignored.
        viewModel.getRefreshTrigger().observe(this, shouldRefresh ->{
            if (shouldRefresh) {
                loadGifts();
            }
        });
    }

    private void loadGifts() {
        // Observers of the previous request are removed first, so a slower earlier response cannot
        // overwrite the list from a newer one.
        if (giftLiveData != null) {
            giftLiveData.removeObservers(this);
        }
        giftLiveData = NetworkOnlyResource.fetch(BabyApi.class, BabyApi::getGiftList);

        giftLiveData.observe(this, resource -> {
            // Resource states other than success and error take neither branch, so the spinner
            // keeps running.
            if (Resource.isSuccess(resource)) {
                refreshLayout.setRefreshing(false);

                gifts.clear();
                gifts.addAll(resource.getData());
                adapter.replaceItems(gifts);

                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            } else if (Resource.isError(resource)) {
                refreshLayout.setRefreshing(false);
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedState) {
        BaseActivity.setLightStatusBar(this,true);

        super.onCreate(savedState);
        setContentView(R.layout.activity_baby_gift_list);

        viewModel = new ViewModelProvider(this).get(HistoryViewModel.class);
        initViews();
        // The spinner shows from the start, but a load only begins once the refresh trigger emits
        // true.
        refreshLayout.setRefreshing(true);
        observeRefresh();
    }

    private static class GiftHistoryAdapter extends BaseRecyclerAdapter <CoinTransaction> {

        GiftHistoryAdapter(Context context) {
            super(context);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_recv_gift_history,parent,false);
            return new GiftHistoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GiftHistoryViewHolder viewHolder = (GiftHistoryViewHolder) holder;

            CoinTransaction item = getItem(position);
            // Rows count down from the total: with 10 items, position 0 shows 10 and position 9
            // shows 1; the number is written into the item on every bind.
            item.position = getItemCount() - position;
            viewHolder.bind(item);
        }

        private class GiftHistoryViewHolder extends ItemViewHolder {

            TextView indexText;
            TextView timeText;
            TextView coinText;

            GiftHistoryViewHolder(View itemView) {
                super(itemView);

                bindViews();
            }

            private void bindViews() {
                indexText = itemView.findViewById(R.id.tv_index);
                coinText = itemView.findViewById(R.id.tv_coin);
                timeText = itemView.findViewById(R.id.tv_time);
            }

            private void bind(CoinTransaction item) {
                // The index text is the label_index resource formatted with the item's stored
                // position.
                indexText.setText(GiftHistoryAdapter.this.context.getString(R.string.label_index,item.position));
                coinText.setText(String.valueOf(item.coins));
                // ctime is passed to Date as milliseconds since the epoch and shown without the
                // year, in the default locale.
                SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                String time = format.format(new Date(item.ctime));
                timeText.setText(time);
            }
        }
    }
}
