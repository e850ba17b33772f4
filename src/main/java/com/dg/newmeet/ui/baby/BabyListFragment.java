/*
 * Shows user summaries in a two-column grid with a full-width footer as the last item, and
 * supports pull-to-refresh and exposure reporting. loadBabies replaces mDatas in place on success
 * and stores the refresh time in ConfigPrefs, and reloadBabies reloads on resume or unhide only
 * when that time is more than three minutes old. reportVisibleBabies sends the ids of on-screen
 * items when scrolling stops, on resume or unhide, and once 500 ms after a successful load while
 * isFirstLoad is set. Tapping an item opens its detail screen and reports a click.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseFragment;
import com.dg.newmeet.utils.CountryUtils;
import com.bumptech.glide.Glide;
import com.videochat.livechat.wemeet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BabyListFragment extends BaseFragment {
	private GridLayoutManager mLayoutManager;
	private SwipeRefreshLayout mRefreshLayout;
	private RecyclerView mRecyclerView;
	private TextView mEmptyView;
	private BabyAdapter mBabyAdapter;
	/**
	 * Never null in this class; loadBabies clears and refills this same list so the adapter always
	 * reads one instance.
	 */
	private List<UserSummary> mDatas = new ArrayList<>();
	/**
	 * Stays true while mDatas is empty, because reportVisibleBabies returns before clearing it; it
	 * gates the delayed report in loadBabies.
	 */
	private boolean isFirstLoad = true;

	private class BabyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// View type 2 is the footer at the end of the list
			if (viewType == 2) {
				return new FooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_baby_list_footer, parent, false));
			} else {
				return new BabyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_baby_item, parent, false));
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof BabyHolder) {
				BabyHolder bh = (BabyHolder)holder;
				UserSummary baby = mDatas.get(position);

				if (!TextUtils.isEmpty(baby.avatar)) {
					// The avatar field may hold several comma-separated URLs; only the first,
					// trimmed, is loaded, e.g. "u1, u2" loads "u1".
					String[] avatars = baby.avatar.split(",");
					Glide.with(MeetApp.getContext()).load(avatars[0].trim()).placeholder(R.drawable.meet_baby_placeholder)
							.error(R.drawable.meet_baby_placeholder).centerCrop().dontAnimate().into(bh.vAvatar);
				} else {
					bh.vAvatar.setImageResource(R.drawable.meet_baby_placeholder);
				}
				bh.vCountryFlag.setImageResource(CountryUtils.getCountryIcon(baby.country));

				bh.vCountryName.setText(CountryUtils.getCountryName(baby.country));

				bh.vAge.setText(baby.age);

				bh.vName.setText(baby.nickName);

				if ("online".equals(baby.status)) {
					bh.vStatusIcon.setImageResource(R.drawable.meet_baby_online);
				} else if ("busy".equals(baby.status)) {
					bh.vStatusIcon.setImageResource(R.drawable.meet_baby_busy);
				} else {
					bh.vStatusIcon.setImageResource(0);
				}
			} else if (holder instanceof FooterHolder) {
				FooterHolder fh = (FooterHolder)holder;
				TextView textView = (TextView)fh.itemView;
				// The footer text stays empty while there is no data, so only the empty view
				// carries a message.
				if (mDatas != null && !mDatas.isEmpty()) {
					textView.setText(R.string.meet_baby_footer);
				} else {
					textView.setText("");
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			// The last position is always the footer; with no data the count is 1 and position 0
			// is the footer.
			if (position == getItemCount() - 1) {
				return 2;
			} else {
				return 1;
			}
		}

		@Override
		public int getItemCount() {
			// One extra slot for the footer, e.g. 4 users give 5 items with the footer at position
			// 4.
			return mDatas != null ? mDatas.size() + 1 : 1;
		}

		public boolean isEmpty() {
			// True when only the footer is present.
			return getItemCount() == 1;
		}
	}

	private class BabyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView vAvatar;
		ImageView vCountryFlag;
		TextView vCountryName;
		TextView vAge;
		TextView vName;
		ImageView vStatusIcon;

		public BabyHolder(View itemView) {
			super(itemView);
			vAvatar = itemView.findViewById(R.id.iv_icon);
			vCountryFlag = itemView.findViewById(R.id.iv_country);
			vCountryName = itemView.findViewById(R.id.tv_country);
			vAge = itemView.findViewById(R.id.tv_age);
			vName = itemView.findViewById(R.id.tv_name);
			vStatusIcon = itemView.findViewById(R.id.iv_online_status);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			openBabyDetail(getAdapterPosition());
		}
	}

	private class FooterHolder extends RecyclerView.ViewHolder {

		public FooterHolder(View itemView) {
			super(itemView);
		}
	}

	private void openBabyDetail(int position) {
		// Rejects -1 from getAdapterPosition and the footer position, which equals mDatas.size().
		if (position < 0 || position >= mDatas.size()) {
			return;
		}

		UserSummary baby = mDatas.get(position);
		BabyInfoActivity.start(getActivity(), baby, "baby_fragment");

		// 点击详情埋点
		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("baby_id", baby.userId);
		StatReporter.reportClick("m_baby", "p_baby", attrs);
	}

	private void reloadBabies() {
		// Reload only when the last load is older than three minutes
		long lastLoadTime = ConfigPrefs.getBabyLastRefreshTime();
		// A stored time of 0 means no successful load has been recorded yet, and then nothing
		// reloads here. Example: loaded 200,000 ms ago exceeds 180,000 ms, so it reloads.
		if (lastLoadTime != 0 && System.currentTimeMillis() - lastLoadTime > 3 * 60 * 1000) {
			loadBabies();
		}
	}

	private void reportVisibleBabies() {
		if (mDatas == null || mDatas.isEmpty()) {
			return;
		}
		int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
		int lastVisible = mLayoutManager.findLastVisibleItemPosition();
		StringBuilder builder = new StringBuilder();
		// lastVisible may reach the footer index (size), which the loop skips by breaking; e.g.
		// size 4 with positions 2..4 visible reports the ids at 2 and 3. When the range check
		// fails, an empty id string is still reported.
		if (firstVisible >= 0 && lastVisible < mDatas.size() + 1) {
			for (int i = firstVisible; i <= lastVisible; ++i) {
				if (i >= mDatas.size()) {
					break;
				} else {
					builder.append(mDatas.get(i).userId).append(",");
				}
			}
		}

		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("baby_id", builder.toString());
		StatReporter.reportShow("m_baby", "p_baby", attrs);

		isFirstLoad = false;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fgmt_baby, container, false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			reloadBabies();
			reportVisibleBabies();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadBabies();
		reportVisibleBabies();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRefreshLayout = view.findViewById(R.id.refresh_layout);
		mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
		mEmptyView = view.findViewById(R.id.tv_empty);

		mRecyclerView = view.findViewById(R.id.baby_recycler_view);

		mBabyAdapter = new BabyAdapter();
		mLayoutManager = new GridLayoutManager(getActivity(), 2);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The footer takes both spans so it sits on its own full-width row.
				if (position == mBabyAdapter.getItemCount() - 1) {
					return 2;
				} else {
					return 1;
				}
			}
		});

		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				int pos = parent.getChildAdapterPosition(view);
				// Even positions pad 5 on the right and odd positions 5 on the left, giving a
				// 10-pixel gap between the columns and 10 below each row; -1 from
				// getChildAdapterPosition falls into the odd branch.
				if (pos % 2 == 0) {
					outRect.set(0, 0, 5, 10);
				} else {
					outRect.set(5, 0, 0, 10);
				}
			}
		});

		mRecyclerView.setAdapter(mBabyAdapter);
		// 上报曝光
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Reports only once scrolling settles, not for every item scrolled past.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					reportVisibleBabies();
				}
			}
		});

		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadBabies();
			}
		});

		// Shows the spinner for the initial load, which has no pull gesture to start it.
		mRefreshLayout.setRefreshing(true);
		loadBabies();
	}

	private void loadBabies() {
		BabyApi api = ApiClient.createService(BabyApi.class);
		enqueueRequest(api.getBabyList(), new ResponseCallback<List<UserSummary>>() {
			@Override
			public void onSuccess(List<UserSummary> userSummaries) {
				if (getActivity() == null || getActivity().isFinishing() || !isAdded() || isRemoving()) {
					return;
				}
				mRefreshLayout.setRefreshing(false);
				if (userSummaries != null) {
					// A null body keeps the current items; otherwise the list is refilled in
					// place.
					mDatas.clear();
					mDatas.addAll(userSummaries);
					mBabyAdapter.notifyDataSetChanged();
				}
				mEmptyView.setVisibility(mBabyAdapter.isEmpty() ? View.VISIBLE : View.GONE);

				// Recorded on every success, which is what reloadBabies compares against.
				ConfigPrefs.setBabyLastRefreshTime(System.currentTimeMillis());

				if (isFirstLoad) {
					// The delay gives the grid time to lay out the new items before the visible
					// positions are read.
					mEmptyView.postDelayed(() -> {
						reportVisibleBabies();
					}, 500);
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				if (getActivity() == null || getActivity().isFinishing() || !isAdded() || isRemoving()) {
					return;
				}
				mRefreshLayout.setRefreshing(false);
				mEmptyView.setVisibility(mBabyAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
	}
}
