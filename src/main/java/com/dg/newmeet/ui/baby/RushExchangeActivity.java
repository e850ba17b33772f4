/*
 * Shows a full-screen prompt for one exchange order and ends in one of three ways: an outgoing
 * video call, an auto-rush, or a closed screen. start packs the ExchangeUser and a foreground flag
 * into the intent. onCreate takes a wake lock, keeps the screen on, listens on the VIDEO_CHAT
 * channel and then binds the intent, and onNewIntent rebinds a fresh order into the same screen.
 * Each bind restarts a 30-second close timer; when the auto-rush feature is on and the flag is
 * set, it also starts a short countdown that places the call without a tap. onDestroy undoes the
 * listener, the timers, the wake lock and the screen flag.
 */
package com.dg.newmeet.ui.baby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.ReportReasons;
import com.dg.newmeet.config.FeatureConfig;
import com.dg.newmeet.im.ChatMessageRouter;
import com.dg.newmeet.im.VideoChatController;
import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.network.api.ExchangeUser;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.dg.newmeet.utils.BorderTransformation;
import com.dg.newmeet.utils.CountryUtils;
import com.dg.newmeet.utils.Logger;
import com.videochat.livechat.wemeet.R;

import com.bumptech.glide.Glide;

import java.util.HashMap;

public class RushExchangeActivity extends BaseActivity implements View.OnClickListener, ChatMessageRouter.MessageListener {
    private ExchangeUser exchangeUser;
    private ImageView avatarView;
    private TextView nameText, countryText, balanceText, totalText, titleText, countdownText;
    private Button rushButton;
    private String targetUserId;
    private CountDownTimer countDownTimer;
    private boolean isForeground;
    private PowerManager.WakeLock wakeLock; // 息屏时不断开

    /**
     * Main-thread handler used only for the 30-second timeout; clearing all its callbacks in
     * showExchangeUser and onDestroy is how the pending close is reset or dropped.
     */
    private Handler handler = new Handler();
    /**
     * Fires when no choice was made within the window posted in showExchangeUser; it logs the
     * failure with the auto-close reason before finishing the screen.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("k_reason", ReportReasons.AUTO_CLOSE);
            VideoChatController.trackEventWithParams("act_rush_call_fail", isForeground, targetUserId, params);
            finish();
        }
    };

    /**
     * Opens the prompt for a rushed exchange order; a non-Activity context needs NEW_TASK.
     */
    public static void start(Context context, ExchangeUser user, boolean isForeground) {
        Intent intent = new Intent(context, RushExchangeActivity.class);
        intent.putExtra("exchange_user", user);
        intent.putExtra("isforeground", isForeground);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() { // 不能back关闭
    }

    /**
     * Runs from onCreate and onNewIntent. If the extra has no user, it returns before the old
     * timers are cleared. The shown order and views are kept, and no new timeout is posted.
     */
    private void showExchangeUser(Intent intent) {
        ExchangeUser user = intent.getParcelableExtra("exchange_user");
        isForeground = intent.getBooleanExtra("isforeground", false);
        if (user == null) {
            return;
        }
        exchangeUser = user;
        nameText.setText(exchangeUser.nickname);
        countryText.setText(CountryUtils.getCountryName(exchangeUser.country));
        countryText.setCompoundDrawablesWithIntrinsicBounds(CountryUtils.getCountryIcon(exchangeUser.country), 0, 0, 0);
        Glide.with(MeetApp.getContext())
                .load(exchangeUser.avatar)
                .placeholder(R.drawable.meet_default_header_icon_male)
                .error(R.drawable.meet_default_header_icon_male)
                .transform(new BorderTransformation())
                .dontAnimate()
                .into(avatarView);
        balanceText.setText(String.valueOf(exchangeUser.balance));
        totalText.setText(String.valueOf(exchangeUser.total));
        titleText.setText(R.string.meet_baby_accept_order_prompt);
        rushButton.setText(R.string.streamer_rush);

        // Clearing the old timeout and countdown before starting new ones lets an order arriving
        // through onNewIntent replace the previous one instead of leaving two sets of timers
        // running.
        handler.removeCallbacksAndMessages(null);
        cancelCountdown();
        countdownText.setText("");
        if (FeatureConfig.load().autoRushOrder && isForeground) {
            // 开启自动抢单倒计时
            countDownTimer = new CountDownTimer(3900, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int seconds = (int) (millisUntilFinished / 1000);
                    countdownText.setText(String.valueOf(seconds));
                }

                @Override
                public void onFinish() {
                    countdownText.setText("");
                    VideoChatController.trackEvent("act_exchange_auto_rush", isForeground, targetUserId);
                    startVideoCall();
                }
            };

            countDownTimer.start();
        }
        // Posted for every bound order whether or not the countdown runs; if a call or a button
        // finishes the screen first, onDestroy removes it.
        handler.postDelayed(timeoutTask, 30000);
    }

