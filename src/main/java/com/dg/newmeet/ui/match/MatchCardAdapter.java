/*
 * Shows a stack of match cards in a RecyclerView, where only the item at position 0 is live.
 * Binding that top card checks the viewer's video quota, plays the user's clip muted, moves the
 * listener's camera SurfaceView into the card and, when the listener allows video, runs a
 * 10-second ring countdown. A ring tap swipes the card right and a finished countdown swipes it
 * left, and the end of the swipe animation reports onSwipeRight or onSwipeLeft. Lower cards and
 * recycled holders release their player and cancel their animations, so timers and playback run
 * only on the top card.
 */
package com.dg.newmeet.ui.match;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.config.FeatureConfig;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseRecyclerAdapter;
import com.dg.newmeet.ui.widget.scaling.ScaleType;
import com.dg.newmeet.ui.widget.scaling.VideoPlayer;
import com.dg.newmeet.utils.CountryUtils;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.Logger;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Binds MatchedUser items from the base adapter into CardViewHolder views, and every holder shares
 * this adapter's GIF drawable and listener.
 */
class MatchCardAdapter extends BaseRecyclerAdapter<MatchedUser> {

    /**
     * 8 dp in pixels, computed once when the class loads and used for the rounded corners of both
     * the remote video and the camera preview.
     */
    private static final int CORNER_RADIUS = DensityUtils.dp2px(MeetApp.getContext(), 8);
    private GifDrawable heartWaveDrawable = null;
    /**
     * May be null, so callers check it first; animateSwipe is only started after such a check,
     * because the swipe's end calls this without one.
     */
    CardActionListener callback;

    MatchCardAdapter(Context context, CardActionListener callback) {
        super(context);
        try {
            // One GIF is shared by every holder. Stopping it in any holder's recycleCard stops it
            // on all cards, so the top card's bind starts it again. If loading fails it stays
            // null, and every use is null-checked.
            heartWaveDrawable = new GifDrawable(this.context.getResources(), R.drawable.heart_wave);
        } catch (IOException e) {
            // the heart wave animation is optional
        }
        this.callback = callback;
    }

