/*
 * Shows a two-tab screen: a settings tab with the order-accepting switch, today's video duration
 * and gift count, and a tab listing users who liked this account together with their online
 * status. onViewCreated builds the views and loads once; onResume and becoming unhidden load
 * again. loadData sends two independent requests: the index request drives the switch, its label
 * and the stored preference, and the like request replaces mLikes and then starts
 * loadLikeStatuses, which writes each user's status into ContactInfo.formattedTime and rebinds the
 * list. The switch only changes through server responses, and ConfigPrefs keeps the last known
 * value.
 */
package com.dg.newmeet.ui.baby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.im.helper.ImageLoader;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.response.ContactInfo;
import com.dg.newmeet.network.response.VideoQuota;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseFragment;
import com.dg.newmeet.ui.CommonDialog;
import com.dg.newmeet.ui.baby.gift.BabyWeeklyGiftActivity;
import com.dg.newmeet.ui.baby.video.BabyWeeklyVideoActivity;
import com.dg.newmeet.utils.DateUtils;
import com.google.android.material.tabs.TabLayout;
import com.videochat.livechat.wemeet.R;

import java.util.HashMap;
import java.util.List;

public class BabyHomeFragment extends BaseFragment implements View.OnClickListener {
	private TabLayout mTabLayout;
	private View mSettingLayout;
	private View mLikeLayout;
	private SwipeRefreshLayout mRefreshLayout;
	private RecyclerView mLikeRecyclerView;
	private StreamerAdapter mStreamerAdapter;
	/**
	 * Null until the first successful like request; the adapter counts zero while it is null, and
	 * a later success replaces the whole reference.
	 */
	private List<ContactInfo> mLikes;
	private TextView mRushStateTv;
	private Switch mRushSwitch;
	private TextView mVideoTv;
	private TextView mGiftTv;
	private View mEmptyView;
	private TabLayout.Tab mLikeTab;
	/**
	 * Records whether mLikeTab is currently attached to mTabLayout, so updateLikeTab neither adds
	 * the tab twice nor removes a tab that is absent.
	 */
	private boolean mHasLikeTab = false;

