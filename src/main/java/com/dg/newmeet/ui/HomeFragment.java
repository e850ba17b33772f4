/*
 * Runs the home-screen matching flow: the match button or the guide avatar calls startMatch, which
 * clears any earlier result, starts a background match-card request and plays a one-shot matching
 * GIF with expanding waves and a rising counter. The request only records its outcome in
 * pendingMatch or allMatched. The GIF's completion listener reads those fields and hands the match
 * to the host activity, shows the all-matched card, or resets with a toast, so a response arriving
 * after the GIF ends is not used. The host activity serves as the CardSwipeCallback, and a shared
 * Handler carries the delayed return to idle.
 */
package com.dg.newmeet.ui;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.api.MatchApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.match.CardSwipeCallback;
import com.dg.newmeet.ui.match.MatchedUser;
import com.dg.newmeet.ui.match.PeerLikeActivity;
import com.dg.newmeet.ui.match.WaitPeerLikeDialog;
import com.dg.newmeet.ui.widget.homeguide.HomeGuideView;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.NetworkUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifDrawable;

public class HomeFragment extends Fragment {

    private SimpleDraweeView backgroundView;
    private ViewGroup matchingLayout;
    private GifImageView matchingGif;
    private GifDrawable matchingDrawable;
    private Button matchButton;
    private CardSwipeCallback matchListener;
    private ImageView wave1;
    private ImageView wave2;
    private ImageView wave3;
    private ViewGroup blackCardLayer;

    private HomeGuideView guideView;
    private Group guideGroup;

    private TextView matchingNumText;

    /**
     * Set by fetchMatchCard when the server reports every card already matched; reset to false at
     * the start of each fetch.
     */
    private boolean allMatched;
    /**
     * Match from the latest fetch; startMatch clears it to null, so null when the GIF ends means
     * no card arrived in time.
     */
    private MatchedUser pendingMatch;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; it carries the delayed resetToIdle from showAllMatched.
     */
    private Handler handler = new Handler();

    /**
     * The GIF's end decides the outcome: a fetched match goes to the listener, the all-matched
     * flag shows the black card, and anything else resets the screen with a network or generic
     * failure toast.
     */
    private void startMatchingAnimation() {
        try {
            matchingDrawable = new GifDrawable(MeetApp.getContext().getResources(), R.drawable.anim_matching);
        } catch (IOException e) {
            // If the GIF cannot be loaded the waves still play, but no counter runs and no
            // completion listener picks an outcome.
            Logger.debug("HomeFragment",e.getMessage());
        }
        if (matchingDrawable != null) {
            matchingGif.setImageDrawable(matchingDrawable);
            // A single loop makes the listener fire once, right after the one play.
            matchingDrawable.setLoopCount(1);
            matchingDrawable.addAnimationListener(callback -> {
                if (matchListener != null && pendingMatch != null) {
                    matchListener.onMatchFound(pendingMatch);
                } else if (allMatched){
                    StatReporter.reportMatchCardFail("all_matched");
                    showAllMatched();
                } else {
                    // Network state is read here to choose between the net_error and other failure
                    // reports and toasts.
                    boolean available = NetworkUtils.isNetworkConnected(MeetApp.getContext());
                    resetToIdle();
                    if (!available) {
                        StatReporter.reportMatchCardFail("net_error");
                        Toast.makeText(MeetApp.getContext(),R.string.network_is_not_available,Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MeetApp.getContext(), R.string.match_failed, Toast.LENGTH_SHORT).show();
                        StatReporter.reportMatchCardFail("other");
                    }
                }
            });
            matchingDrawable.start();
        }
        startWaveAnimation();
        if (matchingDrawable == null) {
            return;
        }
        // The counter finishes 500 ms before the GIF; for a 4000 ms GIF it runs for 3500 ms.
        int duration = matchingDrawable.getDuration() - 500;
        // nextInt(500) gives 0 to 499, so the counter ends between 300 and 799, e.g. 300 + 212 =
        // 512.
        int end = 300 + new Random().nextInt(500);
        ValueAnimator animator = ValueAnimator.ofInt(0,end);
        animator.addUpdateListener(animation -> {
            int currentValue = (int) animation.getAnimatedValue();
            matchingNumText.setText(String.valueOf(currentValue));
        });
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Each wave grows from scale 0 to 8 while fading from full opacity to none over 3000 ms;
     * starts at 500, 1000 and 1500 ms make three rings expand one after another.
     */
    private void startWaveAnimation() {
        Keyframe kf1 = Keyframe.ofFloat(0f, 0);
        Keyframe kf2 = Keyframe.ofFloat(1f, 8.0f);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, kf1, kf2);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, kf1, kf2);

