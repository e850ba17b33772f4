/*
 * Runs the full-screen one-to-one video call for outgoing, incoming and exchange ("rush") calls,
 * from ringing or waiting through to the connected call and teardown. onCreate reads the launch
 * intent into VideoChatViewModel, then setupCallUi picks one of three flows. An outgoing call
 * posts callChat and waits for the peer. An incoming call rings and is accepted by tap or
 * auto-countdown through acceptChat. An exchange call is accepted by tapping, or by the auto-rush
 * countdown, which sends its own callChat. VIDEO_CHAT signal messages from ChatMessageRouter drive
 * accept, reject, cancel and timeout, and every exit goes through finish and then onDestroy. One
 * main-thread Handler carries the delayed tasks, while callStartTime, callExitReason and
 * peerOffline are shared between the nested callbacks and the activity.
 */
package com.dg.newmeet.ui.videochat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ViewModelProvider;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.analytics.ReportReasons;
import com.dg.newmeet.config.FeatureConfig;
import com.dg.newmeet.im.ChatMessageRouter;
import com.dg.newmeet.im.VideoChatController;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.im.message.CustomMessage;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.api.ChatApi;
import com.dg.newmeet.network.response.CallLimitResponse;
import com.dg.newmeet.network.response.CallStatusResponse;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.UserProfile;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.baby.OrderNotifier;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.MyPageUtils;
import com.dg.newmeet.ui.my.MyWalletFragment;
import com.dg.newmeet.ui.my.PayTypeDialog;
import com.dg.newmeet.ui.my.WalletDialog;
import com.dg.newmeet.ui.widget.ResizeFrameLayout;
import com.dg.newmeet.ui.widget.scaling.ScaleType;
import com.dg.newmeet.ui.widget.scaling.VideoPlayer;
import com.dg.newmeet.utils.CommonConfigUtil;
import com.dg.newmeet.utils.CountryUtils;
import com.dg.newmeet.utils.ForegroundChecker;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.RingtonePlayer;
import com.dg.newmeet.utils.WeakActivityTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Screen for placing, answering and running a one-to-one video call.
 */