	@SuppressLint("ClickableViewAccessibility")
	private void initViews(View parent) {
		mTabLayout = parent.findViewById(R.id.tab_layout);
		TabLayout.Tab tab = mTabLayout.newTab();
		tab.setText(R.string.tab_streamer_setting);
		mTabLayout.addTab(tab);
		// This tab is not added here; it only makes mLikeTab non-null so that updateLikeTab
		// proceeds and adds a fresh tab when boost is inactive.
		mLikeTab = mTabLayout.newTab();
		mLikeTab.setText(R.string.tab_streamer_like_me);
		// mHasLikeTab is still false at this point, so only the add branch can run, and that
		// branch does not touch mSettingLayout or mLikeLayout, which are assigned below.
		updateLikeTab();

		mSettingLayout = parent.findViewById(R.id.layout_streamer_setting);
		mLikeLayout = parent.findViewById(R.id.layout_streamer_like);

		mRefreshLayout = parent.findViewById(R.id.refresh_layout);
		mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
		mLikeRecyclerView = parent.findViewById(R.id.like_recycler_view);
		mLikeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mStreamerAdapter = new StreamerAdapter();
		mLikeRecyclerView.setAdapter(mStreamerAdapter);

		mRushStateTv = parent.findViewById(R.id.tv_rush);
		mRushSwitch = parent.findViewById(R.id.switch_rush);
		mVideoTv = parent.findViewById(R.id.tv_video_duration);
		mVideoTv.setOnClickListener(this);
		parent.findViewById(R.id.tv_video_duration_tip).setOnClickListener(this);
		mGiftTv = parent.findViewById(R.id.tv_gift_count);
		mGiftTv.setOnClickListener(this);
		parent.findViewById(R.id.tv_gift_tip).setOnClickListener(this);
		mEmptyView = parent.findViewById(R.id.tv_empty);

		parent.findViewById(R.id.tv_weekly_video_duration_history).setOnClickListener(this);
		parent.findViewById(R.id.imv_weekly_video_duration_arrow).setOnClickListener(this);
		parent.findViewById(R.id.tv_weekly_gift_history).setOnClickListener(this);
		parent.findViewById(R.id.imv_weekly_gift_arrow).setOnClickListener(this);

		// Shows the cached state straight away; the index response in loadData overwrites it with
		// the server's value.
		boolean enable = ConfigPrefs.isBabyAcceptOrderEnabled();
		mRushSwitch.setChecked(enable);
		updateRushLabel(enable);

		// The switch state only changes after the server confirms it
		mRushSwitch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP acts, and returning true for every event consumes the touch, so
				// the Switch never toggles itself. Turning off goes through a confirmation dialog,
				// while turning on sends the request at once.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mRushSwitch.isChecked()) {
						if (getActivity() != null) {
							new CommonDialog(getActivity(), () -> setRushEnabled(false)).show();
						}
					} else {
						setRushEnabled(true);
					}
				}
				return true;
			}
		});


		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Position 0 is always the settings tab; any other position is the like tab, which
				// exists only while boost is inactive.
				if (tab.getPosition() == 0) {
					mSettingLayout.setVisibility(View.VISIBLE);
					mLikeLayout.setVisibility(View.GONE);
				} else {
					mSettingLayout.setVisibility(View.GONE);
					mLikeLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});
	}

	/**
	 * 修改模特闯单状态
	 */
	private void setRushEnabled(final boolean enable) {
		// The server takes "ON" or "OFF"; loadData reads the state back by comparing it to "ON".
		String state = enable ? "ON" : "OFF";
		BabyApi api = ApiClient.createService(BabyApi.class);
		enqueueRequest(api.switchModel(state), new ResponseCallback<Object>() {
			@Override
			public void onSuccess(Object o) {
				// Skips UI and preference updates once the fragment is detached, because the views
				// may be gone.
				if (getActivity() == null || getActivity().isFinishing() || !isAdded() || isRemoving()) {
					return;
				}
				// The preference and switch change only on success; on failure the switch keeps
				// its previous position because the touch never toggled it.
				ConfigPrefs.setBabyAcceptOrderEnabled(enable);
				updateRushLabel(enable);
			}

			@Override
			public void onFailure(Throwable throwable) {
			}
		});
	}

	private void updateRushLabel(boolean enabled) {
		if (enabled) {
			mRushSwitch.setChecked(true);
			mRushStateTv.setText(R.string.streamer_setting_rush_state_on);
		} else {
			mRushSwitch.setChecked(false);
			mRushStateTv.setText(R.string.streamer_setting_rush_state_off);
		}
	}

	private void reloadData() {
		loadData();
	}

	private void loadData() {
		BabyApi api = ApiClient.createService(BabyApi.class);
		enqueueRequest(api.getBabyIndex(), new ResponseCallback<VideoQuota>() {
			@Override
			public void onSuccess(VideoQuota item) {
				if (getActivity() == null || getActivity().isFinishing() || !isAdded() || isRemoving()) {
					return;
				}
				if (item != null) {
					// TextUtils.equals is null-safe, so a missing or unknown state counts as off.
					boolean enabled = TextUtils.equals(item.state, "ON");
					if (enabled) {
						mRushSwitch.setChecked(true);
						mRushStateTv.setText(R.string.streamer_setting_rush_state_on);
					} else {
						mRushSwitch.setChecked(false);
						mRushStateTv.setText(R.string.streamer_setting_rush_state_off);
					}
					ConfigPrefs.setBabyAcceptOrderEnabled(enabled);
					mVideoTv.setText(DateUtils.formatDuration(item.videoToday));
					mGiftTv.setText(String.valueOf(item.giftToday));
				}
				// Stamped on every success, even when the body is null.
				ConfigPrefs.setBabyHomeLastRefreshTime(System.currentTimeMillis());
			}

			@Override
			public void onFailure(Throwable throwable) {

			}
		});
		// Runs in parallel with the index request with no ordering between them; only this request
		// stops the refresh spinner.
		enqueueRequest(ApiClient.createService(BabyApi.class).likeBaby(), new ResponseCallback<List<ContactInfo>>() {
			@Override
			public void onSuccess(List<ContactInfo> list) {
				if (getActivity() == null || getActivity().isFinishing() || !isAdded() || isRemoving()) {
					return;
				}
				mRefreshLayout.setRefreshing(false);
				// A null body keeps the previous list; a non-null body replaces it and then
				// triggers the status lookup for the new users.
				if (list != null) {
					mLikes = list;
					mStreamerAdapter.notifyDataSetChanged();
					loadLikeStatuses();
				}
				mEmptyView.setVisibility(mStreamerAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onFailure(Throwable throwable) {
				// On failure the current list stays as it is, and the empty view reflects whatever
				// is already shown.
				mEmptyView.setVisibility(mStreamerAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
				mRefreshLayout.setRefreshing(false);
			}
		});
	}

	private class StreamerAdapter extends RecyclerView.Adapter<StreamerHolder> {

		@Override
		public StreamerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new StreamerHolder(LayoutInflater.from(getActivity()).inflate(R.layout.layout_streamer_who_like_me_item, parent, false));
		}

		@Override
		public void onBindViewHolder(StreamerHolder holder, int position) {
			// mLikes is non-null whenever getItemCount is above zero, so this get cannot see a
			// null list.
			ContactInfo info = mLikes.get(position);
			holder.nameTv.setText(info.name);
			ImageLoader.loadImage(MeetApp.getContext(), info.icon, holder.iconIv);
			holder.balanceTv.setText(String.valueOf(info.balance));
			holder.totalTv.setText(String.valueOf(info.amount));
			// The date pattern is picked from the item's time relative to now, then used to format
			// that same time.
			holder.timeTv.setText(DateUtils.formatDate(info.time, DateUtils.getDatePattern(info.time, System.currentTimeMillis())));
			// formattedTime carries the status string written by loadLikeStatuses: "online" or
			// "busy" pick a drawable, and anything else, including null, clears the background
			// with 0.
			if ("online".equals(info.formattedTime)) {
				holder.statusV.setBackgroundResource(R.drawable.bg_user_status_online);
			} else if ("busy".equals(info.formattedTime)) {
				holder.statusV.setBackgroundResource(R.drawable.bg_user_status_busy);
			} else {
				holder.statusV.setBackgroundResource(0);
			}
		}

		@Override
		public int getItemCount() {
			return mLikes != null ? mLikes.size() : 0;
		}
	}

	private class StreamerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView iconIv;
		TextView nameTv;
		TextView balanceTv;
		TextView totalTv;
		TextView timeTv;
		ImageView statusV;

		public StreamerHolder(View itemView) {
			super(itemView);
			iconIv = itemView.findViewById(R.id.avatar);
			nameTv = itemView.findViewById(R.id.name);
			balanceTv = itemView.findViewById(R.id.balance);
			totalTv = itemView.findViewById(R.id.total);
			timeTv = itemView.findViewById(R.id.time);
			statusV = itemView.findViewById(R.id.chat_item_status);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int pos = getAdapterPosition();
			// getAdapterPosition returns -1 while the item is being re-laid out, and the list may
			// have been replaced since binding, so both bounds are checked.
			if (pos < 0 || pos >= mLikes.size()) {
				return;
			}
			ContactInfo info = mLikes.get(pos);
			UserInfoActivity.startWithLiker(getActivity(), info);
		}
	}

	private void loadLikeStatuses() {
		if (mLikes == null || mLikes.isEmpty()) {
			return;
		}
		// Joins user ids with commas, e.g. ids a, b, c become "a,b,c" after the trailing comma is
		// removed below.
		StringBuilder builder = new StringBuilder();
		for (ContactInfo info : mLikes) {
			builder.append(info.userId).append(",");
		}
		// Always true here because the list is non-empty; it drops the final comma.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		UserApi api = ApiClient.createService(UserApi.class);
		enqueueRequest(api.getUsersStatusById(builder.toString()), new ResponseCallback<HashMap<String, String>>() {
			@Override
			public void onSuccess(HashMap<String, String> item) {
				if (getActivity() == null || getActivity().isFinishing() || !isAdded() || isRemoving()) {
					return;
				}
				if (item == null) {
					return;
				}
				// Iterates mLikes as it is when the response arrives; ids absent from the map get
				// null, which onBindViewHolder shows with no status background.
				for (ContactInfo info : mLikes) {
					info.formattedTime = item.get(info.userId);
				}
				mStreamerAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable throwable) {

			}
		});
	}

	// Shows the "like me" tab only while the boost is not active
	public void updateLikeTab() {
		if (mLikeTab == null) {
			return;
		}
		boolean boosting = UserSessionManager.isBabyBoostActive();
		// The like tab may be the selected one when it is removed, so the layouts are switched
		// back to settings explicitly rather than relying on the tab listener.
		if (boosting) {
			if (mHasLikeTab) {
				mTabLayout.removeTab(mLikeTab);
				mSettingLayout.setVisibility(View.VISIBLE);
				mLikeLayout.setVisibility(View.GONE);
				mHasLikeTab = false;
			}
		} else {
			if (!mHasLikeTab) {
				// A new Tab object is created for each re-add after a removal.
				mLikeTab = mTabLayout.newTab();
				mLikeTab.setText(R.string.tab_streamer_like_me);
				mTabLayout.addTab(mLikeTab);
				mHasLikeTab = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Intent intent = null;
		// Each value or tip text, and each history text or arrow, opens the same screen; any other
		// id returns without starting anything.
		switch (v.getId()) {
			case R.id.tv_video_duration:
			case R.id.tv_video_duration_tip:
				intent = new Intent(activity, BabyVideoHistoryActivity.class);
				break;

			case R.id.tv_gift_count:
			case R.id.tv_gift_tip:
				intent = new Intent(activity, BabyGiftListActivity.class);
				break;

			case R.id.imv_weekly_video_duration_arrow:
			case R.id.tv_weekly_video_duration_history:
				intent = new Intent(activity, BabyWeeklyVideoActivity.class);
				break;

			case R.id.imv_weekly_gift_arrow:
			case R.id.tv_weekly_gift_history:
				intent = new Intent(activity, BabyWeeklyGiftActivity.class);
				break;

			default:
				return;
		}

		activity.startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_baby_home, null);
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Reloads whenever the fragment is shown again by a show/hide switch.
			reloadData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first display this runs in addition to the loadData call in onViewCreated, so both
		// request pairs are sent.
		reloadData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		loadData();
	}
}
