/*
 * Shows a swipeable stack of match cards in a RecyclerView and turns each swipe or card button
 * into a like or unlike of the top user. Each decision fetches the next match from MatchApi, and
 * the results land in MatchUserCallback, which fills or replaces cards in MatchCardAdapter. The
 * state shared along that path is currentUser (the card in focus), allCardMatched (set when the
 * server reports nothing left) and placeholder cards that stand in until a response arrives. An
 * Agora RtcEngine runs a local camera preview that the adapter obtains through getVideoSurface,
 * and the host activity is informed through CardSwipeCallback. onCreate must run before
 * onCreateView, because the views and the first card load use the adapter built there.
 */
package com.dg.newmeet.ui.match;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.api.MatchApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.rtc.events.RtcEventForwarder;
import com.dg.newmeet.ui.baby.BabyInfoActivity;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.match.matchcardswipe.CardItemTouchCallback;
import com.dg.newmeet.ui.match.matchcardswipe.CardLayoutManager;
import com.dg.newmeet.ui.match.matchcardswipe.CardSwipeListener;
import com.dg.newmeet.ui.my.VipFragment;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.NetworkUtils;
import com.videochat.livechat.wemeet.R;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MatchedCardFragment extends Fragment implements CardSwipeListener, MatchCardAdapter.CardActionListener {
    private RecyclerView cardRecyclerView;
    private MatchCardAdapter cardAdapter;
    private RtcEngine rtcEngine;
    private SurfaceView localVideoView;

    private boolean allCardMatched;

    private CardSwipeCallback matchListener;
    private ImageView likeIcon;
    private ImageView unlikeIcon;

    /**
     * Wires the swipe machinery: the same ItemTouchHelper is handed to CardLayoutManager and
     * attached to the list, and its callback reports drags and swipes back to this fragment.
     * cardAdapter must already exist, which onCreate guarantees.
     */
    private void initViews(View rootView) {
        likeIcon = rootView.findViewById(R.id.imv_like);
        unlikeIcon = rootView.findViewById(R.id.imv_unlike);
        cardRecyclerView = rootView.findViewById(R.id.recycler_view);
        cardRecyclerView.setItemAnimator(new DefaultItemAnimator());
        cardRecyclerView.setAdapter(cardAdapter);
        CardItemTouchCallback callback = new CardItemTouchCallback();
        callback.setCardSwipeListener(this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        CardLayoutManager cardLayoutManager = new CardLayoutManager(cardRecyclerView, itemTouchHelper);
        cardRecyclerView.setLayoutManager(cardLayoutManager);
        itemTouchHelper.attachToRecyclerView(cardRecyclerView);
    }

    /**
     * Clears allCardMatched before every fetch so that only the newest response can set it.
     * matchMore becomes the callback's append flag: true queues the result behind the existing
     * cards, and false replaces the card at position 0.
     */
    private void requestMatchUser(final boolean matchMore) {
        allCardMatched = false;
        ApiClient.createService(MatchApi.class)
                .fetchMatch()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MatchUserCallback(this, matchMore));
    }

    /**
     * The argument key must match the one read back in onCreate.
     */
    public static MatchedCardFragment newInstance(MatchedUser matchedUser) {
        MatchedCardFragment fragment = new MatchedCardFragment();
        Bundle args = new Bundle();
        args.putParcelable("k_matched_user", matchedUser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on resume, pause and hidden changes. isVideoAllowed is true only while the fragment is
     * both visible and resumed. The top card's pageVisible flag mirrors that value, and the whole
     * list is refreshed so the card can react to it.
     */
    private void updateVideoState() {
        if (isVideoAllowed() && rtcEngine != null) {
            rtcEngine.setupLocalVideo(new VideoCanvas(localVideoView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
            rtcEngine.startPreview();
        }
        if (cardAdapter != null && cardAdapter.getItemCount() > 0) {
            MatchedUser user = cardAdapter.getItem(0);
            user.pageVisible = isVideoAllowed();
            cardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The card in focus. Likes are reported for its userId, and it is reassigned whenever the top
     * card changes.
     */
    private MatchedUser currentUser;

    /**
     * Picks the failure reason in priority order: a non-VIP session gives "no_vip_limit" even when
     * offline, a VIP user who is offline gives "net_error", and anything else gives "other".
     */
    private void reportCardShow(MatchedUser user) {
        HashMap<String, String> params = new HashMap<>();
        if (user.canWatchVideo) {
            StatReporter.reportEvent("m_match", "act_card_video_show");
        } else {
            String reason = "other";
            if (!UserSessionManager.isVip()) {
                reason = "no_vip_limit";
            } else if (!NetworkUtils.isNetworkConnected(MeetApp.getAppContext())) {
                reason = "net_error";
            }
            params.put("k_reason", reason);
            StatReporter.reportEvent("m_match", "act_card_video_show_fail", params);
        }
    }

    /**
     * Tells the host a card was liked, sends the like for currentUser, and then either signals the
     * host that data is exhausted (when the last fetch reported all matched) or moves to the next
     * card.
     */
    private void likeCurrentUser() {
        if (matchListener != null) {
            matchListener.onCardStarted(currentUser);
        }
        reportLikeToServer();
        if (allCardMatched) {
            if (matchListener != null) {
                matchListener.onDataReady();
            }
        } else {
            fetchNextCard();
        }
    }

    /**
     * Same branching as a like, but nothing is sent to the server, and an exhausted stack is also
     * recorded as a match failure.
     */
    private void unlikeCurrentUser() {
        if (allCardMatched) {
            if (matchListener != null) {
                matchListener.onDataReady();
            }
            StatReporter.reportMatchCardFail("all_matched");
        } else {
            fetchNextCard();
        }
    }

    /**
     * Without an argument user, a placeholder card is shown and a replacing fetch fills it. With
     * an argument user, that user is shown at once, and the fetch only appends the next card
     * behind it.
     */
    private void loadInitialCard() {
        if (currentUser == null) {
            currentUser = new MatchedUser();
            currentUser.isPlaceholder = true;
            cardAdapter.addItemAtLast(currentUser);
            requestMatchUser(false);
        } else {
            cardAdapter.addItemAtLast(currentUser);
            requestMatchUser(true);
        }
    }

    /**
     * Any creation failure is swallowed, so rtcEngine can stay null or keep its previous value.
     */
    private void initRtcEngine() {
        try {
            rtcEngine = RtcEngine.create(MeetApp.getAppContext(), "YOUR_AGORA_APP_ID", new RtcEventForwarder(null));
        } catch (Exception e) {
        }
    }

    /**
     * Called after the top card has been removed. An empty adapter gets a fresh placeholder at the
     * front. Otherwise the new top card becomes currentUser. A placeholder on top needs a
     * replacing fetch, while a real card only needs another card appended behind it.
     */
    private void fetchNextCard() {
        if (cardAdapter.getItemCount() <= 0) {
            currentUser = new MatchedUser();
            currentUser.isPlaceholder = true;
            cardAdapter.addItemAtFirst(currentUser);
        } else {
            currentUser = cardAdapter.getItem(0);
        }
        if (currentUser.isPlaceholder) {
            requestMatchUser(false);
        } else {
            requestMatchUser(true);
        }
    }

    /**
     * A response that is not successful is routed into onError, so both kinds of failure produce
     * the same log line with the user id.
     */
    private void reportLikeToServer() {
        ApiClient.createService(MatchApi.class).likeMatch(currentUser.userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse>() {
                    @Override
                    public void onNext(DataResponse dataResponse) {
                        super.onNext(dataResponse);
                        if (dataResponse.isSuccess()) {
                            Logger.debug("MatchedCardFragment", "report like anchor to server success");
                        } else {
                            onError(new Exception("request like anchor failed "));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.debug("MatchedCardFragment", "report like anchor to server failed" + currentUser.userId);
                        super.onError(e);
                    }
                });
    }

    /**
     * setZOrderMediaOverlay places this camera surface above other surfaces in the window.
     * Requires rtcEngine to be non-null.
     */
    private void setupLocalPreview() {
        localVideoView = RtcEngine.CreateRendererView(MeetApp.getAppContext());
        localVideoView.setZOrderMediaOverlay(true);

        rtcEngine.setupLocalVideo(new VideoCanvas(localVideoView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        rtcEngine.startPreview();
    }

    /**
     * Enables video and sets a 1280x720, 15 fps, portrait-locked encoder. It runs before
     * setupLocalPreview in onViewCreated, so video is enabled before the preview starts.
     */
    private void configVideoEncoder() {
        rtcEngine.enableVideo();
        rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_1280x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    @Override
    public void onCardReset(RecyclerView.ViewHolder viewHolder) {
        ((MatchCardAdapter.CardViewHolder) viewHolder).hideSwipeLayer();
    }

    /**
     * Moves the matching icon in from its side by up to half the list width as the drag grows. For
     * example, with a 1080-pixel width and percent 0.5, the icon moves 270 px, alpha becomes 0.2 +
     * 0.35 = 0.55 and scale becomes 0.75. The unlike icon moves right, the like icon moves left.
     */
    @Override
    public void onCardDragged(RecyclerView.ViewHolder viewHolder, float percent, int direction) {
        float translation = cardRecyclerView.getMeasuredWidth() / 2f;
        MatchCardAdapter.CardViewHolder cardViewHolder = (MatchCardAdapter.CardViewHolder) viewHolder;
        if (direction == ItemTouchHelper.LEFT) {
            unlikeIcon.setTranslationX(translation * Math.abs(percent));
            unlikeIcon.setAlpha(0.2f + 0.7f * Math.abs(percent));
            unlikeIcon.setScaleX(0.5f + Math.abs(percent) * 0.5f);
            unlikeIcon.setScaleY(0.5f + Math.abs(percent) * 0.5f);
            cardViewHolder.showSwipeOverlay(-1);
        } else if (direction == ItemTouchHelper.RIGHT) {
            likeIcon.setTranslationX(-translation * Math.abs(percent));
            likeIcon.setAlpha(0.2f + 0.7f * Math.abs(percent));
            likeIcon.setScaleX(0.5f + Math.abs(percent) * 0.5f);
            likeIcon.setScaleY(0.5f + Math.abs(percent) * 0.5f);
            cardViewHolder.showSwipeOverlay(1);
        }
    }

    /**
     * The swiped card is always taken as adapter position 0 and removed before the decision runs,
     * so fetchNextCard sees the next card on top. The decision itself only runs when a host
     * listener is attached, although the icon reset and the show report happen either way.
     */
    @Override
    public void onCardSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        MatchedUser user = cardAdapter.getItem(0);
        MatchCardAdapter.CardViewHolder cardViewHolder = (MatchCardAdapter.CardViewHolder) viewHolder;
        cardViewHolder.hideSwipeLayer();
        cardAdapter.removeItem(user);
        cardAdapter.notifyDataSetChanged();
        if (direction == ItemTouchHelper.LEFT) {
            // Returns the icon to its resting state (no offset, invisible, half size) over 150 ms.
            unlikeIcon.animate().translationX(0).alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(150).start();
        } else if (direction == ItemTouchHelper.RIGHT) {
            likeIcon.animate().translationX(0).alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(150).start();
        }
        reportCardShow(user);
        if (matchListener != null) {
            if (direction == ItemTouchHelper.LEFT) {
                unlikeCurrentUser();
                StatReporter.reportEvent("m_match", "act_unlike_swipe");
            } else if (direction == ItemTouchHelper.RIGHT) {
                likeCurrentUser();
                HashMap<String, String> params = new HashMap<>();
                params.put("baby_id", String.valueOf(user.userId));
                StatReporter.reportEvent("m_match", "act_like_swipe", params);
            }
        }
    }

    /**
     * UserSummary holds id and age as strings, so the numeric fields are converted. Nothing opens
     * if the activity is gone or finishing.
     */
    @Override
    public void onCardClick(MatchedUser user) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        UserSummary userSummary = new UserSummary();
        userSummary.userId = String.valueOf(user.userId);
        userSummary.nickName = user.nickName;
        userSummary.age = String.valueOf(user.age);
        userSummary.avatar = user.avatar;
        userSummary.country = user.country;
        BabyInfoActivity.start(activity, userSummary, "match_fragment");
    }

    @Override
    public void onMicMuteToggled(boolean isMuted) {
        // Requires rtcEngine to be non-null; the muted flag is passed straight to the engine.
        rtcEngine.muteLocalAudioStream(isMuted);
    }

    @Override
    public void onCardPreview(RecyclerView.ViewHolder viewHolder, int direction) {
        MatchCardAdapter.CardViewHolder cardViewHolder = (MatchCardAdapter.CardViewHolder) viewHolder;
        cardViewHolder.hideSwipeLayer();
    }

    /**
     * Unlike the swipe path, this removes the given user object rather than position 0, and it
     * does not check for a host listener before deciding.
     */
    @Override
    public void onSwipeLeft(MatchedUser user) {
        reportCardShow(user);
        cardAdapter.removeItem(user);
        unlikeCurrentUser();
        StatReporter.reportEvent("m_match", "act_unlike_auto");
    }

    @Override
    public boolean isVideoAllowed() {
        return isVisible() && isResumed();
    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public SurfaceView getVideoSurface() {
        return localVideoView;
    }

    /**
     * Like path without a swipe: removes the given user and likes currentUser, with no analytics
     * event of its own.
     */
    @Override
    public void onSwipeRight(MatchedUser user) {
        reportCardShow(user);
        cardAdapter.removeItem(user);
        likeCurrentUser();
    }

    /**
     * Treats the top card as unliked, which removes it and advances the stack, and then asks the
     * host to load more.
     */
    @Override
    public void close() {
        onSwipeLeft(cardAdapter.getItem(0));
        if (matchListener != null) {
            matchListener.onLoadMore();
        }
    }

    @Override
    public void onUnlockVideoRequested() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        MEContainerActivity.presentFragment(activity, VipFragment.class, null);
    }

    /**
     * The listener is set only when the host activity implements CardSwipeCallback; otherwise
     * every host notification is skipped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity instanceof CardSwipeCallback) {
            matchListener = (CardSwipeCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRtcEngine();
        cardAdapter = new MatchCardAdapter(getActivity(), this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentUser = bundle.getParcelable("k_matched_user");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first card is loaded right after the views are wired, so the adapter is attached
        // before any item is added.
        View rootView = inflater.inflate(R.layout.activity_matched_card, container, false);
        initViews(rootView);
        loadInitialCard();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localVideoView = null;
        rtcEngine.stopPreview();
        rtcEngine = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateVideoState();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateVideoState();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVideoState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRtcEngine();
        configVideoEncoder();
        setupLocalPreview();
    }

    /**
     * A null user is ignored. When no card is in focus, the user goes on top and a next card is
     * fetched to sit behind it. A user whose id matches currentUser is not added again.
     */
    public void showMatchedUser(MatchedUser user) {
        if (user == null) {
            return;
        }

        if (currentUser == null) {
            currentUser = user;
            cardAdapter.addItemAtFirst(currentUser);
            requestMatchUser(true);
        } else {
            if (currentUser.userId != user.userId) {
                currentUser = user;
                cardAdapter.addItemAtFirst(currentUser);
            }
        }
    }

    /**
     * Holds the fragment weakly, so a pending request does not keep a destroyed fragment alive.
     * Both callbacks return early once it has been collected, detached or is being removed. append
     * records whether the result should queue behind existing cards or replace the top one.
     */
    private static class MatchUserCallback extends NoOpObserver<DataResponse<MatchedUser>> {
        private WeakReference<MatchedCardFragment> fragmentRef;
        private final boolean append;

        MatchUserCallback(MatchedCardFragment fragment, boolean append) {
            fragmentRef = new WeakReference<>(fragment);
            this.append = append;
        }

        private MatchedCardFragment getFragment() {
            if (fragmentRef != null) {
                return fragmentRef.get();
            }
            return null;
        }

        @Override
        public void onNext(DataResponse<MatchedUser> dataResponse) {
            MatchedCardFragment fragment = getFragment();
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }
            // When all cards are matched, an appending fetch only sets the flag, so the exhaustion
            // takes effect at the next like or unlike. A replacing fetch tells the host at once.
            if (dataResponse.isAllCardMathed()) {
                fragment.allCardMatched = true;
                if (!append) {
                    if (fragment.matchListener != null) {
                        fragment.matchListener.onDataReady();
                    }
                    StatReporter.reportMatchCardFail("all_matched");
                }
            } else if (dataResponse.isSuccess() && dataResponse.data != null) {
                if (append) {
                    fragment.cardAdapter.addItemAtLast(dataResponse.data);
                } else {
                    // A replacing result becomes currentUser in slot 0, usually over a
                    // placeholder, and then an appending fetch is chained so a next card is ready
                    // behind it.
                    fragment.currentUser = dataResponse.data;
                    if (fragment.cardAdapter.getItemCount() == 0) {
                        fragment.cardAdapter.addItemAtFirst(fragment.currentUser);
                    } else {
                        fragment.cardAdapter.getItems().set(0, fragment.currentUser);
                        fragment.cardAdapter.notifyItemChanged(0);
                    }
                    fragment.requestMatchUser(true);
                }
            } else {
                onError(new Exception("getMatchuser failed "));
            }
        }

        @Override
        public void onError(Throwable throwable) {
            Logger.error("MatchedCardFragment", throwable.getMessage());
            MatchedCardFragment fragment = getFragment();
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }
            // A failed replacing fetch shows a toast, asks the host to load more and records
            // "net_error" when offline or "other" otherwise. A failed appending fetch queues a
            // placeholder instead, so fetchNextCard later reaches it and starts a replacing fetch.
            if (!append) {
                Toast.makeText(MeetApp.getAppContext(), R.string.match_failed, Toast.LENGTH_SHORT).show();
                if (fragment.matchListener != null) {
                    fragment.matchListener.onLoadMore();
                }
                StatReporter.reportMatchCardFail(NetworkUtils.isNetworkConnected(MeetApp.getAppContext()) ? "other" : "net_error");
            } else {
                // currentUser stays on the top card, which a like still reports.
                MatchedUser placeholder = new MatchedUser();
                placeholder.isPlaceholder = true;
                fragment.cardAdapter.addItemAtLast(placeholder);
            }
        }
    }
}
