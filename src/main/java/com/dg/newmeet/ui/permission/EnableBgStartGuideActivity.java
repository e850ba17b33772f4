/*
 * A short-lived hint screen shown above the background-start settings page. It sets a
 * brand-specific description and repeatedly animates a switch to on to show what to do. It closes
 * by itself after five seconds, or earlier on any touch that reaches it, the back key, or the home
 * key. While it is resumed, a repeating toggle and a home-key receiver run; both are stopped in
 * onPause.
 */
package com.dg.newmeet.ui.permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.kyleduo.switchbutton.SwitchButton;

import com.videochat.livechat.wemeet.R;

public class EnableBgStartGuideActivity extends AppCompatActivity {
    private SwitchButton switchButton;

    /**
     * Snaps the switch to off without animation, then animates it to on, and schedules itself
     * again every 1000 ms. onResume starts it and onPause removes it.
     */
    private Runnable keepToggleRunnable = new Runnable() {
        @Override
        public void run() {
            switchButton.setCheckedImmediately(false);
            switchButton.setChecked(true);
            switchButton.postDelayed(keepToggleRunnable, 1000);
        }
    };

    /**
     * Posted once in onCreate with a 5000 ms delay, so the hint closes on its own; onDestroy
     * removes it.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private HomeKeyReceiver homeKeyReceiver;

    private void registerHomeKeyReceiver(Context context) {
        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter homeFilter = new IntentFilter();
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(homeKeyReceiver, homeFilter);
    }

    /**
     * The null check and the reset to null make a second call harmless.
     */
    private void unregisterHomeKeyReceiver(Context context) {
        if (null != homeKeyReceiver) {
            context.unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
    }

    /**
     * Xiaomi and Vivo get their own strings. Any other device gets the app's label, or the Oppo
     * string if the app has no label resource.
     */
    private String getGuideText() {
        if (DeviceBrandUtils.isXiaomi()) {
            return getString(R.string.fun_ad_scene_permission_guide_item_xiaomi);
        } else if (DeviceBrandUtils.isVivo()) {
            return getString(R.string.fun_ad_scene_permission_guide_item_vivo);
        } else {
            int appLabel = getApplicationInfo().labelRes;
            return getString(appLabel != 0 ? appLabel : R.string.fun_ad_scene_permission_guide_item_oppo);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is consumed by returning true, but only the back key closes the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_NOT_TOUCHABLE lets touches pass through this window to the settings page below. The
        // flags are added before super.onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_overlay_guide);
        ((TextView)findViewById(R.id.tv_pems_desc)).setText(getGuideText());
        switchButton = findViewById(R.id.switch_button);
        switchButton.postDelayed(finishRunnable, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        switchButton.removeCallbacks(finishRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterHomeKeyReceiver(this);
        switchButton.removeCallbacks(keepToggleRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerHomeKeyReceiver(this);
        // The first toggle runs one second after each resume.
        switchButton.postDelayed(keepToggleRunnable, 1000);
    }


    /**
     * Home-button presses arrive as ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey"; only that
     * reason closes the hint, and other close-dialog broadcasts are ignored.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    finish();
                }
            }
        }
    }
}
