/*
 * Shows a recharge prompt with an avatar after a given screen is destroyed, and sends the user to
 * the wallet screen. showOnOwnerDestroy waits for the owner's ON_DESTROY, then builds the dialog
 * on the activity ForegroundChecker reports in front. The constructor lays out the window, ties
 * the dialog to its host's destruction, binds the views and loads the avatar with rounded top
 * corners. onClick either opens MyWalletFragment through MEContainerActivity and closes, or just
 * closes.
 */
package com.dg.newmeet.ui.videochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.MyWalletFragment;
import com.dg.newmeet.utils.DensityUtils;
import com.dg.newmeet.utils.ForegroundChecker;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

public class RechargeGuideDialog extends Dialog implements View.OnClickListener {

    private final String avatarUrl;

    View dialogView;

    private SimpleDraweeView avatarView;
    private View actionButton;
    private View closeView;

    /**
     * Back presses and outside taps are disabled, so the action button, the close view and the
     * host's destruction are the only ways the dialog closes.
     */
    private RechargeGuideDialog(Context context, String avatarUrl) {
        super(context, R.style.DialogStyle);
        this.avatarUrl = avatarUrl;

        applyWindowLayout();
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // An Activity context is recorded as the owner. When that owner is a FragmentActivity, its
        // ON_DESTROY closes this dialog.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        // A non-Activity context leaves the owner unset, so getOwnerActivity returns null and no
        // lifecycle observer is added. The observer that is added is never removed.
        if (getOwnerActivity() instanceof FragmentActivity) {
            ((FragmentActivity)getOwnerActivity()).getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        dismiss();
                    }
                }
            });
        }
        dialogView = LayoutInflater.from(context).inflate(R.layout.wemt_dialog_guide_recharge, null);

        setContentView(dialogView);
        bindViews();
        // Round only the top corners of the avatar.
        float radius = DensityUtils.dp2px(MeetApp.getContext(), 12);
        RoundingParams rp = RoundingParams.fromCornersRadii(radius, radius, 0, 0);
        avatarView.getHierarchy().setRoundingParams(rp);
        avatarView.setImageURI(avatarUrl);

        actionButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    private void bindViews() {
        avatarView = dialogView.findViewById(R.id.sdv_avatar);
        actionButton = dialogView.findViewById(R.id.btn_action);
        closeView = dialogView.findViewById(R.id.tv_close);
    }

    /**
     * Only an observer is registered, with no check of the current state, so the dialog appears
     * only if the owner reaches ON_DESTROY after this call. The show stat is sent only when a
     * foreground activity that is not finishing gets the dialog.
     */
    static void showOnOwnerDestroy(FragmentActivity owner, String avatarUrl) {
        owner.getLifecycle().addObserver( (LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                Activity activity = ForegroundChecker.getForegroundActivity();
                if (activity != null && !activity.isFinishing()) {
                    // The dialog is built on the foreground activity, so the destroyed owner is
                    // never used as its context.
                    new RechargeGuideDialog(activity, avatarUrl).show();
                    StatReporter.reportShow("p_dlg_gde_recharge");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            Bundle args = new Bundle();
            // key_from marks the wallet screen as opened from this guide. The dialog closes right
            // after launching the wallet and then reports btn_ok, while the close view reports
            // nothing.
            args.putString("key_from", "f_gud_rchge_dlg");
            MEContainerActivity.presentFragmentWithFlags(getOwnerActivity(), MyWalletFragment.class, args, 1);
            dismiss();
            StatReporter.reportAction("p_dlg_gde_recharge", "btn_ok");
        } else if (v == closeView) {
            dismiss();
        }
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is 80% of the screen width, for example 864 px on a 1080 px screen. Assigning
        // flags leaves FLAG_DIM_BEHIND as the only window flag, which lets dimAmount 0.7 take
        // effect.
        params.width = (int) (DensityUtils.getScreenWidth() * 0.8f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.7f;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.RGBA_8888;
        window.setAttributes(params);
    }

}