public class VideoChatActivity extends AppCompatActivity implements VideoChatFragment.CallEventListener,
        View.OnClickListener, VideoInteractFragment.VideoCallListener {
    private static final String TAG = "VideoChatActivity";
    /**
     * Local no-answer limit in milliseconds: 40000 ms = 40 s. timeoutTask is posted with it when
     * waiting or ringing starts, and is removed when the call is accepted or a recharge dialog
     * opens.
     */
    private static final int CALL_LOCAL_TIMEOUT = 40000;
    /**
     * Holds every piece of call state read from the intent. The static nested callbacks reach it
     * directly through their weak activity reference.
     */
    VideoChatViewModel viewModel;
    /**
     * Built in onCreate only after viewModel has read the intent, because it is constructed from
     * the view model.
     */
    VideoChatReporter callTracker;
    /**
     * Created with the constructing thread's looper. Every delayed task in this class is posted
     * here, and onDestroy clears all of them at once.
     */
    private Handler handler = new Handler();
    /**
     * Fires after CALL_LOCAL_TIMEOUT if nobody answers. Any path that must keep the screen open
     * longer has to call removeCallbacks(timeoutTask).
     */
    NoAnswerTimeoutTask timeoutTask = new NoAnswerTimeoutTask(this);
    /**
     * Registered for "VIDEO_CHAT" in onCreate and removed in onDestroy. It holds the activity only
     * weakly.
     */
    private CallSignalListener signalListener = new CallSignalListener(this);
    /**
     * The single pay listener handed to the recharge dialogs. Both of its outcomes end the call.
     */
    private PayResultCallback payCallback = new PayResultCallback(this);
    private VideoInteractFragment interactFragment;
    private WalletDialog walletDialog;
    private RechargeDialog balanceDialog;
    /**
     * Switches the waiting view to the calling UI 3500 ms after an outgoing call starts.
     */
    private CallTipTask callTipTask = new CallTipTask(this);
    /**
     * Acquired in acquireWakeLock with no timeout, so only the release in onDestroy ends it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Becomes null after the first stop while playing. From then on startRingAndVibration stays
     * silent for the rest of this activity.
     */
    private RingtonePlayer ringtonePlayer;
    private Vibrator vibrator;
    /**
     * Auto-rush countdown for exchange calls. It is set only when auto rush is enabled and the app
     * is in the foreground.
     */
    private CountDownTimer rushCountdown;
    /**
     * Auto-accept countdown for incoming calls. It is set only when viewModel.canAnswerCall() is
     * true.
     */
    private CountDownTimer callCountdown;

    private ResizeFrameLayout resizeLayout;
    private ViewGroup callingLayer;
    private ImageView acceptButton;
    private TextView acceptLabel;
    private ImageView rejectButton;
    private TextView rejectLabel;
    private Guideline centerGuideline;
    private TextView nameText;
    private TextView exchangeTipText;
    private SimpleDraweeView peerIcon;
    private CallWaveView waveView;
    private SimpleDraweeView bgImage;
    private TextureView videoTexture;
    private View overlayView;
    private TextView countryText;
    private SimpleDraweeView countryIcon;
    private VideoPlayer videoBgController;
    private TextView acceptCountdownText;

    /**
     * At most one coin-shortage dialog at a time. showRechargeDialog returns early while it is
     * showing.
     */
    private VideoCoinNotEnoughDialog rechargeDialog;
    /**
     * Cancelled and cleared in onDestroy when set.
     */
    private Call<DataResponse<UserProfile>> pendingRequest;

    /**
     * Holds the maxDuration the server returned, not a clock time. 0 means none arrived, and
     * onCallAccepted then asks for the balance instead of starting the fee countdown. This is
     * separate from viewModel.setCallStartTime, which stores a clock time.
     */
    private long callStartTime;
    /**
     * Exit reason passed to reportVideoFailed in onStop. It stays "other" unless a reject, a
     * self-cancel or a timeout path overwrites it.
     */
    private String callExitReason = "other";
    /**
     * Set from the server's peerStatus in CallRequestCallback. For non-baby users it turns a
     * timeout's reason into "vr_baby_offline".
     */
    private boolean peerOffline;

    /**
     * Runs showCallingUi through a WeakActivityTask runnable, posted on the handler after the 3500
     * ms waiting phase.
     */
    private static class CallTipTask extends WeakActivityTask.ActivityRunnable<VideoChatActivity> {

        public CallTipTask(VideoChatActivity activity) {
            super(activity);
        }

        @Override
        public void runOnActivity() {
            getActivity().showCallingUi();
        }
    }

    /**
     * Called when the server reports the calling order is being exchanged. Once isCallConnected is
     * true, a matching "3010" signal can trigger requestAcceptCall.
     */
    private void enterCalling() {
        viewModel.setCallConnected(true);
        VideoChatController.setInVideoChat(true);
        callTracker.reportCallExchange();
    }

    /**
     * Waiting state of an outgoing call: only the wave animation is shown. A guideline percent of
     * 1f pushes the centre line to the bottom edge, so the accept half of the layout collapses.
     */
    private void showWaitingView() {
        waveView.setVisibility(View.VISIBLE);
        waveView.startWaves();
        centerGuideline.setGuidelinePercent(1f);

        acceptButton.setVisibility(View.GONE);
        acceptLabel.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        countryIcon.setVisibility(View.GONE);
        countryText.setVisibility(View.GONE);

        rejectButton.setVisibility(View.GONE);
        rejectLabel.setVisibility(View.GONE);

        // removeCallbacks(callTipTask), in onCallAccepted and in the coin-limit branch, drops
        // every pending post of this runnable at once.
        handler.postDelayed(callTipTask, 3500);
    }

    /**
     * Calling state of an outgoing call. The peer's name and country appear, and the reject button
     * serves as cancel. The background is the peer's intro video when remote video is available,
     * otherwise the still image set by applyCallInfo.
     */
    private void showCallingUi() {
        centerGuideline.setGuidelinePercent(1f);

        acceptButton.setVisibility(View.GONE);
        acceptLabel.setVisibility(View.GONE);

        if (viewModel.isRemoteVideoAvailable()) {
            bgImage.setVisibility(View.GONE);
            videoTexture.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            videoBgController.play();
        } else {
            videoTexture.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
            bgImage.setVisibility(View.VISIBLE);
        }
        nameText.setVisibility(View.VISIBLE);
        countryIcon.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);

        rejectButton.setVisibility(View.VISIBLE);
        rejectLabel.setVisibility(View.VISIBLE);

        TextView tipView = findViewById(R.id.tv_call_tip);
        tipView.setVisibility(View.VISIBLE);
        VideoUserInfo peer = viewModel.getPeerUser();
        // A null peer user leaves an empty name in the formatted tip instead of failing.
        tipView.setText(getString(R.string.calling_tip, peer != null ? peer.name : ""));
    }

    /**
     * Rings whenever a player still exists, but vibrates only on the receiving side. In the
     * pattern, 0 ms is the delay, 250 ms is on, 1000 ms is off and 500 ms is on. Repeat index 0
     * loops the whole pattern until cancel.
     */
    private void startRingAndVibration() {
        if (ringtonePlayer != null) {
            ringtonePlayer.start();
        }

        if (vibrator != null && !isOutgoingCall()) {
            vibrator.vibrate(new long[]{0, 250, 1000, 500}, 0);
        }
    }

    /**
     * Can be called repeatedly. The player is released and nulled only while playing, and after
     * that startRingAndVibration can no longer ring.
     */
    private void stopRingAndVibration() {
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        // The vibrator is cancelled every time, even when the ringtone was not playing.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Stores the server's maxDuration. onCallAccepted uses a value above 0 to start the fee
     * countdown.
     */
    private void setCallStartTime(long start) {
        callStartTime = start;
    }

    /**
     * Runs callChat on the io scheduler and delivers the result on the main thread to
     * CallRequestCallback. That callback holds the activity weakly, so a late response after the
     * reference is cleared does nothing.
     */
    @SuppressLint("CheckResult")
    private void sendCallRequest(long peerId, String exchangeId, String from) {
        ApiClient.createService(ChatApi.class)
                .callChat(peerId, exchangeId, from)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallRequestCallback(this));
    }

    /**
     * Outgoing call for a result. It sets no exchangeid or pre_from extras, and because finish
     * always sets RESULT_OK the caller always sees RESULT_OK.
     */
    public static void startCallForResult(Activity activity, String from, VideoUserInfo peerUser, int requestCode) {
        Intent intent = new Intent(activity, VideoChatActivity.class);
        intent.putExtra("k_initator", true);
        intent.putExtra("key_peeruser", peerUser);
        intent.putExtra("key_from", from);
        intent.putExtra("isforground", ForegroundChecker.isInForeground());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Outgoing call with no exchange id. It reads the foreground state at the moment of the call.
     */
    public static void startCall(Context context, String from, VideoUserInfo peerUser) {
        startCall(context, null, from, peerUser, ForegroundChecker.isInForeground(), "");
    }

    public static void startCall(Context context, String from, VideoUserInfo peerUser, String preFrom) {
        startCall(context, null, from, peerUser, ForegroundChecker.isInForeground(), preFrom);
    }

    public static void startCall(Context context, String exchangeId, String from, VideoUserInfo peerUser,
                                 boolean isForeground) {
        startCall(context, exchangeId, from, peerUser, isForeground, "");
    }

    /**
     * The common path for all startCall overloads. A non-null exchangeId marks the launch as an
     * exchange call.
     */
    public static void startCall(Context context, String exchangeId, String from, VideoUserInfo peerUser,
                                 boolean isForeground, String preFrom) {
        Intent intent = new Intent(context, VideoChatActivity.class);
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("k_initator", true);
        intent.putExtra("key_peeruser", peerUser);
        intent.putExtra("exchangeid", exchangeId);
        intent.putExtra("isforground", isForeground);
        intent.putExtra("key_from", from);
        intent.putExtra("pre_from", preFrom);
        // CLEAR_TOP reuses an existing instance in the task by clearing the activities above it,
        // instead of stacking a second call screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Loads the peer's profile by id, then opens either an outgoing or an incoming call screen for
     * that peer.
     */
    public static void fetchUserAndCall(String userId, String from, boolean showError, boolean asCaller) {
        fetchUserAndCall(userId, from, showError, asCaller, null);
    }

    public static void fetchUserAndCall(String userId, String from, boolean showError, boolean asCaller,
                                        CallMode callType) {
        BaseActivity.enqueueRequest(ApiClient.createService(UserApi.class).loadUserById(userId),
                new ResponseCallback<UserBean>() {
                    @Override
                    public void onSuccess(UserBean user) {
                        if (user != null) {
                            // notBaby is 1 when the current user is not a baby user and 0
                            // otherwise. It goes into VideoUserInfo both as an int and as a
                            // boolean.
                            int notBaby = !UserSessionManager.isBabyUser() ? 1 : 0;
                            // Long.parseLong throws NumberFormatException here for a non-numeric
                            // userId. A null user skips the launch silently.
                            VideoUserInfo peerUser = new VideoUserInfo(Long.parseLong(userId), user.getNickName(),
                                    user.getAvatar(), notBaby, user.getCountry(), -1, notBaby != 0);
                            if (asCaller) {
                                // MeetApp.getContext() is not an Activity, so startCall adds
                                // FLAG_ACTIVITY_NEW_TASK.
                                VideoChatActivity.startCall(MeetApp.getContext(), from, peerUser);
                            } else {
                                VideoChatActivity.launchIncomingCall(MeetApp.getContext(), null, peerUser, false,
                                        callType, from);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // A failed load shows a toast only when showError is set, and no call
                        // screen opens in either case.
                        if (showError) {
                            Toast.makeText(MeetApp.getContext(), R.string.request_fail_str, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Handles the server's answer to callChat for outgoing and exchange calls. Failures close the
     * screen with a matching toast, except a coin limit, which keeps it open for recharge. Success
     * stores the chat id and waits for the peer's "3011" signal.
     */
    private static class CallRequestCallback extends NoOpObserver<CallStatusResponse> {
        WeakReference<VideoChatActivity> activityRef;

        CallRequestCallback(VideoChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        VideoChatActivity getActivity() {
            return activityRef != null ? activityRef.get() : null;
        }

        @Override
        public void onNext(CallStatusResponse response) {
            super.onNext(response);

            VideoChatActivity activity = getActivity();
            // The response can arrive after the screen has closed. A cleared reference or a
            // finishing activity ignores it.
            if (activity == null || activity.isFinishing()) return;

            // Reset on every response, so a new response with no peerStatus does not keep an older
            // offline flag.
            activity.peerOffline = false;

            // Failure checks run in this order: peer unavailable, peer rejected, coin limit
            // (non-baby users only), already in a call, and then anything else.
            if (!response.isSuccess()) {
                if (response.isPeerUnavailable()) {
                    activity.finish();
                    activity.callTracker.reportBabyEvent("baby_offline");
                    Toast.makeText(activity, R.string.call_fail_peer_offline, Toast.LENGTH_SHORT).show();
                } else if (response.isPeerRejected()) {
                    activity.finish();
                    activity.callTracker.reportBabyEvent("baby_busy");
                    Toast.makeText(activity, R.string.call_fail_peer_busy, Toast.LENGTH_SHORT).show();
                } else if (response.isLimitExceeded() && !UserSessionManager.isBabyUser()) {
                    // Coin limit: the screen stays open. The calling tip is cancelled, and after
                    // 2000 ms ringing stops and the recharge dialog opens, which also removes the
                    // 40 s timeout. A baby user with this response falls through to the next
                    // checks.
                    activity.handler.removeCallbacks(activity.callTipTask);
                    activity.handler.postDelayed(() -> {
                        activity.stopRingAndVibration();
                        Toast.makeText(activity, R.string.call_fail_no_coin, Toast.LENGTH_SHORT).show();
                        activity.showRechargeDialog(activity.payCallback);
                    }, 2000);
                } else if (response.isInCall()) {
                    // showCallLimitTip waits for this activity's ON_DESTROY, so the limit dialog
                    // appears on whatever activity is in front after the screen closes.
                    activity.finish();
                    activity.callTracker.reportCallLimit();
                    VideoChatActivity.showCallLimitTip(activity);
                } else {
                    activity.finish();
                    Toast.makeText(activity, R.string.call_fail_expt, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Without a result object, chatId stays null and the empty check below treats the
                // response as a failure.
                boolean isExchange = false;
                String chatId = null;
                long maxDuration = 0;
                if (response.result != null) {
                    isExchange = response.result.exchangeFlag == 1;
                    chatId = response.result.chatId;
                    activity.peerOffline = TextUtils.equals(response.result.peerStatus, "offline");
                    maxDuration = response.result.maxDuration;
                }
                // A success with no chat id cannot join a channel later, so it is handled like a
                // generic failure.
                if (TextUtils.isEmpty(chatId)) {
                    activity.finish();
                    Toast.makeText(activity, R.string.call_fail_expt, Toast.LENGTH_SHORT).show();
                } else {
                    activity.viewModel.setChatId(chatId);
                    activity.callTracker.reportCallingSuccess(activity.peerOffline);
                    // A maxDuration of 0 or below, and every baby user, leaves callStartTime
                    // untouched; onCallAccepted then counts down from the balance instead.
                    if (!UserSessionManager.isBabyUser() && maxDuration > 0) {
                        // Baby users, and a maxDuration of 0 or below, leave callStartTime as it
                        // was.
                        activity.setCallStartTime(maxDuration);
                    }
                    activity.viewModel.setRemoteReady(true);

                    // An exchange call only records the rush success. A plain call whose order the
                    // server flags as exchanging (exchangeFlag == 1) enters the connected state
                    // right away.
                    if (activity.viewModel.isExchangeCall()) {
                        VideoChatController.trackEvent("act_rush_call_success",
                                activity.viewModel.isForeground(),
                                activity.viewModel.getExchangeId());
                        Logger.debug(TAG, "rushed exchanger orde is calling user!");
                    } else if (isExchange) {
                        Logger.debug(TAG, "calling order is being exchaning!");
                        activity.enterCalling();
                    }
                    // Returning here keeps a successful call out of the rush-failure report below.
                    return;
                }
            }

            // Reached only by the failure paths, including an empty chat id. Exchange calls then
            // report a server error.
            if (activity.viewModel.isExchangeCall()) {
                Map<String, Object> customMap = new HashMap<>();
                customMap.put("k_reason", ReportReasons.SERVER_ERROR);
                VideoChatController.trackEventWithParams(
                        "act_rush_call_fail",
                        activity.viewModel.isForeground(),
                        activity.viewModel.getExchangeId(),
                        customMap
                );
            }
        }

        /**
         * The toast is shown before the activity check, so a network error is announced even after
         * the screen is gone.
         */
        @Override
        public void onError(Throwable error) {
            super.onError(error);
            Toast.makeText(MeetApp.getContext(), R.string.call_fail_expt, Toast.LENGTH_SHORT).show();

            VideoChatActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) return;

            if (activity.viewModel.isExchangeCall()) {
                Map<String, Object> customMap = new HashMap<>();
                customMap.put("k_reason", ReportReasons.SERVER_ERROR);
                VideoChatController.trackEventWithParams(
                        "act_rush_call_fail",
                        activity.viewModel.isForeground(),
                        activity.viewModel.getExchangeId(),
                        customMap
                );
            }
            // The timeout is removed first so it cannot fire against a screen that is already
            // closing.
            activity.handler.removeCallbacks(activity.timeoutTask);
            activity.finish();
        }
    }

    /**
     * No-answer handler. It tells the peer the call timed out, reports the timeout for the current
     * mode and closes the screen.
     */
    private static class NoAnswerTimeoutTask extends WeakActivityTask.ActivityRunnable<VideoChatActivity> {
        NoAnswerTimeoutTask(VideoChatActivity chatActivity) {
            super(chatActivity);
        }

        @Override
        public void runOnActivity() {
            VideoChatActivity activity = getActivity();
            // send timeout message
            CustomMessage msg = new CustomMessage("VIDEO_CHAT", "3001", "");
            // Sends subtype "3001" in a private conversation addressed by the peer's user id. The
            // peer's CallSignalListener treats "3001" as a remote timeout and closes its own
            // screen. The send result is not acted upon.
            Message rMsg = Message.obtain(String.valueOf(activity.viewModel.getPeerUserId()),
                    Conversation.ConversationType.PRIVATE, msg);
            RongIMClient.getInstance().sendMessage(rMsg, null, null, new IRongCallback.ISendMessageCallback() {
                @Override
                public void onAttached(Message message) {
                }

                @Override
                public void onSuccess(Message message) {
                }

                @Override
                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                }
            });

            Toast.makeText(activity, R.string.no_one_answers, Toast.LENGTH_SHORT).show();
            // The report depends on the mode: exchange calls report a rush failure, outgoing calls
            // also set callExitReason, and incoming calls report a missed ring.
            if (activity.viewModel.isExchangeCall()) {
                Map<String, Object> customMap = new HashMap<>();
                customMap.put("k_reason", ReportReasons.AUTO_CLOSE);
                VideoChatController.trackEventWithParams(
                        "act_rush_call_fail",
                        activity.viewModel.isForeground(),
                        activity.viewModel.getExchangeId(),
                        customMap
                );
            } else if (activity.isOutgoingCall()) {
                // For example, a non-baby caller whose callChat response said peerStatus "offline"
                // ends with "vr_baby_offline" instead of "vr_timeout".
                activity.callExitReason = "vr_timeout";
                if (!UserSessionManager.isBabyUser() && activity.peerOffline) {
                    activity.callExitReason = "vr_baby_offline";
                }
                activity.callTracker.reportAction("act_call_timeout");
            } else {
                activity.callTracker.reportAction("beingcall_tiemout");
            }
            // The source is set before finish, so whatever reads it during teardown sees
            // "timeout".
            activity.viewModel.setSource("timeout");
            activity.finish();
        }
    }

    /**
     * Accepting an exchange call: the buttons are hidden and callChat is sent with the exchange
     * id. Accept goes INVISIBLE rather than GONE, so it keeps its layout space. The 40 s timeout
     * posted in setupCallUi keeps running until the server answers.
     */
    private void showExchangeRushUi() {
        acceptCountdownText.setVisibility(View.GONE);
        exchangeTipText.setVisibility(View.VISIBLE);

        rejectButton.setVisibility(View.GONE);
        acceptButton.setVisibility(View.INVISIBLE);
        rejectLabel.setVisibility(View.GONE);
        acceptLabel.setVisibility(View.GONE);

        sendCallRequest(viewModel.getPeerUserId(), viewModel.getExchangeId(), viewModel.getFrom());
    }

    /**
     * Defers the limit dialog until theActivity is destroyed, then shows it on the current
     * foreground activity. Nothing is shown if there is none or it is finishing. The dialog cannot
     * be cancelled by touch and is dismissed when its host activity pauses.
     */
    static void showCallLimitTip(FragmentActivity theActivity) {
        theActivity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event != Lifecycle.Event.ON_DESTROY) {
                return;
            }
            Activity activity = ForegroundChecker.getForegroundActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
            dlgBuilder.setCancelable(false);
            dlgBuilder.setMessage(R.string.call_limit_tip);
            dlgBuilder.setPositiveButton(R.string.common_ok, (dialog, which) -> dialog.dismiss());
            final AlertDialog alertDialog = dlgBuilder.create();
            alertDialog.show();

            if (activity instanceof ComponentActivity) {
                ((ComponentActivity) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, pauseEvent) -> {
                    if (pauseEvent == Lifecycle.Event.ON_PAUSE) {
                        alertDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Routes VIDEO_CHAT signals by subtype. "3011" is accept, "3014" closes the screen, "3012" is
     * reject, "3013" is cancel, "3001" is timeout, "3010" is an exchanged order arriving and
     * "5003" is an exchange cancel by the user. UI changes go through runOnUiThread, which runs at
     * once on the main thread and posts otherwise.
     */
    private static class CallSignalListener implements ChatMessageRouter.MessageListener {
        WeakReference<VideoChatActivity> activityRef;

        CallSignalListener(VideoChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private VideoChatActivity getActivity() {
            return activityRef != null ? activityRef.get() : null;
        }

        @Override
        public void onMessage(String type, BaseCustomMessage message) {
            if (TextUtils.equals(type, "VIDEO_CHAT")) {
                if (TextUtils.equals(message.mSubType, "3011")) {
                    // peer accepted call
                    VideoChatActivity activity = getActivity();
                    if (activity == null) return;
                    // On the calling side the accept is also answered with notifyJoinChat before
                    // the call UI switches over.
                    if (activity.isOutgoingCall()) {
                        activity.callTracker.reportAction("recv_acpt_msg");
                        activity.notifyJoinChat();
                    }
                    // onCallAccepted runs on both sides. It is the step that stops ringing, hides
                    // the calling layer and joins the channel.
                    activity.runOnUiThread(activity::onCallAccepted);
                } else if (TextUtils.equals(message.mSubType, "3014")) {
                    // A cleared reference drops the signal.
                    VideoChatActivity activity = getActivity();
                    if (activity == null) return;

                    activity.runOnUiThread(() -> {
                        activity.stopRingAndVibration();
                        activity.finish();
                    });
                } else if (TextUtils.equals(message.mSubType, "3012")) {
                    // remote reject
                    VideoChatActivity activity = getActivity();
                    // Only the caller closes on a reject signal. The baby-user body check below
                    // runs even when the activity reference is gone.
                    if (activity != null && activity.isOutgoingCall()) {
                        activity.callExitReason = "vr_peer_reject";
                        activity.runOnUiThread(activity::finish);
                    }
                    // For baby users the body is parsed as JSON. Only a reason.code of 7001
                    // produces the peer_has_nocoin toast, and a parse error is only logged.
                    if (UserSessionManager.isBabyUser()) {
                        try {
                            JSONObject jsonObject = new JSONObject(message.mBody);
                            JSONObject reason = jsonObject.optJSONObject("reason");
                            if (reason != null) {
                                int code = reason.optInt("code");
                                if (code == 7001) {
                                    Toast.makeText(MeetApp.getContext(), R.string.peer_has_nocoin, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e.getMessage());
                        }
                    }
                } else if (TextUtils.equals(message.mSubType, "3013")) {
                    // remote cancel
                    VideoChatActivity activity = getActivity();
                    // Only the receiving side closes on a remote cancel.
                    if (activity != null && !activity.isOutgoingCall()) {
                        activity.runOnUiThread(activity::finish);
                        activity.callTracker.reportAction("beingcall_cancel");
                    }
                } else if (TextUtils.equals(message.mSubType, "3001")) {
                    // remote timeout
                    VideoChatActivity activity = getActivity();
                    // A remote timeout closes the screen on either side. Only the receiving side
                    // reports it.
                    if (activity == null) return;
                    if (!activity.isOutgoingCall()) {
                        activity.callTracker.reportAction("beingcall_peer_timeout");
                    }
                    activity.runOnUiThread(activity::finish);
                } else if (TextUtils.equals(message.mSubType, "3010")) {
                    // another calling order is being exchaning to me now!
                    VideoChatActivity activity = getActivity();
                    // Handled only while the call is in the connected state set by enterCalling.
                    if (activity == null || !activity.viewModel.isCallConnected()) return;

                    Logger.debug(TAG, "receive exchange rush calling msg");
                    String chatId = null;
                    long peerId = 0;
                    try {
                        JSONObject object = new JSONObject(message.mBody);
                        chatId = object.optString("chatId");
                        peerId = object.optLong("userId");
                        // An exchange accept starts only when the chat id in the body matches the
                        // current chat.
                        if (TextUtils.equals(chatId, activity.viewModel.getChatId())) {
                            activity.runOnUiThread(activity::requestAcceptCall);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reported even when nothing matched. A body that fails to parse reports
                    // chatId null and peerId 0.
                    VideoChatController.reportCallReceived(message.isOffline,
                            chatId, peerId);
                } else if (TextUtils.equals(message.mSubType, "5003")) {
                    Logger.debug(TAG, "user_cancel_exchange_call");
                    VideoChatActivity activity = getActivity();
                    // finish is called directly here, not through runOnUiThread.
                    if (activity != null) {
                        activity.finish();
                        Map<String, Object> customMap = new HashMap<>();
                        customMap.put("k_reason", ReportReasons.USER_CANCEL);
                        VideoChatController.trackEventWithParams(
                                "act_rush_call_fail",
                                activity.viewModel.isForeground(),
                                activity.viewModel.getExchangeId(),
                                customMap
                        );
                    }
                }
            }
        }
    }

    /**
     * Pay outcomes from the recharge dialogs. Success and failure both end the call with source
     * "balance_no_enouth" and differ only in the toast.
     */
    private static class PayResultCallback implements PayTypeDialog.PayCallback {
        WeakReference<VideoChatActivity> activityRef;

        PayResultCallback(VideoChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private VideoChatActivity getActivity() {
            return activityRef != null ? activityRef.get() : null;
        }

        /**
         * The three selection hooks only pass this callback on to MyPageUtils.
         */
        @Override
        public void onPaytmSelected() {
            MyPageUtils.bindBody(this);
        }

        @Override
        public void onPaymentReady() {
            MyPageUtils.bindHeader(this);
        }

        @Override
        public void onGooglePaySelected() {
            MyPageUtils.bindFooter(this);
        }

        @Override
        public void onFailed(int code) {
            Toast.makeText(MeetApp.getContext(), R.string.meet_pay_failed, Toast.LENGTH_SHORT).show();
            VideoChatActivity activity = getActivity();
            if (activity != null) {
                activity.viewModel.setSource("balance_no_enouth");
                activity.finish();
            }
        }

        @Override
        public void onSuccess() {
            Toast.makeText(MeetApp.getContext(), R.string.meet_pay_success, Toast.LENGTH_SHORT).show();
            VideoChatActivity activity = getActivity();
            if (activity != null) {
                activity.viewModel.setSource("balance_no_enouth");
                activity.finish();
            }
        }
    }

    /**
     * Fills the calling background from the chat info. With remote video, the intro video plays
     * muted. Otherwise the first non-empty entry of the comma-separated avatar list is used:
     * ",a.jpg,b.jpg" shows "a.jpg". A null profile changes nothing.
     */
    private void applyCallInfo(UserProfile profile) {
        if (profile == null) {
            return;
        }

        if (viewModel.isRemoteVideoAvailable()) {
            videoBgController.open(Uri.parse(profile.videoIntroduction), true, true);
            videoBgController.mute();
        } else {
            String avatars = profile.avatar;
            if (!TextUtils.isEmpty(avatars)) {
                for (String avatar : avatars.split(",")) {
                    if (!TextUtils.isEmpty(avatar)) {
                        bgImage.setImageURI(avatar);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Bound to this activity's lifecycle. A cancel or end result finishes the screen whatever
     * value it carries.
     */
    private void observeViewModel() {
        viewModel.getChatInfoData().observe(this, this::applyCallInfo);
        viewModel.getCancelResult().observe(this, success -> {
            finish();
        });
        viewModel.getEndResult().observe(this, success -> {
            finish();
        });
    }

    /*
     * Show wallet deposit dialog.
     *
     * @param payListener callback
     */
    public void showWalletDialog(PayTypeDialog.PayCallback payListener) {
        // The attach id is the peer's id for ordinary users. For baby users it is their own user
        // id.
        if (isFinishing()) {
            return;
        }
        String atchById = viewModel.getPeerUserId() + "";
        if (UserSessionManager.isBabyUser()) {
            atchById = UserSessionManager.getUserId();
        }
        walletDialog = WalletDialog.newInstance(viewModel.getFrom(), atchById, payListener);
        walletDialog.show(getSupportFragmentManager(), "wallet_dialog");
    }

    /**
     * Opens one balance dialog at most and removes the no-answer timeout so paying does not close
     * the screen. A destroyed or finishing activity opens nothing.
     */
    @Override
    public void promptRecharge(PayTypeDialog.PayCallback payListener) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        boolean isShowingDialog = balanceDialog != null && balanceDialog.isShowing();
        if (isShowingDialog) {
            return;
        }
        balanceDialog = new RechargeDialog(this, payListener,
                viewModel.getFrom(), String.valueOf(viewModel.getPeerUserId()));
        balanceDialog.show();
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Same guards and timeout removal as promptRecharge, for the coin-shortage dialog.
     */
    @Override
    public void showRechargeDialog(PayTypeDialog.PayCallback payListener) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        boolean isShowingDialog = rechargeDialog != null && rechargeDialog.isShowing();
        if (isShowingDialog) {
            return;
        }
        rechargeDialog = new VideoCoinNotEnoughDialog(this,
                payListener, viewModel.getFrom(),
                String.valueOf(viewModel.getPeerUserId()),
                viewModel.getPreFrom());
        rechargeDialog.show();
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * The screen finishes first. The recharge guide is set to show when this activity is
     * destroyed. Clearing rateDialogAllowed suppresses the rating dialog in onDestroy.
     */
    @Override
    public void onCoinsRunOut() {
        // The source is set before finish so teardown reads "balance_no_enouth".
        viewModel.setSource("balance_no_enouth");
        if (!isFinishing()) {
            finish();
        }

        viewModel.setRateDialogAllowed(false);
        // getPeerUser() must be non-null here, because its avatar is read without a check.
        RechargeGuideDialog.showOnOwnerDestroy(this, viewModel.getPeerUser().avatar);
    }

    /**
     * The source becomes "common" even when the screen is already finishing. onDestroy reads it
     * for fake video calls.
     */
    @Override
    public void closeCall() {
        viewModel.setSource("common");
        if (isFinishing()) {
            return;
        }

        finish();
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        finish();
        Toast.makeText(MeetApp.getContext(), R.string.peer_leave_channel, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

    }

    /**
     * Stores the first-frame moment on the monotonic elapsedRealtime clock, which wall-clock
     * changes do not affect.
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        viewModel.setCallStartTime(SystemClock.elapsedRealtime());
    }

    /**
     * Every exit path runs through here, so ringing always stops first and the result is always
     * RESULT_OK.
     */
    @Override
    public void finish() {
        stopRingAndVibration();
        setResult(RESULT_OK);
        super.finish();
    }

    /**
     * Back does nothing, so the call ends only through the reject button, a signal, a timeout or a
     * payment outcome.
     */
    @Override
    public void onBackPressed() {
    }

     /**
      * Nulling after cancel makes repeated calls do nothing.
      */
     private void cancelCallCountdown() {
        if (callCountdown != null) {
            callCountdown.cancel();
            callCountdown = null;
        }
     }

    /**
     * Same rule as cancelCallCountdown, for the auto-rush countdown.
     */
    private void cancelRushCountdown() {
        if (rushCountdown != null) {
            rushCountdown.cancel();
            rushCountdown = null;
        }
    }

    /**
     * Entry point for the auto-rush countdown's onFinish. It acts exactly like tapping accept on
     * an exchange call, minus the click reports.
     */
    static void triggerRushCall(final VideoChatActivity activity) {
        activity.showExchangeRushUi();
    }

    /**
     * Outgoing flow, also used when a CALLING_GUIDE call is accepted. It arms the 40 s timeout,
     * sends callChat, shows the waiting view and posts the calling tip. Non-baby users also fetch
     * chat info for the background.
     */
    private void startWaitingCall() {
        handler.postDelayed(timeoutTask, CALL_LOCAL_TIMEOUT);
        sendCallRequest(viewModel.getPeerUserId(), viewModel.getExchangeId(), viewModel.getFrom());
        showWaitingView();

        // Show calling tip after 3.5s delay
        handler.postDelayed(callTipTask, 3500);

        if (!UserSessionManager.isBabyUser()) {
            viewModel.fetchChatInfo();
        }
    }

    @SuppressLint("WrongConstant")
    public static void launchIncomingCall(Context context, final String chatId, final VideoUserInfo peerUser,
                                          boolean isForeground, CallMode callType, String from) {
        // Outside order time, with the app in the background, the call is reported as not shown
        // and no screen opens. peerUser must be non-null for this report.
        if (!UserSessionManager.isInOrderTime() && !ForegroundChecker.isInForeground()) {
            VideoChatController.reportCallNoShow(chatId,
                    peerUser.userId, "quiettime");
            return;
        }
        // Event 6 makes any VideoChatActivity already registered with EventPoster finish through
        // onEvent, so an older call screen closes as the new one opens.
        EventPoster.postInteger(6);

        final Intent intent = new Intent(context, VideoChatActivity.class);
        intent.putExtra("k_initator", false);
        intent.putExtra("key_from", from);
        intent.putExtra("key_chatid", chatId);
        intent.putExtra("key_peeruser", peerUser);
        intent.putExtra("isforground", isForeground);
        intent.putExtra("k_vct_type", callType);
        // setPackage limits the intent to this app.
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED is added only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The launch goes through a PendingIntent. Request code 0 with FLAG_UPDATE_CURRENT reuses
        // one matching PendingIntent and replaces its extras with this call's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            // If the PendingIntent was cancelled, the same intent is started directly instead.
            context.startActivity(intent);
        }
    }

    private void initViews() {
        resizeLayout = findViewById(R.id.rsflayout_container);
        // While the soft keyboard is up, both fragments switch to input mode, and the video
        // fragment hides its video.
        resizeLayout.setOnSoftInputListener(new ResizeFrameLayout.OnSoftInputListener() {
            @Override
            public void onSoftInputShown() {
                setFragmentsInputMode(true);
            }

            @Override
            public void onSoftInputHidden() {
                setFragmentsInputMode(false);
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager restores the interact fragment. Looking it up by
        // tag first avoids adding a second copy.
        interactFragment = (VideoInteractFragment) fragmentManager.findFragmentByTag("interact");
        if (interactFragment == null) {
            interactFragment = new VideoInteractFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.rsflayout_container, interactFragment,
                    "interact");
            fragmentTransaction.commit();
        }

        callingLayer = findViewById(R.id.layer_calling);
        acceptButton = findViewById(R.id.imv_call_accept);
        acceptButton.setOnClickListener(this);
        acceptLabel = findViewById(R.id.tv_call_accept);
        rejectButton = findViewById(R.id.imv_call_reject);
        rejectButton.setOnClickListener(this);
        rejectLabel = findViewById(R.id.tv_call_reject);
        centerGuideline = findViewById(R.id.line_center_horizontal);
        nameText = findViewById(R.id.tv_name);
        peerIcon = findViewById(R.id.sdv_peer_icon);
        countryText = findViewById(R.id.tv_country);
        countryIcon = findViewById(R.id.sdview_country);
        waveView = findViewById(R.id.wave_view);
        acceptCountdownText = findViewById(R.id.tv_accept_countdown);
        videoTexture = findViewById(R.id.video_bg_calling);
        // The player draws into the calling TextureView, and center crop fills the screen without
        // letterboxing.
        videoBgController = new VideoPlayer(this, videoTexture);
        videoBgController.setScaleType(ScaleType.CENTER_CROP);
        bgImage = findViewById(R.id.sdv_bg_calling);
        overlayView = findViewById(R.id.video_overlay);

        exchangeTipText = findViewById(R.id.tv_exchcall_tip);
    }

    private void acquireWakeLock() {
        // keep the screen on
        Window window = getWindow();
        // The screen stays on and the window shows above the lock screen, through
        // setShowWhenLocked on API 28 and above or the window flag below that.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setShowWhenLocked(true);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the call arrives.
        // acquire() has no timeout, so the lock is held until onDestroy.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "wemeet:wakelock");
        wakeLock.acquire();
    }

    /**
     * True when the intent's "k_initator" extra was true, as in startCall and startCallForResult,
     * and false for launchIncomingCall.
     */
    private boolean isOutgoingCall() {
        return viewModel.isInitiator();
    }

    /**
     * True only when the front activity is a container currently showing MyWalletFragment.
     * onDestroy uses it to avoid opening the wallet a second time.
     */
    private boolean isWalletPageShown() {
        Activity topActivity = ForegroundChecker.getForegroundActivity();
        if (topActivity instanceof MEContainerActivity) {
            return ((MEContainerActivity) topActivity).getBaseFragment() instanceof MyWalletFragment;
        }

        return false;
    }

    /**
     * Shared by every accept path. It removes the tip and timeout tasks, silences the ring, hides
     * the calling layer, starts billing for non-baby users and joins the channel named by the chat
     * id.
     */
    private void onCallAccepted() {
        handler.removeCallbacks(callTipTask);
        handler.removeCallbacks(timeoutTask);
        stopRingAndVibration();

        callingLayer.setVisibility(View.GONE);
        waveView.stopWaves();

        // no fee countdown for baby users
        if (!UserSessionManager.isBabyUser() && interactFragment != null) {
            // Non-baby users only. A fake video call shows the free-time tip and closes itself
            // after 20000 ms = 20 s. Real calls start the fee countdown from callStartTime, or
            // from the balance when the server sent no maxDuration.
            if (viewModel.callType == CallMode.CALL_FAKE_VIDEO) {
                // A fake video call shows the free-time tip and closes itself after 20000 ms = 20
                // s.
                interactFragment.showFreeTimeTip();
                handler.postDelayed(this::finish, 20000L);
            } else if (callStartTime > 0) {
                // Real calls start the fee countdown from the stored maxDuration. When the server
                // sent none, the balance is fetched instead.
                interactFragment.startFeeCountdown(callStartTime);
                interactFragment.fetchBalance(true);
            } else {
                interactFragment.fetchBalance(false);
            }
        }

        // The video fragment is looked up by id, so the channel is joined and rushing is set only
        // when that fragment is present.
        VideoChatFragment videoChatFragment = (VideoChatFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fgmt_videochat);
        if (videoChatFragment != null) {
            videoChatFragment.joinChannel(viewModel.getChatId());
            VideoChatController.setRushing(true);
        }
        callTracker.reportVideoSuccess();
    }

    private void setFragmentsInputMode(boolean inputMode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The interact fragment is looked up again by tag, so the right instance is used even
        // after recreation.
        VideoInteractFragment fragment = (VideoInteractFragment) fragmentManager.findFragmentByTag("interact");
        if (fragment != null) {
            fragment.toggleInput(inputMode);
        }
        VideoChatFragment chatFragment = (VideoChatFragment) fragmentManager.findFragmentById(R.id.fgmt_videochat);
        if (chatFragment != null) {
            chatFragment.setVideoHidden(inputMode);
        }
    }

    /**
     * Chooses one of three flows. Exchange calls ring with a 40 s timeout and an optional
     * auto-rush countdown. Outgoing calls start waiting. Incoming calls ring with a 40 s timeout
     * and an optional auto-accept countdown. The peer info and the reports below apply to all
     * three.
     */
    private void setupCallUi() {
        CommonConfigUtil.refreshConfig();
        if (viewModel.isExchangeCall()) {
            VideoChatController.trackEvent("act_show_rush_exchange", viewModel.isForeground(), viewModel.getExchangeId());
            startRingAndVibration();
            handler.postDelayed(timeoutTask, CALL_LOCAL_TIMEOUT);
            // A guideline of 0.5f splits the bottom area so the accept and reject buttons sit side
            // by side.
            centerGuideline.setGuidelinePercent(0.5f);
            acceptButton.setVisibility(View.VISIBLE);
            acceptLabel.setVisibility(View.VISIBLE);

            acceptCountdownText.setVisibility(View.GONE);
            // Auto rush runs only when the feature is enabled and the app was in the foreground at
            // launch.
            if (FeatureConfig.load().autoRushOrder && viewModel.isForeground()) {
                acceptCountdownText.setVisibility(View.VISIBLE);
                acceptCountdownText.setText("");
                // 3900 ms with 1000 ms ticks. Integer division shows 3900 → "3", 2900 → "2" and
                // 1900 → "1", and then onFinish triggers the rush.
                rushCountdown = new CountDownTimer(3900, 1000) {
                    @Override
                    public void onFinish() {
                        VideoChatController.trackEvent("act_exchange_auto_rush",
                                viewModel.isForeground(),
                                viewModel.getExchangeId());
                        triggerRushCall(VideoChatActivity.this);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        int second = (int) (millisUntilFinished / 1000);
                        acceptCountdownText.setText(String.valueOf(second));
                    }
                };
                rushCountdown.start();
            }
        } else if (isOutgoingCall()) {
            startWaitingCall();
        } else {
            // 被叫状态
            startRingAndVibration();
            // Like the exchange branch, the ring and the 40 s timeout start before the buttons are
            // shown.
            handler.postDelayed(timeoutTask, CALL_LOCAL_TIMEOUT);
            centerGuideline.setGuidelinePercent(0.5f);
            acceptButton.setVisibility(View.VISIBLE);
            acceptLabel.setVisibility(View.VISIBLE);

            acceptCountdownText.setVisibility(View.GONE);
            // Fake video calls also show the free-call tip.
            if (viewModel.callType == CallMode.CALL_FAKE_VIDEO) {
                findViewById(R.id.tv_freecall_tip).setVisibility(View.VISIBLE);
            }

            // When the view model allows answering, the call auto-accepts after the same 3900 ms
            // countdown. Tapping accept or reject cancels it first.
            if (viewModel.canAnswerCall()) {
                acceptCountdownText.setVisibility(View.VISIBLE);
                acceptCountdownText.setText("");
                callCountdown = new CountDownTimer(3900, 1000) {
                    @Override
                    public void onFinish() {
                        requestAcceptCall();
                        callTracker.reportAction("act_call_auto_accept");
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        int second = (int) (millisUntilFinished / 1000);
                        acceptCountdownText.setText(String.valueOf(second));
                    }
                };
                callCountdown.start();
            }
        }

        // show caller info
        int avatarResId = viewModel.getPeerUser().sex == 1 ?
                R.mipmap.ic_avater_female : R.mipmap.ic_avater_male;
        // The placeholder is the female avatar when the peer's sex is 1 and the male one
        // otherwise. It stays visible until the avatar URI loads.
        peerIcon.getHierarchy().setPlaceholderImage(avatarResId);
        peerIcon.setImageURI(viewModel.getPeerUser().avatar);
        nameText.setText(viewModel.getPeerUser().name);
        countryText.setText(viewModel.getPeerUser().country);
        countryIcon.setImageResource(CountryUtils.getCountryIcon(viewModel.getPeerUser().country));

        // show the peer's remaining coins for baby users
        if (isOutgoingCall() && UserSessionManager.isBabyUser() && viewModel.getPeerUser().coins > 0) {
            // Shown only for a baby user's outgoing call to a peer with more than 0 coins. The
            // peer's coins and price go into the balance group.
            Group group = findViewById(R.id.group_balance);
            TextView balanceText = findViewById(R.id.tv_balance);
            TextView totalText = findViewById(R.id.tv_total);
            group.setVisibility(View.VISIBLE);
            balanceText.setText(String.valueOf(viewModel.getPeerUser().coins));
            totalText.setText(String.valueOf(viewModel.getPeerUser().price));
        }

        // Reported once per incoming call screen shown to a baby user.
        if (UserSessionManager.isBabyUser() && !isOutgoingCall()) {
            Map<String, Object> parameters = new HashMap<>(1);
            parameters.put("baby_id", UserSessionManager.getUserId());
            AppsFlyerTracker.report("baby_video_chat_invite_show", parameters);
        }
    }

    /**
     * Accepts a ringing call on the server. The accept button is disabled until the response or
     * error arrives, which blocks double taps. On success the stored maxDuration is set before
     * onCallAccepted so billing can use it.
     */
    private void requestAcceptCall() {
        acceptCountdownText.setVisibility(View.GONE);
        acceptButton.setClickable(false);
        ApiClient.createService(ChatApi.class)
                .acceptChat(viewModel.getChatId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<CallLimitResponse>() {
                    @Override
                    public void onNext(CallLimitResponse response) {
                        VideoChatActivity activity = VideoChatActivity.this;
                        acceptButton.setClickable(true);
                        // A success that arrives after the screen began finishing takes this
                        // branch too, and ends with the accept-failure toast and finish.
                        if (!response.isSuccess() || activity.isFinishing()) {
                            // A coin limit keeps the screen open for recharge. Every other failure
                            // closes it.
                            if (response.isLimitExceeded() && !activity.isFinishing()) {
                                activity.showRechargeDialog(activity.payCallback);
                                Toast.makeText(activity, R.string.call_fail_no_coin, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MeetApp.getContext(), R.string.call_accept_expt, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            // A maxDuration of 0 or below leaves callStartTime unchanged, and
                            // onCallAccepted then fetches the balance.
                            if (response.result != null && response.result.maxDuration > 0) {
                                activity.setCallStartTime(response.result.maxDuration);
                            }

                            activity.onCallAccepted();
                            // Reached only for calls put into the connected state by enterCalling.
                            // The global in-video-chat flag is cleared once the accept has gone
                            // through.
                            if (activity.viewModel.isCallConnected()) {
                                VideoChatController.setInVideoChat(false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // The button is re-enabled even though the screen then finishes.
                        acceptButton.setClickable(true);
                        Toast.makeText(MeetApp.getContext(), R.string.call_accept_expt, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * Tells the server the caller is joining the accepted chat. The response is ignored.
     */
    private void notifyJoinChat() {
        ApiClient.createService(ChatApi.class)
                .joinChat(viewModel.getChatId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<>());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Accept depends on the call type. Exchange calls send their own callChat.
            // CALLING_GUIDE turns into an outgoing waiting flow. Fake video accepts locally.
            // BEINGCALL_SEDUCE opens recharge instead of accepting. Anything else calls
            // acceptChat.
            case R.id.imv_call_accept:
                callTracker.reportAction("acptcall");
                callTracker.reportAcceptClick();
                stopRingAndVibration();
                if (viewModel.isExchangeCall()) {
                    cancelRushCountdown();
                    showExchangeRushUi();
                } else if (viewModel.callType == CallMode.CALLING_GUIDE) {
                    // The call is placed as outgoing from here on, and the auto-accept countdown
                    // is stopped so it cannot call acceptChat too.
                    startWaitingCall();
                    cancelCallCountdown();
                } else if (viewModel.callType == CallMode.CALL_FAKE_VIDEO) {
                    // A fake call is accepted without any server round trip.
                    viewModel.fakeCallAccept();
                    onCallAccepted();
                } else if (viewModel.callType == CallMode.BEINGCALL_SEDUCE) {
                    // This type never connects on accept; only the recharge dialog and a no-coin
                    // toast appear.
                    showRechargeDialog(payCallback);
                    Toast.makeText(this, R.string.call_fail_no_coin, Toast.LENGTH_SHORT).show();
                } else {
                    // The countdown is cancelled before the request so it cannot send a second
                    // acceptChat.
                    cancelCallCountdown();
                    requestAcceptCall();
                }
                break;
            // Reject also depends on the mode. Exchange and outgoing calls close at once with
            // "vr_self_cancel". Incoming calls ask the view model to cancel, and its cancel result
            // then finishes the screen.
            case R.id.imv_call_reject:
                viewModel.setSource("common");
                stopRingAndVibration();
                if (viewModel.isExchangeCall()) {
                    finish();
                    callExitReason = "vr_self_cancel";
                    Map<String, Object> customMap = new HashMap<>();
                    customMap.put("k_reason", "btn_close");
                    VideoChatController.trackEventWithParams(
                            "act_rush_call_fail",
                            viewModel.isForeground(),
                            viewModel.getExchangeId(),
                            customMap
                    );
                } else if (isOutgoingCall()) {
                    callExitReason = "vr_self_cancel";
                    finish();
                    callTracker.reportAction("act_user_cancel_call");
                } else {
                    callTracker.reportAction("rejectcall");
                    cancelCallCountdown();
                    viewModel.cancelCall();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters. The window flags are set before content. The view model must read the
        // intent before isOutgoingCall, the reporter and the observers use it. Views must exist
        // before setupCallUi.
        acquireWakeLock();
        viewModel = new ViewModelProvider(this).get(VideoChatViewModel.class);
        viewModel.initFromIntent(getIntent());
        observeViewModel();

        // Every report made through the tracker reads the state the view model has just loaded.
        callTracker = new VideoChatReporter(viewModel);
        // The incoming-call shown report is made only for the receiving side.
        if (!isOutgoingCall()) {
            callTracker.reportRecvCallShow();
        }
        EventPoster.register(this);
        // The signal listener is registered before the layout is set. setupCallUi at the end of
        // onCreate decides which flow those signals act upon.
        ChatMessageRouter.getInstance().addListener("VIDEO_CHAT", signalListener);
        setContentView(R.layout.activity_video_chat);
        initViews();

        // The ringtone player and vibrator must exist before setupCallUi, which may call
        // startRingAndVibration at once.
        ringtonePlayer = new RingtonePlayer(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        setupCallUi();
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first. Everything after it is teardown that does not depend on the
        // view hierarchy.
        super.onDestroy();
        EventPoster.unregister(this);
        ChatMessageRouter.getInstance().removeListener("VIDEO_CHAT", signalListener);

        stopRingAndVibration();
        if (handler != null) {
            // A null token removes every pending task on this handler: the no-answer timeout, the
            // calling tip, the 20 s fake-call close and the delayed recharge prompt.
            handler.removeCallbacksAndMessages(null);
        }

        // Open dialogs are dismissed here so they do not outlive their window.
        if (rechargeDialog != null && rechargeDialog.isShowing()) {
            rechargeDialog.dismiss();
            rechargeDialog = null;
        }
        if (balanceDialog != null && balanceDialog.isShowing()) {
            balanceDialog.dismiss();
            balanceDialog = null;
        }

        cancelRushCountdown();
        cancelCallCountdown();

        // Rushing and in-video-chat are global flags, so they are cleared on every exit, even when
        // the call never connected.
        VideoChatController.setRushing(false);
        // An order parked while rushing is shown now.
        OrderNotifier.openPendingOrder();
        VideoChatController.setInVideoChat(false);
        // Released on every destroy, matching the single acquire in onCreate.
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (waveView != null) {
            waveView.stopWaves();
            waveView = null;
        }
        // Cancelling the pending profile request keeps a late response from arriving after the
        // screen is gone.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        if (videoBgController != null) {
            videoBgController.release();
            videoBgController = null;
        }

        // Fake video calls record a chat entry on teardown. If the call ran, an incoming-duration
        // message is added, rating is blocked and the wallet opens unless it is already in front.
        // An unstarted call closed with source "common" gets an outgoing-duration message, and any
        // other source gets an incoming status.
        if (viewModel.callType == CallMode.CALL_FAKE_VIDEO) {
            if (viewModel.getElapsedCallTime() > 0) {
                viewModel.insertIncomingDurationMessage();
                viewModel.setRateDialogAllowed(false);
                if (!isWalletPageShown()) {
                    Bundle args = new Bundle();
                    args.putString("key_from", "fake_video_chat");
                    args.putString("atch_byid", String.valueOf(viewModel.getPeerUserId()));
                    MEContainerActivity.presentFragmentWithFlags(this,
                            MyWalletFragment.class,
                            args,
                            1);
                }
            } else if ("common".equals(viewModel.getSource())) {
                viewModel.insertOutgoingDurationMessage();
            } else {
                viewModel.insertIncomingStatus();
            }
        }

        // rating dialog for ordinary users once the call has actually run
        if (!UserSessionManager.isBabyUser()
                && viewModel.isRateDialogAllowed()
                && viewModel.getElapsedCallTime() > 0) {
            // Rating is offered only to ordinary users whose call actually ran, unless a coin or
            // fake-call path blocked it. The dialog waits for this activity's destruction.
            RateVideoChatDialog.showOnOwnerDestroy(this, viewModel.getChatId());
        }

        // The server-side cancel or end is the last teardown step.
        viewModel.cancelOrEndCall();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer event) {
        // Event 6 is posted by launchIncomingCall before a new call screen starts, and event 7
        // also closes this one.
        if (event == 6 || event == 7) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This runs on every stop, so a screen stopped more than once reports its exit reason and
        // duration more than once.
        callTracker.reportVideoFailed(callExitReason);
        callTracker.reportDuration();
    }
}
