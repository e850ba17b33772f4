/*
 * Shows a modal dialog with the matched user's avatar and a ring progress bar that drains over a
 * random 1 to 5 seconds. When the drain ends, it reports to the listener according to the user's
 * liked flag. The constructor sets the window first and then the content, and starting the
 * animation needs the views and the user already bound. Neither the back key nor an outside touch
 * dismisses it.
 */
package com.dg.newmeet.ui.match;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dg.newmeet.utils.DensityUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import java.util.Random;

public class WaitPeerLikeDialog extends Dialog implements View.OnClickListener {
    private MatchedUser matchedUser;

    private SimpleDraweeView userIcon;
    private RingProgressBar progressBar;
    private WaitPeerLikeListener listener;

    /**
     * configWindow runs before setContentView, and bindUserIcon and the animation need initViews
     * to have found their views.
     */
    public WaitPeerLikeDialog(Context context, MatchedUser matchedUser, WaitPeerLikeListener listener) {
        super(context, R.style.DialogStyle);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        configWindow();
        this.matchedUser = matchedUser;
        this.listener = listener;

        setContentView(R.layout.dialog_wait_peer_like);
        initViews();
        bindUserIcon();
        startProgressAnimation();
    }

    private void bindUserIcon() {
        // A gender of 1 selects the female placeholder, and any other value selects the male one.
        int placeholderRes = matchedUser.gender == 1 ? R.mipmap.ic_avater_female : R.mipmap.ic_avater_male;
        userIcon.getHierarchy().setPlaceholderImage(placeholderRes);
        userIcon.setImageURI(matchedUser.avatar);
    }

    private void initViews() {
        userIcon = findViewById(R.id.user_icon);
        progressBar = findViewById(R.id.rprogress_bar);
        findViewById(R.id.imv_close).setOnClickListener(this);
    }

    /**
     * Left empty so the back key does not cancel the dialog.
     */
    @Override
    public void onBackPressed() {

    }

    private void configWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        View view = window.getDecorView();
        view.setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog is 80% of the screen wide, sized to its content in height, centered, and dims
        // the window behind it by 0.7.
        params.width = (int) (DensityUtils.getScreenWidth() * 0.8f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.7f;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.RGBA_8888;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imv_close:
                break;
            default:
                break;
        }
    }

    /**
     * duration is 1 to 5 seconds. The ring always starts at 100 and falls by 20 per second of
     * duration: for example, duration 2 animates from 100 to (5 - 2) / 5 * 100 = 60 over 2000 ms,
     * and duration 5 drains it to 0. When the animation ends, the user's liked flag decides which
     * timeout callback is called, with this dialog passed along.
     */
    private void startProgressAnimation() {
        int duration = new Random().nextInt(5) + 1;

        ValueAnimator valueAnimator = ValueAnimator.ofInt(100, (int) ((5 - duration) / 5f * 100));
        valueAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            progressBar.setProgress(value);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (listener != null) {
                    if (matchedUser.liked) {
                        listener.onTimeoutLike(WaitPeerLikeDialog.this);
                    } else {
                        listener.onTimeoutUnlike(WaitPeerLikeDialog.this);
                    }
                }
            }
        });
        valueAnimator.setDuration(duration * 1000);
        valueAnimator.start();
    }


    /**
     * Receives the dialog itself, so the listener decides when to dismiss it.
     */
    public interface WaitPeerLikeListener {
        void onTimeoutLike(Dialog dialog);

        void onTimeoutUnlike(Dialog dialog);
    }
}
