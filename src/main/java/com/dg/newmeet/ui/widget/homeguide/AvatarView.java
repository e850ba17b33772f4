/*
 * A circular avatar image that loads its drawable with Glide and pops in and out with view
 * property animations. It starts hidden at zero alpha and scale. fadeIn loads the current drawable
 * id and animates in, optionally chaining fadeOut, and reset cancels and hides it again.
 */
package com.dg.newmeet.ui.widget.homeguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.dg.newmeet.utils.BorderTransformation;
import com.dg.newmeet.utils.DensityUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class AvatarView extends AppCompatImageView {

    /**
     * Drawable resource id that the next fadeIn loads; it is 0 until setDrawableId is called.
     */
    private int drawableId = 0;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAlpha(0f);
        setScaleX(0f);
        setScaleY(0f);
    }

    /**
     * False for null, or for an Activity that is destroyed or finishing; any other context,
     * including a non-Activity one, counts as alive.
     */
    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    public void reset() {
        // Cancelling first keeps a running fade from finishing over the reset values; a cancelled
        // animation does not run its end action, so a pending fadeOut chain is dropped too.
        animate().cancel();
        setAlpha(0f);
        setScaleX(0f);
        setScaleY(0f);
    }

    public void fadeOut(long delay, final Runnable endAction) {
        animate().setStartDelay(delay)
                .setDuration(1000)
                .alpha(0f)
                .scaleX(0f)
                .scaleY(0f)
                .withEndAction(endAction)
                .start();
    }

    public void fadeIn(long delay, final Runnable endAction) {

        final Context context = getContext();
        if (!isContextAlive(context)) {
            return;
        }

        // Reads drawableId at call time, so a later setDrawableId only affects the next fadeIn;
        // dontAnimate stops Glide from cross-fading on top of the scale animation.
        RequestBuilder<Drawable> builder = Glide.with(context).load(Integer.valueOf(drawableId))
                .transform(new BorderTransformation(DensityUtils.dp2px(2), Color.WHITE));
        builder.dontAnimate().into(AvatarView.this);
        // With a null endAction the avatar stays shown until reset; otherwise it holds at full
        // size for 2000 ms, fades out over 1000 ms and then runs endAction.
        animate().setStartDelay(delay)
                .setDuration(800)
                .setInterpolator(new OvershootInterpolator())
                .alpha(1f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .withEndAction(() -> {
                    if (endAction != null) {
                        fadeOut(2000, endAction);
                    }

                })
                .start();
    }

    public void setDrawableId(int id) {
        drawableId = id;
    }
}