        // kf1 and kf2 are reassigned only after the scale holders were built from the first pair,
        // so the alpha holder gets its own keyframes.
        kf1 = Keyframe.ofFloat(0.f, 1f);
        kf2 = Keyframe.ofFloat(1f, 0f);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe(View.ALPHA, kf1, kf2);

        // The same three holders are shared by all wave animators, each bound to its own target
        // view.
        ObjectAnimator wave1Anim = ObjectAnimator.ofPropertyValuesHolder(wave1, scaleX, scaleY,alpha );
        wave1Anim.setDuration(3000);
        wave1Anim.setStartDelay(500);

        ObjectAnimator wave2Anim = ObjectAnimator.ofPropertyValuesHolder(wave2, scaleX, scaleY,alpha );
        wave2Anim.setDuration(3000);
        wave2Anim.setStartDelay(1000);

        ObjectAnimator wave3Anim = ObjectAnimator.ofPropertyValuesHolder(wave3, scaleX, scaleY,alpha );
        wave3Anim.setDuration(3000);
        wave3Anim.setStartDelay(1500);

        wave1Anim.start();
        wave2Anim.start();
        wave3Anim.start();
    }

    /**
     * Recycling releases the GIF bitmap and nulling the field makes the next
     * startMatchingAnimation decode a fresh drawable; zero alpha hides the waves.
     */
    private void stopMatchingAnimation() {
        matchingGif.clearAnimation();
        if (matchingDrawable != null) {
            matchingDrawable.stop();
            matchingDrawable.recycle();
            matchingDrawable = null;
        }
        wave1.clearAnimation();
        wave1.setAlpha(0f);
        wave2.clearAnimation();
        wave2.setAlpha(0f);
        wave3.clearAnimation();
        wave3.setAlpha(0f);
    }


    /**
     * The user is stored before the activity check, so it is kept even when nothing can be shown.
     */
    public void showMatchResult(MatchedUser user) {
        pendingMatch = user;
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        backgroundView.setActualImageResource(R.mipmap.bg_match_blur);
        matchButton.setVisibility(View.GONE);
        matchingLayout.setVisibility(View.GONE);
        stopMatchingAnimation();
        blackCardLayer.setVisibility(View.GONE);
        guideGroup.setVisibility(View.GONE);

        // The dialog reports the peer's decision: a like passes the stored match to onPeerLiked,
        // an unlike shows a toast and calls onPeerUnliked; both dismiss the dialog first.
        new WaitPeerLikeDialog(activity, pendingMatch, new WaitPeerLikeDialog.WaitPeerLikeListener(){
            @Override
            public void onTimeoutLike(Dialog dialog) {
                dialog.dismiss();
                if (matchListener != null) {
                    matchListener.onPeerLiked(pendingMatch);
                }
            }

            @Override
            public void onTimeoutUnlike(Dialog dialog) {
                dialog.dismiss();
                if (matchListener != null) {
                    Toast.makeText(MeetApp.getContext(),R.string.peer_unlike_you,Toast.LENGTH_SHORT).show();
                    matchListener.onPeerUnliked();
                }
            }
        }).show();
    }

    /**
     * Results arrive on the main thread and only set fields; the screen changes later, when the
     * matching GIF completes and reads them.
     */
    public void fetchMatchCard() {
        allMatched = false;
        ApiClient.createService(MatchApi.class)
                .fetchMatch()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse<MatchedUser>>(){
                    @Override
                    public void onNext(DataResponse<MatchedUser> dataResponse) {
                        // The all-matched check comes first, so such a response never sets
                        // pendingMatch even if it is also marked successful.
                        if (dataResponse.isAllCardMathed()) {
                            allMatched = true;
                            return;
                        }
                        // A failed response leaves pendingMatch null as startMatch left it, which
                        // the GIF completion treats as a failure.
                        if(!dataResponse.isSuccess()) {
                            return;
                        }
                        pendingMatch = dataResponse.data;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged; the GIF completion then sees neither a match nor
                        // allMatched and shows a failure toast.
                        Logger.error("HomeFragment",e.getMessage());
                    }
                });
    }

    /**
     * Earlier posted callbacks are removed so only one delayed reset is pending; the black card
     * layer stays for 3000 ms before resetToIdle runs.
     */
    public void showAllMatched() {
        handler.removeCallbacksAndMessages(null);
        backgroundView.setActualImageResource(R.mipmap.bg_match_blur);
        matchButton.setVisibility(View.GONE);
        guideGroup.setVisibility(View.GONE);
        matchingLayout.setVisibility(View.GONE);
        stopMatchingAnimation();
        blackCardLayer.setVisibility(View.VISIBLE);
        handler.postDelayed(this::resetToIdle,3000);
    }

    /**
     * Removing the handler callbacks cancels a pending reset from showAllMatched, so an early call
     * here is not followed by a second reset.
     */
    public void resetToIdle() {
        // matchListener is used without a null check, so this needs onAttach to have set it.
        matchListener.onMatchReset();
        backgroundView.setActualImageResource(R.mipmap.bg_match);
        handler.removeCallbacksAndMessages(null);
        matchButton.setVisibility(View.VISIBLE);
        guideGroup.setVisibility(View.VISIBLE);
        matchingLayout.setVisibility(View.GONE);
        blackCardLayer.setVisibility(View.GONE);
        stopMatchingAnimation();
    }

    /**
     * pendingMatch is cleared before the fetch so a result from an earlier round cannot be reused,
     * and the fetch starts before the GIF so it has the whole animation to return.
     */
    public void startMatch() {
        ConfigPrefs.putBoolean("k_c_m_a",true);
        PeerLikeActivity.resetRejectCount();
        matchListener.onMatchStarted();
        backgroundView.setActualImageResource(R.mipmap.bg_match_blur);
        pendingMatch = null;
        fetchMatchCard();
        matchingLayout.setVisibility(View.VISIBLE);
        matchButton.setVisibility(View.GONE);
        blackCardLayer.setVisibility(View.GONE);
        guideGroup.setVisibility(View.GONE);
        startMatchingAnimation();
    }

    /**
     * The host is cast to CardSwipeCallback only when the context is an Activity; a host that does
     * not implement it throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (context instanceof Activity){
            matchListener = (CardSwipeCallback) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fgmt_home, container, false);

        backgroundView = rootView.findViewById(R.id.bg_view);
        matchingLayout  = rootView.findViewById(R.id.layout_matching);
        matchingGif  = rootView.findViewById(R.id.gif_matching);
        matchButton = rootView.findViewById(R.id.btn_match);
        // Both entry points report the act_match action, differing only in key_from, and then run
        // the same startMatch.
        matchButton.setOnClickListener(view -> {
            HashMap<String,String> attrs = new HashMap<>();
            attrs.put("key_from","btn_match");
            StatReporter.reportAction("m_main","act_match",attrs);
            startMatch();
        });

        guideGroup = rootView.findViewById(R.id.guide_group);
        guideView = rootView.findViewById(R.id.guide_match_view);
        guideView.setOnAvatarClickListener(view -> {
            HashMap<String,String> attrs = new HashMap<>();
            attrs.put("key_from","guide_anim");
            StatReporter.reportAction("m_main","act_match",attrs);
            startMatch();
        });

        // The matching layer and the black card start hidden so the screen opens in the idle
        // state.
        matchingLayout.setVisibility(View.GONE);

        wave1 = rootView.findViewById(R.id.imv_anim_wave1);
        wave2 = rootView.findViewById(R.id.imv_anim_wave2);
        wave3 = rootView.findViewById(R.id.imv_anim_wave3);

        matchingNumText = rootView.findViewById(R.id.tv_matching_num);

        blackCardLayer = rootView.findViewById(R.id.layer_black_card);
        blackCardLayer.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Removing callbacks keeps a delayed resetToIdle from running after destruction, and the GIF
     * bitmap is released if a match was still animating.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (matchingDrawable != null) {
            matchingDrawable.stop();
            matchingDrawable.recycle();
            matchingDrawable = null;
        }
    }

    /**
     * The guide animation runs only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        guideView.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        guideView.start();
    }
}
