/*
 * Shows a full-screen prompt for one user and turns a tap into a video call; an int mode chooses
 * between grabbing an order and calling the user back. The two static starters send the intent
 * through a PendingIntent. onCreate takes a wake lock, binds the views and the intent, and marks
 * an order as in progress with OrderNotifier until onDestroy clears it. bindIntent runs again for
 * each new intent, so one screen can switch between grab and call-back. In mode 0 the screen also
 * reports a page show and closes itself after 30 seconds.
 */
package com.dg.newmeet.ui.baby;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.network.response.UserInfo;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.dg.newmeet.utils.BorderTransformation;
import com.dg.newmeet.utils.CountryUtils;
import com.videochat.livechat.wemeet.R;

import com.bumptech.glide.Glide;

import java.util.HashMap;

/**
 * 抢单或回拨页面
 */
public class RushOrCallBackActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 0 means grab order and 1 means call back; other values bind the user but leave the title and
     * button text as the layout set them.
     */
    private int mode = 0;
    private UserInfo rushUser;
    private ImageView avatarView;
    private TextView nameText, countryText, balanceText, totalText, titleText;
    private Button rushButton;

    private Handler handler = new Handler();
    /**
     * Posted only in mode 0, and removed when a mode 1 intent arrives or the screen is destroyed.
     */
    private Runnable finishTask = () -> finish();

    private PowerManager.WakeLock wakeLock;

    /**
     * Puts no from extra, so the show and click reports from screens opened this way send key_from
     * "app".
     */
    public static void startWithMode(Context context, UserInfo user, int mode) {
        Intent intent = new Intent(context, RushOrCallBackActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("mode", mode);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Request code 100 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent
        // and replace its extras with this intent's. A send failure is printed and swallowed, so
        // the caller never sees an error.
        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pendingIntent.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts no mode extra, so bindIntent reads the default 0 and the screen opens as a grab prompt.
     */
    public static void startWithSource(Context context, UserInfo user, String from) {
        Intent intent = new Intent(context, RushOrCallBackActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("from", from);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pendingIntent.send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() { // 不能back关闭
    }

    /**
     * Runs again for each new intent. mode is updated even when the user is missing and the method
     * returns early; the shown user is then kept.
     */
    private void bindIntent(Intent intent) {
        mode = intent.getIntExtra("mode", 0);
        UserInfo user = (UserInfo) intent.getSerializableExtra("user");
        if (user == null) {
            return;
        }
        rushUser = user;
        nameText.setText(rushUser.nickName);
        countryText.setText(CountryUtils.getCountryName(rushUser.country));
        countryText.setCompoundDrawablesWithIntrinsicBounds(CountryUtils.getCountryIcon(rushUser.country), 0, 0, 0);
        Glide.with(MeetApp.getContext())
                .load(rushUser.avatar)
                .placeholder(R.drawable.meet_default_header_icon_male)
                .error(R.drawable.meet_default_header_icon_male)
                .transform(new BorderTransformation())
                .dontAnimate()
                .into(avatarView);
        balanceText.setText(String.valueOf(rushUser.balance));
        totalText.setText(String.valueOf(rushUser.amount));

        if (mode == 0) {
            titleText.setText(R.string.meet_baby_accept_order_prompt);
            rushButton.setText(R.string.streamer_rush);

            // Clearing first restarts the 30-second window when another grab intent arrives,
            // rather than leaving an earlier finish pending.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(finishTask, 30000);

            HashMap<String, String> params = new HashMap<>();
            params.put("baby_id", UserSessionManager.getUserId());
            // getIntent here is the intent being bound, because onNewIntent calls setIntent before
            // bindIntent; an empty or missing from is reported as "app".
            String from = getIntent().getStringExtra("from");
            params.put("key_from", TextUtils.isEmpty(from) ? "app" : from);
            StatReporter.reportShow("m_baby", "p_grab_order", params);
            // The tracker gets its own copy of the map.
            AppsFlyerTracker.report("page_grab_order_show", new HashMap<>(params));
        } else if (mode == 1) {
            // A rush prompt turned into a call-back one drops its auto-close.
            handler.removeCallbacks(finishTask);
            titleText.setText(R.string.meet_baby_call_back_prompt);
            rushButton.setText(R.string.streamer_call_back);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;

            case R.id.btn_rush_call_back:
                // The call starts and the screen finishes before the click is reported; the report
                // still runs, because finish does not stop this method.
                startVideoCall();
                HashMap<String, String> params = new HashMap<>();
                params.put("btn", "btn_grab");
                params.put("baby_id", UserSessionManager.getUserId());
                String from = getIntent().getStringExtra("from");
                params.put("key_from", TextUtils.isEmpty(from) ? "app" : from);
                StatReporter.reportClick("m_baby", "p_grab_order", params);
                AppsFlyerTracker.report("page_grab_order_click", new HashMap<>(params));
                break;

            default:
                break;
        }
    }

    private void startVideoCall() {
        // Builds the callee from the user stored by bindIntent, with "baby_rush" as the source.
        VideoChatActivity.startCall(this, "baby_rush", new VideoUserInfo(
                Long.valueOf(rushUser.userId), rushUser.nickName, rushUser.avatar, 1, rushUser.country, 1, true, rushUser.balance, rushUser.amount));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 息屏情况下不暂停呼叫流程
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "wemeet:wakelock");
        wakeLock.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_rush_or_call_back);
        titleText = findViewById(R.id.tv_title);
        avatarView = findViewById(R.id.iv_avatar);
        nameText = findViewById(R.id.tv_name);
        countryText = findViewById(R.id.tv_country);
        balanceText = findViewById(R.id.tv_balance);
        totalText = findViewById(R.id.tv_total);
        rushButton = findViewById(R.id.btn_rush_call_back);
        findViewById(R.id.btn_close).setOnClickListener(this);
        rushButton.setOnClickListener(this);
        bindIntent(getIntent());
        // Set after binding and cleared in onDestroy, so it stays true for the whole life of this
        // screen.
        OrderNotifier.setOrderInProgress(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending auto-finish so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        OrderNotifier.setOrderInProgress(false);

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bindIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front, it asks OrderNotifier to cancel the order
        // notification.
        OrderNotifier.cancelOrderNotification();
    }
}