    private void startVideoCall() {
        // Disabling the button stops a tap that arrives after the auto-rush has begun the call
        // from starting it a second time.
        rushButton.setClickable(false);
        VideoUserInfo info = new VideoUserInfo(exchangeUser.userId, exchangeUser.nickname, exchangeUser.avatar,
                exchangeUser.gender, exchangeUser.country, 0,
                true, exchangeUser.balance, exchangeUser.total);
        // The order's targetId is the call target and "baby_rush" the source tag; the foreground
        // flag read from the intent is passed along.
        VideoChatActivity.startCall(this, exchangeUser.targetId, "baby_rush", info, isForeground);
        finish();
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onMessage(String targetId, BaseCustomMessage message) {
        if (message == null) {
            return;
        }

        // Only subtype 5003 on the VIDEO_CHAT channel ends the prompt, and every other message is
        // ignored. The failure event still gets logged after finish, because finish only schedules
        // the teardown and this method keeps running.
        if (TextUtils.equals(targetId, "VIDEO_CHAT") && TextUtils.equals(message.mSubType, "5003")) {
            // 对方取消交易
            Logger.debug("RushExchangeActivity", "user_cancel_exchange_call");
            finish();

            HashMap<String, Object> params = new HashMap<>();
            params.put("k_reason", ReportReasons.USER_CANCEL);
            VideoChatController.trackEventWithParams("act_rush_call_fail", isForeground, targetUserId, params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                // 点击close关闭
                HashMap<String, Object> params = new HashMap<>();
                params.put("k_reason", "btn_close");
                VideoChatController.trackEventWithParams("act_rush_call_fail", isForeground, targetUserId, params);
                finish();
                break;

            // The countdown is cancelled first so its onFinish cannot place a second call after
            // this one.
            case R.id.btn_rush_call_back:
                cancelCountdown();
                startVideoCall();
                break;

        }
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
        // Registered before the views are bound and removed in onDestroy under the same key.
        ChatMessageRouter.getInstance().addListener("VIDEO_CHAT", this);

        setContentView(R.layout.activity_rush_exchange);
        titleText = findViewById(R.id.tv_title);
        avatarView = findViewById(R.id.iv_avatar);
        nameText = findViewById(R.id.tv_name);
        countryText = findViewById(R.id.tv_country);
        balanceText = findViewById(R.id.tv_balance);
        totalText = findViewById(R.id.tv_total);
        rushButton = findViewById(R.id.btn_rush_call_back);
        findViewById(R.id.btn_close).setOnClickListener(this);
        rushButton.setOnClickListener(this);
        countdownText = findViewById(R.id.tv_countdown);

        showExchangeUser(getIntent());
        // Read after the bind, so it holds the shown order's targetId, or an empty string when the
        // intent carried no user; the timeout, cancel and close events all report this value.
        targetUserId = exchangeUser == null ? "" : exchangeUser.targetId;
        VideoChatController.trackEvent("act_show_rush_exchange", isForeground, targetUserId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChatMessageRouter.getInstance().removeListener("VIDEO_CHAT", this);
        // Clearing the handler and the timer here too means a pending timeout or countdown cannot
        // call finish or startVideoCall on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        cancelCountdown();
        // The null check and reset limit release to one call for the lock acquired in onCreate.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that later getIntent calls see the new order.
        setIntent(intent);
        showExchangeUser(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
