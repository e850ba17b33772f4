/*
 * Modal prompt laid over an activity that offers to open the login screen. The OK button starts
 * LoginActivity from the held activity, and either button dismisses the dialog. The window is
 * sized and dimmed before the content view is set. The activity is held only through a weak
 * reference, which dismiss clears. Every call to show also reports a show event.
 */
package com.dg.newmeet.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.utils.DensityUtils;
import com.videochat.livechat.wemeet.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BindLoginTipDialog extends Dialog implements View.OnClickListener {
    private WeakReference<Activity> activityRef;

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public BindLoginTipDialog(Activity activity) {
        super(activity, R.style.DialogStyle);

        // Window setup runs before the content view is set, and configureWindow does nothing when
        // getWindow returns null.
        configureWindow();
        activityRef = new WeakReference<>(activity);
        // Neither back nor a touch outside closes the dialog, so it ends only through its buttons
        // or an explicit dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.meet_dialog_tip_bind_login);
        bindViews();
    }

    private void bindViews() {
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    private void configureWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().getLayoutParams();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is 80% of the screen width truncated to int, so a 1080-pixel-wide screen gives
        // 864.
        lp.width = (int) (DensityUtils.getScreenWidth() * 0.8f);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0.7f;
        // Assigning rather than OR-ing replaces any existing window flags with FLAG_DIM_BEHIND
        // alone, which together with dimAmount 0.7 darkens the activity behind.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.gravity = Gravity.CENTER;
        lp.format = PixelFormat.RGBA_8888;
        window.setAttributes(lp);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The activity reference is released only after the superclass has taken the dialog down.
        activityRef = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                break;
            case R.id.btn_ok: {
                Intent intent = new Intent(
                        activityRef.get(),
                        LoginActivity.class
                );
                activityRef.get().startActivity(intent);
                break;
            }
        }
        // Both buttons reach this dismiss, so cancel needs no action of its own.
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // The show event is reported with an empty parameter map after the superclass show has
        // run.
        StatReporter.reportShow("m_tip_bind_login_dialog", new HashMap<>());
    }
}
