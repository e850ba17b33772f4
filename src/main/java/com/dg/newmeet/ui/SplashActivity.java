/*
 * Splash screen that reports an open event and slowly zooms its background. After a fixed delay it
 * sends the user to the age guide inside the container activity, or to the main screen once the
 * guide has been shown. It then finishes itself, so Back does not return here.
 */
package com.dg.newmeet.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.guide.AgeGuideFragment;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

public class SplashActivity extends BaseActivity {

    private SimpleDraweeView bgView;

    /**
     * Fires onFinish once, 4000 ms after start; the 1000 ms ticks do nothing. The 3000 ms zoom
     * therefore completes before navigation happens.
     */
    private CountDownTimer timer = new CountDownTimer(4000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (!UserSessionManager.isGuideShown()) {
                Bundle bundle = new Bundle();
                bundle.putInt("present_flags", 2);
                MEContainerActivity.presentFragment(SplashActivity.this, AgeGuideFragment.class, bundle);
            } else {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
            }
            SplashActivity.this.finish();
        }
    };

    private void initViews() {
        bgView = findViewById(R.id.sdv_bg);
    }

    private void startZoomAnimation() {
        bgView.animate()
                .scaleX(1.5f)
                .scaleY(1.5f)
                .setDuration(3000)
                .start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initViews();
        startZoomAnimation();
        timer.start();
        StatReporter.reportEvent("k_sp");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling prevents onFinish from opening the next screen after this activity is
        // destroyed, for example when the user leaves during the delay.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        bgView.clearAnimation();
    }
}