    /**
     * Sets canWatchVideo on the card: a VIP user always may, and anyone else may only while the
     * show count is below videoMatchLimit. With a limit of 3 and a count of 2 the flag is true,
     * and loadVideo then raises the count to 3, so the next card is blocked.
     */
    private void checkCanWatchVideo(MatchedUser matchedUser) {
        if (matchedUser == null) {
            return;
        }
        boolean vip;
        // Without a user bean the viewer counts as non-VIP.
        if (UserSessionManager.getUserBean() != null) {
            vip = UserSessionManager.isVip();
        } else {
            vip = false;
        }
        boolean canWatchVideo = true;
        if (!vip) {
            int showCount = UserSessionManager.getShowCount();
            Logger.debug("XXN", "checkCanWatchVideo : " + showCount);
            if (showCount >= FeatureConfig.load().videoMatchLimit) {
                canWatchVideo = false;
            }
        }
        matchedUser.canWatchVideo = canWatchVideo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_matched_card, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MatchedUser info = getItem(position);
        final CardViewHolder cardHolder = (CardViewHolder) holder;
        cardHolder.bindCard(info);
        // Cancelling a swipe animator leaves its translation, scale and rotation on the view, so a
        // reused holder would otherwise start displaced.
        cardHolder.resetTransform();
        // The quota is checked before loadVideo because loadVideo reads canWatchVideo to decide
        // between playing and showing the VIP badge.
        if (position == 0) {
            checkCanWatchVideo(info);
            cardHolder.loadVideo(info);
            // The cards below are bound first and their recycleCard stops the shared GIF.
            if (heartWaveDrawable != null) {
                heartWaveDrawable.start();
            }
            // The countdown runs only for real data while the listener allows video, and the early
            // return keeps cancelCountdown from stopping the timer just started.
            if (callback != null && callback.isVideoAllowed() && !info.isPlaceholder) {
                cardHolder.restartCountdown(info);
                return;
            }
            // Stops a timer left from an earlier bind of this holder, so it cannot auto-swipe this
            // card.
            cardHolder.cancelCountdown();

        } else {
            // Lower cards stay still, with no video, camera preview or timers.
            cardHolder.recycleCard();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Stops playback and animations as the holder leaves, so its listeners cannot act on a
        // card that is no longer shown.
        super.onViewRecycled(holder);
        final CardViewHolder cardHolder = (CardViewHolder) holder;
        cardHolder.recycleCard();
    }

    /**
     * Holds one card's views along with its own player, swipe animator and countdown animator, and
     * creates the player once in bindViews for reuse across binds.
     */
    class CardViewHolder extends ItemViewHolder {
        private ViewGroup userInfoLayout;
        private View swipeLayer;
        private SimpleDraweeView userIconView;
        private TextureView remoteVideoView;
        private SimpleDraweeView coverView;
        private ImageView cameraLoadingView, micMuteButton, closeButton;
        private GifImageView heartWaveView, videoLoadingView;
        private GifImageView loadingView;
        private FrameLayout localRenderContainer;
        private ViewGroup remoteVideoContainer;
        private TextView nameText, loadingText, vipIcon;
        private RingProgressBar countdownProgress;
        private TextView countryAgeText;
        private SimpleDraweeView userPicView;
        private ObjectAnimator swipeAnimator;
        private ValueAnimator countdownAnimator;
        private VideoPlayer videoController;
        private View guideLayer;

        CardViewHolder(View itemView) {
            super(itemView);
            bindViews();
        }

        /**
         * Listeners are removed before cancel because cancelling fires onAnimationEnd, which would
         * otherwise run the countdown's end and swipe the card left.
         */
        private void cancelCountdown() {
            countdownProgress.clearAnimation();
            countdownProgress.animate().setListener(null);
            countdownProgress.animate().cancel();
            countdownProgress.clearAnimation();
            if (countdownAnimator != null) {
                countdownAnimator.removeAllUpdateListeners();
                countdownAnimator.removeAllListeners();
                countdownAnimator.cancel();
                countdownAnimator = null;
            }
        }

        /**
         * Flies the card off screen over 350 ms with rising speed: direction -1 goes left and
         * reports onSwipeLeft, and 1 goes right and reports onSwipeRight. It moves 1.2 widths
         * sideways, so a 1000 px card ends at -1200 px on a left swipe, clear of the screen, while
         * it tilts 15 degrees toward that side and shrinks to 95%.
         */
        private void animateSwipe(final int direction, final MatchedUser info) {
            // A card is swiped once: a ring tap or countdown end while its swipe runs is dropped.
            if (swipeAnimator != null && swipeAnimator.isRunning()) {
                return;
            }
            final float xPos = itemView.getMeasuredWidth() * direction * 1.2f;
            float yPos = DensityUtils.dp2px(context, 15);
            float rot = direction * 15;

            // The card drops 15 dp by 60% of the run and then holds there.
            Keyframe k1_y = Keyframe.ofFloat(0f, 0f);
            Keyframe k2_y = Keyframe.ofFloat(0.6f, yPos);
            Keyframe k3_y = Keyframe.ofFloat(1f, yPos);

            // Scale reaches 95% at the same 60% point as the drop and tilt, then holds.
            Keyframe k1_scale = Keyframe.ofFloat(0f, 1f);
            Keyframe k2_scale = Keyframe.ofFloat(0.6f, 0.95f);
            Keyframe k3_scale = Keyframe.ofFloat(1f, 0.95f);

            Keyframe k1_rot = Keyframe.ofFloat(0f, 0f);
            Keyframe k2_rot = Keyframe.ofFloat(0.6f, rot);
            Keyframe k3_rot = Keyframe.ofFloat(1f, rot);

            // Only the sideways move spans the whole run, so after 60% the card just slides out.
            PropertyValuesHolder valuesHolderX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, xPos);
            PropertyValuesHolder valuesHolderY = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y, k1_y, k2_y, k3_y);
            PropertyValuesHolder valuesHolderScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, k1_scale, k2_scale, k3_scale);
            // X and Y share the same keyframes so the card shrinks evenly.
            PropertyValuesHolder valuesHolderScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, k1_scale, k2_scale, k3_scale);
            PropertyValuesHolder valuesHolderRot = PropertyValuesHolder.ofKeyframe(View.ROTATION, k1_rot, k2_rot, k3_rot);

            swipeAnimator = ObjectAnimator.ofPropertyValuesHolder(itemView, valuesHolderX, valuesHolderY, valuesHolderScaleX, valuesHolderScaleY, valuesHolderRot);
            swipeAnimator.setInterpolator(new AccelerateInterpolator());
            // recycleCard removes this listener before cancelling, so only a swipe that runs to
            // its end reaches the callbacks.
            swipeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Binding the top card does not hide the tint, so it is cleared here as well
                    // as in recycleCard.
                    hideSwipeLayer();
                    if (direction == -1) {
                        callback.onSwipeLeft(info);
                    } else if (direction == 1) {
                        callback.onSwipeRight(info);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    showSwipeOverlay(direction);
                }
            });
            swipeAnimator.setDuration(350).start();
        }

        /**
         * Fills the card's static content and wires its clicks; it runs for every position, so
         * nothing here starts playback or timers.
         */
        private void bindCard(final MatchedUser info) {
            // The first card bound while the flag is unset shows the guide and sets the flag, and
            // later binds hide it.
            if (ConfigPrefs.getBoolean("k_guide_swipe_card_showed", false)) {
                guideLayer.setVisibility(View.GONE);
            } else {
                guideLayer.setVisibility(View.VISIBLE);
                ConfigPrefs.putBoolean("k_guide_swipe_card_showed", true);
            }

            // Placeholder cards show a spinner and loading text instead of a user.
            if (info.isPlaceholder) {
                this.loadingView.setVisibility(View.VISIBLE);
                this.loadingText.setVisibility(View.VISIBLE);
            } else {
                this.loadingView.setVisibility(View.GONE);
                this.loadingText.setVisibility(View.GONE);
            }
            // Gender 1 gets the female default avatar and any other value gets the male one, shown
            // until the avatar URL loads.
            userIconView.getHierarchy().setPlaceholderImage(info.gender == 1 ? R.mipmap.ic_avater_female : R.mipmap.ic_avater_male);
            final View.OnClickListener onClickListener = v -> {
                if (callback != null) {
                    callback.onCardClick(info);
                }
            };
            userIconView.setImageURI(info.avatar);
            userInfoLayout.setOnClickListener(onClickListener);
            userIconView.setOnClickListener(onClickListener);
            userPicView.setOnClickListener(onClickListener);
            // An empty listener makes the camera preview clickable, so taps on it are consumed and
            // reach nothing behind it.
            localRenderContainer.setOnClickListener(v -> {
            });

            nameText.setText(info.nickName);
            // Age is shown only when positive, and 0 or less falls back to the country-only
            // string.
            if (info.age > 0) {
                countryAgeText.setText(context.getString(R.string.country_age, CountryUtils.getCountryName(info.country), info.age));
            } else {
                countryAgeText.setText(context.getString(R.string.country, CountryUtils.getCountryName(info.country)));
            }
            userPicView.setImageURI(info.picUrl);
            // canWatchVideo is read at tap time, after the top-card bind has set it: an allowed
            // viewer opens the card and a blocked one is sent to onUnlockVideoRequested.
            final View.OnClickListener onVideoClickListener = v -> {
                if (callback != null) {
                    if (info.canWatchVideo) {
                        callback.onCardClick(info);
                    } else {
                        callback.onUnlockVideoRequested();
                    }
                }
            };
            coverView.setOnClickListener(onVideoClickListener);
            final GenericDraweeHierarchy hierarchy = coverView.getHierarchy();
            // nextInt(7) yields 0 to 6, so the name ends in 1 to 7; getIdentifier returns 0 when
            // no drawable has that name, and blur 1 is used instead.
            String drawableName = "def_video_blur_" + (new Random().nextInt(7) + 1);
            try {
                int drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                if (drawableId == 0) {
                    drawableId = R.drawable.def_video_blur_1;
                }
                hierarchy.setPlaceholderImage(drawableId);
            } catch (Resources.NotFoundException e) {
                Logger.error("MatchCardAdapter", e.getMessage());
            }
            remoteVideoContainer.setOnClickListener(onVideoClickListener);
            // Every card starts with a full ring, and only the top card's countdown drains it.
            this.countdownProgress.setProgress(100);
            // A ring tap likes the card by swiping it right.
            countdownProgress.setOnClickListener(v -> {
                if (callback != null) {
                    animateSwipe(1, info);
                }
            });
        }

        /**
         * Drains the ring from 100 to 0 over 10 seconds; it is reached through restartCountdown,
         * which cancels any earlier animator so only one runs per holder.
         */
        private void startCountdown(final MatchedUser info) {
            countdownAnimator = ValueAnimator.ofInt(100, 0);
            countdownAnimator.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                countdownProgress.setProgress(value);
            });
            countdownAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The listener is asked again at the end instead of relying on the check made
                    // at bind, and if video is no longer allowed the card stays put.
                    if (callback != null && callback.isVideoAllowed()) {
                        animateSwipe(-1, info);
                    }
                }
            });
            countdownAnimator.setDuration(10 * 1000);
            countdownAnimator.start();
        }

        public void hideSwipeLayer() {
            this.swipeLayer.setVisibility(View.GONE);
        }

        /**
         * Runs once from the constructor, looking up views and setting up the handlers and player
         * that do not depend on the bound card.
         */
        void bindViews() {
            userInfoLayout = itemView.findViewById(R.id.layout_userinfo);
            swipeLayer = itemView.findViewById(R.id.layer_swipe);
            userIconView = itemView.findViewById(R.id.user_icon);
            remoteVideoContainer = itemView.findViewById(R.id.flayout_remote_video);
            loadingView = itemView.findViewById(R.id.pgbar_card_load);
            loadingText = itemView.findViewById(R.id.tv_card_loading);
            vipIcon = itemView.findViewById(R.id.imv_vip);
            countdownProgress = itemView.findViewById(R.id.rprogress_bar);
            countryAgeText = itemView.findViewById(R.id.tv_country_age);
            guideLayer = itemView.findViewById(R.id.layer_guide);
            guideLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideLayer.setVisibility(View.GONE);
                }
            });
            micMuteButton = itemView.findViewById(R.id.imv_mic_mute);
            micMuteButton.setOnClickListener(v -> {
                // The callback gets the state after the toggle. A button going from unselected to
                // selected reports true.
                boolean selected = v.isSelected();
                v.setSelected(!selected);
                if (callback != null) {
                    callback.onMicMuteToggled(!selected);
                }
            });
            closeButton = itemView.findViewById(R.id.btn_close);
            closeButton.setOnClickListener(v -> {
                if (callback != null) {
                    callback.close();
                }
            });
            heartWaveView = itemView.findViewById(R.id.sdv_heartwave);
            // Each new holder attaches the shared GIF, sets it to 10 loops and starts it.
            if (heartWaveDrawable != null) {
                heartWaveView.setImageDrawable(heartWaveDrawable);
                heartWaveDrawable.setLoopCount(10);
                heartWaveDrawable.start();
            }
            localRenderContainer = itemView.findViewById(R.id.local_render);
            remoteVideoView = itemView.findViewById(R.id.remote_video);
            // Clips the remote video to CORNER_RADIUS rounded corners.
            remoteVideoView.setOutlineProvider(new RoundOutlineProvider(CORNER_RADIUS));
            remoteVideoView.setClipToOutline(true);
            // Bound to this holder's TextureView and reused for each card the holder shows.
            videoController = new VideoPlayer(context, remoteVideoView);
            videoController.setScaleType(ScaleType.CENTER_CROP);
            coverView = itemView.findViewById(R.id.cover);
            // Cover and spinners start visible, and loadVideo and the rendering callback decide
            // when to hide them.
            coverView.setVisibility(View.VISIBLE);
            userPicView = itemView.findViewById(R.id.user_pic);
            videoLoadingView = itemView.findViewById(R.id.gimv_video_pgbar);
            cameraLoadingView = itemView.findViewById(R.id.imv_camea_loading);
            videoLoadingView.setVisibility(View.VISIBLE);
            cameraLoadingView.setVisibility(View.VISIBLE);
            nameText = itemView.findViewById(R.id.tv_name);
        }

        /**
         * Puts the holder back into a still state: hides the tint, releases the player, drops the
         * camera preview, stops the shared GIF, and cancels the countdown and the swipe. The
         * swipe's listeners are removed before cancel so that cancelling does not report a swipe.
         */
        public void recycleCard() {
            hideSwipeLayer();
            if (videoController != null) {
                videoController.release();
            }
            // Removes the camera preview so that a lower card never shows it.
            localRenderContainer.removeAllViews();
            if (heartWaveDrawable != null) {
                heartWaveDrawable.stop();
            }
            cancelCountdown();
            itemView.animate().setListener(null);
            itemView.animate().cancel();
            itemView.clearAnimation();
            if (swipeAnimator != null) {
                swipeAnimator.removeAllListeners();
                swipeAnimator.cancel();
                swipeAnimator = null;
            }
        }

        /**
         * Restores the untransformed position that a swipe leaves changed.
         */
        void resetTransform() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            itemView.setTranslationY(0);
            itemView.setTranslationX(0);
            itemView.setRotation(0);
        }

        /**
         * Makes the card live: it ties player events to the spinners, counts the card against the
         * quota once, moves the listener's camera SurfaceView into this card and, when allowed,
         * plays the video muted.
         */
        public void loadVideo(final MatchedUser info) {
            videoController.setListener(new VideoPlayer.Listener() {
                @Override
                public void onError(int what, int extra) {

                }

                @Override
                public void onBufferingEnd() {
                    videoLoadingView.setVisibility(View.GONE);
                    cameraLoadingView.setVisibility(View.GONE);
                }

                @Override
                public void onBufferingStart() {
                    videoLoadingView.setVisibility(View.VISIBLE);
                    cameraLoadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onRenderingStart() {
                    if (callback != null) {
                        callback.onVideoStarted();
                    }
                    info.firstFrameShown = true;
                    videoLoadingView.setVisibility(View.GONE);
                    cameraLoadingView.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);
                }

                @Override
                public void onCompletion() {

                }
            });

            // The flag on the MatchedUser keeps a rebind of the same item from counting or
            // reporting it twice.
            if (!info.videoCountReported) {
                // increase show count daily
                UserSessionManager.incrementShowCount();
                Map<String, String> map = new HashMap<>();
                map.put("attach_babyid", String.valueOf(info.userId));
                StatReporter.reportAction("m_match", "act_matched_card", map);
                Logger.debug("XXN", "increase video count perday");
                info.videoCountReported = true;
            }
            // With no listener or no surface, the camera area is left as it is.
            SurfaceView renderer = null;
            if (callback != null) {
                renderer = callback.getVideoSurface();
            }
            if (renderer != null) {
                renderer.setOutlineProvider(new RoundOutlineProvider(CORNER_RADIUS));
                renderer.setClipToOutline(true);
                // A view can have only one parent and addView throws if it already has one, so the
                // surface is detached from its previous card first.
                ViewGroup parent = (ViewGroup) renderer.getParent();
                if (parent != null) {
                    parent.removeView(renderer);
                }
                localRenderContainer.removeAllViews();
                localRenderContainer.addView(renderer);
            }
            // Allowed viewers see the cover and spinners until the first frame, and an empty URL
            // leaves them showing with no playback.
            if (info.canWatchVideo) {
                coverView.setVisibility(View.VISIBLE);
                videoLoadingView.setVisibility(View.VISIBLE);
                cameraLoadingView.setVisibility(View.VISIBLE);
                vipIcon.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(info.videoUrl)) {
                    videoController.open(Uri.parse(info.videoUrl), true, true);
                    videoController.mute();
                    videoController.play();
                }
            } else {
                // Blocked viewers get the cover and VIP badge with no video spinner, while the
                // camera spinner stays.
                coverView.setVisibility(View.VISIBLE);
                vipIcon.setVisibility(View.VISIBLE);
                videoLoadingView.setVisibility(View.GONE);
                cameraLoadingView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Cancelling first stops the old animator's end from swiping the new card.
         */
        void restartCountdown(MatchedUser info) {
            cancelCountdown();
            startCountdown(info);
        }

        /**
         * Tints the card as it flies out: -1 gets one color and any other direction the other,
         * both at 60% opacity.
         */
        public void showSwipeOverlay(int direction) {
            this.swipeLayer.setVisibility(View.VISIBLE);
            if (direction == -1) {
                this.swipeLayer.setBackgroundColor(0xFF6236FF);
            } else {
                this.swipeLayer.setBackgroundColor(0xFFFF67AA);
            }
            this.swipeLayer.setAlpha(0.6f);
        }
    }

    /**
     * Events the adapter sends out, plus two queries: getVideoSurface supplies the camera preview
     * view, and isVideoAllowed gates the countdown at bind and the auto-swipe at its end.
     */
    interface CardActionListener {
        SurfaceView getVideoSurface();

        void onSwipeLeft(MatchedUser info);

        void onSwipeRight(MatchedUser info);

        void onVideoStarted();

        void onCardClick(MatchedUser info);

        void onMicMuteToggled(boolean selected);

        void close();

        void onUnlockVideoRequested();

        boolean isVideoAllowed();
    }
}
