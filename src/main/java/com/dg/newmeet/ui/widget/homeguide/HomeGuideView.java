/*
 * Runs a repeating guide animation: avatars are placed on circles around the view with id center,
 * over an expanding-ring WaveView. start waits 300 ms, creates the avatars once, assigns shuffled
 * drawables and sends message 100 to the handler, which drives the cycle. Each 100 fades the
 * avatars in, reshuffles drawables for the next round and schedules 102 and the next 100. Message
 * 102 rotates and fades the inner avatars through spreadAnimator, whose end listener gives them
 * new angles and hides them. Visibility changes and detachment call start and stop, and the
 * running flag keeps start from stacking cycles.
 */
package com.dg.newmeet.ui.widget.homeguide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.videochat.livechat.wemeet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class HomeGuideView extends FrameLayout {

    /**
     * Resource ids of the 19 candidate drawables, reshuffled each round; an entry is 0 where its
     * name resolves to no drawable.
     */
    private List<Integer> drawableIds = new ArrayList<>();
    private WaveView waveView;
    private ConstraintLayout container;
    /**
     * Four avatars near the center that rotate and fade out each round, then get fresh angles.
     */
    private List<AvatarView> innerAvatars = new ArrayList<>();
    /**
     * Three avatars farther out; each moves to a new random angle while hidden, after it fades
     * out.
     */
    private List<AvatarView> outerAvatars = new ArrayList<>();
    private AvatarView centerAvatar;
    /**
     * One animator reused for every rotation; its update listener is added per round and removed
     * when the rotation ends.
     */
    private ValueAnimator spreadAnimator = new ValueAnimator();
    private boolean running = false;
    /**
     * Copied into each avatar when it is created, so it must be set before start creates them.
     */
    private OnClickListener avatarClickListener;

    public HomeGuideView(Context context) {
        this(context, null);
    }

    public HomeGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * min is inclusive and max exclusive, and max must exceed min or nextInt throws;
     * randomInRange(20, 70) yields 20 to 69.
     */
    private int randomInRange(int min, int max) {
        return min + new Random().nextInt(max - min);
    }

    /**
     * Places a width-by-width avatar on a circle of radius distance around the view with id
     * center, at angle degrees, using ConstraintLayout circle constraints.
     */
    private AvatarView addAvatar(int width, int distance, float angle) {
        AvatarView avatar = new AvatarView(getContext());
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, width);
        params.circleConstraint = R.id.center;
        params.circleRadius = distance;
        params.circleAngle = angle;
        avatar.setOnClickListener(avatarClickListener);
        container.addView(avatar, params);
        return avatar;

    }

    private void spreadAvatars(final float moveDistance) {
        // Captures each inner avatar's starting angle so every frame adds the animated offset to
        // that angle, not to the previous frame's angle.
        final float[] angleOffsets = new float[innerAvatars.size()];
        for (int i = 0; i < innerAvatars.size(); i++) {
            AvatarView avatar = innerAvatars.get(i);
            angleOffsets[i] = ((ConstraintLayout.LayoutParams) avatar.getLayoutParams()).circleAngle;
        }

        spreadAnimator.setFloatValues(0, moveDistance);
        // A new update listener per call; the end listener added in initViews removes it, so
        // rounds do not stack listeners.
        spreadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                for (int i = 0; i < innerAvatars.size(); i++) {
                    AvatarView avatar = innerAvatars.get(i);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) avatar.getLayoutParams();
                    params.circleAngle = angleOffsets[i] + value;
                    avatar.setLayoutParams(params);
                    // Fades linearly to transparent as the rotation reaches moveDistance (also when
                    // moveDistance is 0).
                    avatar.setAlpha(1.0f - valueAnimator.getAnimatedFraction());
                }
            }
        });
        spreadAnimator.start();
    }

    private void initViews(Context context) {
        inflate(context, R.layout.layout_home_guide, this);
        container = findViewById(R.id.container);
        waveView = findViewById(R.id.wave_view);
        // getIdentifier returns 0 when no drawable has that name, and a thrown lookup also leaves
        // 0. assignDrawables needs at least 8 entries: 1 center, 4 inner and 3 outer.
        for (int i = 0; i < 19; i++) {
            String name = "meet_home_avatar_" + i;
            int id = 0;
            try {
                id = getResources().getIdentifier(name, "drawable", context.getPackageName());
            } catch (Exception ignore) {
            }
            drawableIds.add(id);
        }

        spreadAnimator.setDuration(2000);
        // When a rotation ends, the update listeners are dropped and layoutAvatars gives the inner
        // avatars new angles and hides them for the next round.
        spreadAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                spreadAnimator.removeAllUpdateListeners();
                layoutAvatars();
            }
        });
    }

    // 100: show the avatars and schedule the next round; 102: rotate the inner avatars
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    if (centerAvatar != null) {
                        // A non-null end action makes the center avatar fade out again after
                        // showing; the inner avatars get null and stay until the rotation fades
                        // them.
                        centerAvatar.fadeIn(500, () -> {
                        });
                    }
                    for (AvatarView avatar : innerAvatars) {
                        avatar.fadeIn(1000, null);
                    }
                    for (int i = 0; i < outerAvatars.size(); i++) {
                        final int position = i;
                        AvatarView avatar = outerAvatars.get(i);
                        avatar.fadeIn(1500, () -> {
                            // Runs after the fade-out, while the avatar is hidden. With 3 outer
                            // avatars, 3 / 2 = 1, so index 0 moves to -45..44 degrees and indices
                            // 1 and 2 move to 150..209.
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) avatar.getLayoutParams();
                            if (position < outerAvatars.size() / 2)
                                params.circleAngle = randomInRange(-45, 45);
                            else
                                params.circleAngle = randomInRange(150, 210);
                            avatar.setLayoutParams(params);
                        });
                    }
                    // Runs after the fadeIn calls above have already loaded their drawables, so
                    // this shuffle is used by the next round.
                    assignDrawables();
                    // Per round, the inner avatars are fully in by 1800 ms, rotate and fade from
                    // 2500 to 4500 ms, and the next round starts at 5000 ms.
                    handler.sendEmptyMessageDelayed(100, 5000);
                    handler.sendEmptyMessageDelayed(102, 2500);

                    break;
                case 102:
                    // The rotation is between -60 and 59 degrees: nextInt(120) gives 0..119, minus
                    // 60.
                    spreadAvatars(new Random().nextInt(120) - 60.0f);
                    break;
            }
        }
    };

    /**
     * Called only after start's delayed runnable has created centerAvatar. After the shuffle,
     * index 0 goes to the center, 1 to 4 to the inner avatars and 5 to 7 to the outer ones, so no
     * two avatars share an index in a round.
     */
    private void assignDrawables() {
        Collections.shuffle(drawableIds);
        centerAvatar.setDrawableId(drawableIds.get(0));
        for (int i = 0; i < innerAvatars.size(); i++) {
            innerAvatars.get(i).setDrawableId(drawableIds.get(i + 1));
        }
        int count = innerAvatars.size() + 1;
        for (int i = 0; i < outerAvatars.size(); i++) {
            outerAvatars.get(i).setDrawableId(drawableIds.get(i + count));
        }
    }

    private void layoutAvatars() {
        for (int i = 0; i < innerAvatars.size(); i++) {
            AvatarView avatar = innerAvatars.get(i);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) avatar.getLayoutParams();
            // Inner avatar i gets an angle in its own quadrant, 20 degrees clear of each edge: i =
            // 0 gives 20..69 and i = 3 gives 290..339.
            params.circleAngle = randomInRange(i * 90 + 20, (i + 1) * 90 - 20);
            avatar.setLayoutParams(params);
            avatar.reset();
        }
    }

    public void start() {
        if (running)
            return;
        running = true;
        waveView.start();
        // Delayed so the view has been measured and getWidth is nonzero. Posted on handler, so
        // stop() drops it with the rounds.
        handler.postDelayed(() -> {
            int halfWidth = getWidth() / 2;
            // An unmeasured view (width 0) falls back to 540 for every avatar.
            if(halfWidth==0)
                halfWidth=540;
            // Example: width 1080 gives halfWidth 540 and a center avatar of 243.
            int centerAvatarWidth = (int) (halfWidth * 0.45);
            // Avatars are made once and reused by later starts, so their sizes keep the width
            // measured the first time.
            if (centerAvatar == null) {
                centerAvatar = addAvatar(centerAvatarWidth, 0, 0f);
            }
            if (innerAvatars.isEmpty()) {
                // Example with halfWidth 540 (center avatar 243): the first inner avatar is 189 px
                // wide at radius 243 + 27 = 270.
                innerAvatars.add(addAvatar((int) (halfWidth * 0.35), (int) (centerAvatarWidth + halfWidth * 0.05), randomInRange(20, 70)));
                innerAvatars.add(addAvatar((int) (halfWidth * 0.31), (int) (centerAvatarWidth + halfWidth * 0.10), randomInRange(110, 160)));
                innerAvatars.add(addAvatar((int) (halfWidth * 0.28), (int) (centerAvatarWidth + halfWidth * 0.18), randomInRange(200, 250)));
                innerAvatars.add(addAvatar((int) (halfWidth * 0.26), (int) (centerAvatarWidth + halfWidth * 0.25), randomInRange(190, 340)));
            }
            if (outerAvatars.isEmpty()) {
                // The outer avatars start at fixed angles 20, 150 and 210; later rounds move them
                // at random.
                outerAvatars.add(addAvatar((int) (halfWidth * 0.21), (int) (centerAvatarWidth + halfWidth * 0.56), 20));
                outerAvatars.add(addAvatar((int) (halfWidth * 0.18), (int) (centerAvatarWidth + halfWidth * 0.50), 150));
                outerAvatars.add(addAvatar((int) (halfWidth * 0.15), (int) (centerAvatarWidth + halfWidth * 0.64), 210));
            }
            assignDrawables();
            handler.sendEmptyMessage(100);
        }, 300);
    }

    public void stop() {
        waveView.stop();
        // Drops the pending first round and pending 100 and 102 messages, which ends the cycle.
        // The avatars are hidden but stay in the layout.
        handler.removeCallbacksAndMessages(null);
        if (centerAvatar != null) {
            centerAvatar.reset();
        }
        for (AvatarView avatar : innerAvatars) {
            avatar.reset();
        }
        for (AvatarView avatar : outerAvatars) {
            avatar.reset();
        }
        running = false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // visibility is changedView's, and changedView may be an ancestor of this view.
        if (visibility == View.VISIBLE) {
            start();
        } else {
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Attaching again calls onVisibilityChanged, which starts the cycle again.
        stop();
    }

    /**
     * Only reaches avatars created after this call, since addAvatar copies the listener.
     */
    public void setOnAvatarClickListener(OnClickListener listener) {
        avatarClickListener = listener;
    }
}
