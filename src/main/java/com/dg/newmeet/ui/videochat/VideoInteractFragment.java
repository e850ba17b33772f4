/*
 * Drives the overlay of a video call: the peer's profile, a per-minute fee countdown worked out
 * from the coin balance, a gift dialog, animations for gifts sent and received, and text chat over
 * RongIM. Incoming IM messages come through ChatMessageRouter listeners added in onCreate and
 * removed in onDestroy, and are routed by path and subtype to onGiftMessage or addChatMessage. A
 * balance from fetchBalance or from a sent gift goes into onBalanceUpdated, which replaces the fee
 * timer. The timer's ticks and finish, the recharge entries and the close button reach the host
 * activity through VideoCallListener. viewModel must be set in onCreate before onCreateView binds
 * the user info.
 */
package com.dg.newmeet.ui.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.ChatMessageRouter;
import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.im.message.CustomMessage;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.GiftListResponse;
import com.dg.newmeet.network.response.PriceConfig;
import com.dg.newmeet.network.response.VipStatus;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.gift.GiftAnimController;
import com.dg.newmeet.ui.gift.GiftDialog;
import com.dg.newmeet.ui.gift.GiftManager;
import com.dg.newmeet.ui.gift.GiftMessageData;
import com.dg.newmeet.ui.my.MyPageUtils;
import com.dg.newmeet.ui.my.PayTypeDialog;
import com.dg.newmeet.utils.CommonConfigUtil;
import com.dg.newmeet.utils.CountryUtils;
import com.dg.newmeet.utils.KeyboardUtils;
import com.dg.newmeet.utils.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频通话交互页面：
 *      包含倒计时、余额、礼物入口、礼物动画、发消息、聊天历史；
 */
public class VideoInteractFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "VideoInteractFragment";

    /**
     * Scoped to the activity, so it is shared with the host; every peer detail shown or sent here
     * (id, avatar, name, gender, age, country, coins, price) is read from it.
     */
    VideoChatViewModel viewModel;

    private RecyclerView chatLog;
    private ChatListAdapter chatAdapter;
    private View inputLayout;
    private EditText inputEdit;
    private View giftBtn;

    private GiftDialog giftDialog;
    private boolean isGiftBoxShowing; // 礼物箱正在显示；
    private boolean hasGiftSent;
    private GiftAnimController giftAnimController;

    /**
     * Holds the host activity only when it implements VideoCallListener; otherwise it stays null,
     * and every call through it is null-checked and does nothing.
     */
    private VideoCallListener feeListener;
    /**
     * A single instance is registered for both the "GIFT" and "CHAT_IN_VIDEO" paths; it holds the
     * fragment only weakly, so the router's reference does not by itself keep the fragment
     * reachable.
     */
    private ImMessageHandler imListener = new ImMessageHandler(this);
    /**
     * Set true in onCreateView and cleared right after the first startFeeCountdown; each new timer
     * copies it into requestCharge when created.
     */
    private boolean isFirstTime; // 是否还未开始过计费倒计时

    private TextView tvCountdown;

    /**
     * comboCount and lastGiftCode track runs of received gifts with the same code; comboTimer
     * resets both to 0 three seconds after the latest gift.
     */
    private int comboCount;
    private int lastGiftCode;
    private SimpleDraweeView userIcon;
    private TextView userName;
    private TextView tvCountryAge;
    private TextView tvBalance;
    private Group balanceGroup;

    private Handler handler = new Handler();

    /*动画相关*/
    // 当前接收的礼物和连接的礼物不一致，则清空连击数，否则连击数累计；
    private CountDownTimer comboTimer = new CountDownTimer(3000, 100) {
        // Ticks are ignored; the timer is used only for its finish.
        @Override
        public void onTick(long millisUntilFinished) {
        }

        /* 当前连击礼物结束之后，记录为0，以便于下次重新开始连击；*/
        @Override
        public void onFinish() {
            // Because both values are back at 0, the next received gift always starts at 1,
            // whichever branch of onGiftMessage it takes.
            Logger.debug(TAG, "mComboGiftCount onfinish:0");
            comboCount = 0;
            lastGiftCode = 0;
        }
    };

    /**
     * Router listener that looks up the fragment on every message; once the fragment has been
     * collected, messages are dropped.
     */
    private static class ImMessageHandler implements ChatMessageRouter.MessageListener {
        WeakReference<VideoInteractFragment> fragmentRef;

        public ImMessageHandler(VideoInteractFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private VideoInteractFragment getFragment() {
            if (fragmentRef != null) {
                return fragmentRef.get();
            } else {
                return null;
            }
        }

        @Override
        public void onMessage(String path, BaseCustomMessage baseCustomMessage) {
            // The subtype is read only from CustomMessage, so other message types are ignored.
            if (!(baseCustomMessage instanceof CustomMessage)) {
                return;
            }
            CustomMessage message = (CustomMessage)baseCustomMessage;
            String command = message.getSubType();

            // Only "GIFT" with subtype "1002" and "CHAT_IN_VIDEO" with subtype "2001" are handled;
            // any other pair is dropped without notice.
            if (TextUtils.equals(path, "GIFT")) {
                //礼物消息
                if(TextUtils.equals(command, "1002")){
                    VideoInteractFragment fragment = getFragment();
                    if (fragment != null) {
                        fragment.onGiftMessage(message);
                    }
                }

            } else if(TextUtils.equals(path, "CHAT_IN_VIDEO")) {
                if (TextUtils.equals(command, "2001")) {
                    VideoInteractFragment fragment = getFragment();
                    if (fragment != null) {
                        fragment.addChatMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Appends the peer's text as a chat item with the peer's avatar and gender; it passes 2 where
     * sendChatMessage passes 1 for the user's own text and showFreeTimeTip passes 4.
     */
    private void addChatMessage(BaseCustomMessage message) {
        String content = message.getBody();
        ChatListAdapter.ChatItem item = new ChatListAdapter.ChatItem(
            viewModel.getPeerAvatar(),
            content,
            2,
            viewModel.getPeerGender(),
            1
        );
        chatAdapter.addItemAtLast(item);
        scrollToBottom();
    }

    /**
     * Sends the same "CHAT_IN_VIDEO"/"2001" pair that the handler above accepts, as a private
     * message to the peer's user id. The local echo is added only in onSuccess, so a failed send
     * adds nothing to the list.
     */
    private void sendChatMessage(final String content) {
        CustomMessage messageContent = new CustomMessage("CHAT_IN_VIDEO", "2001", content);

        Message message = Message.obtain(String.valueOf(viewModel.getPeerUserId()), Conversation.ConversationType.PRIVATE, messageContent);
        message.setObjectName("newmeet:custom");

        RongIMClient.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {
                StatReporter.reportAction("m_videochat", "msg_send_success");
                UserBean mine = UserSessionManager.getUserBean();
                // With no session user, an empty avatar and sex 0 are used for the local item.
                String myAvatar = mine != null ? mine.getAvatar() : "";
                ChatListAdapter.ChatItem item = new ChatListAdapter.ChatItem(
                    myAvatar,
                    content,
                    1,
                    mine != null ? mine.sex : 0,
                    1
                );
                chatAdapter.addItemAtLast(item);
                // The input is cleared only after success; on error the text stays in the box for
                // another try.
                inputEdit.setText("");
                scrollToBottom();
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                Toast.makeText(MeetApp.getAppContext(), R.string.send_chat_msg_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works out whole minutes of talk by integer division: 250 coins at a price of 60 gives 4, so
     * the countdown restarts at 4 minutes. 50 coins gives 0 and ends at onCoinsRunOut at once.
     * With no price config, or a price of 0, the minutes stay 0 and the call is treated as out of
     * coins.
     */
    private void onBalanceUpdated(long remain){
        updateBalance(remain);

        long videoPriceMin = 0;
        PriceConfig priceConfig = CommonConfigUtil.getPriceConfig();
        if(priceConfig != null && priceConfig.videoChatPrice != 0){
            videoPriceMin = remain / priceConfig.videoChatPrice;
        }

        if(videoPriceMin > 0){
            startFeeCountdown(videoPriceMin);
        }else{
            if(feeListener != null){
                feeListener.onCoinsRunOut();
            }
        }
    }

    /**
     * Payment callback handed to the host for both recharge entries; it holds the fragment weakly,
     * and only onSuccess acts on it.
     */
    private static class FeeCallbackWrapper implements PayTypeDialog.PayCallback{
        WeakReference<VideoInteractFragment> fragmentRef;

        FeeCallbackWrapper(VideoInteractFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        private VideoInteractFragment getFragment(){
            if(fragmentRef != null){
                return fragmentRef.get();
            }
            return null;
        }

        @Override
        public void onPaytmSelected(){

        }

        @Override
        public void onGooglePaySelected(){

        }

        @Override
        public void onPaymentReady(){
            MyPageUtils.bindFooter(this);
        }

        @Override
        public void onSuccess(){
            VideoInteractFragment fragment = getFragment();
            // Refreshing goes through fetchBalance(false), so a successful payment also replaces
            // the fee countdown with one based on the new balance.
            if(fragment != null && fragment.isAdded()){
                fragment.refreshBalance();
            }
        }

        @Override
        public void onFailed(int errCode){

        }
    }

    /**
     * The fragment is the click listener for the gift, message, send, close and countdown views;
     * onClick dispatches on the view id.
     */
    private void initViews(View root){
        userIcon = root.findViewById(R.id.user_icon);
        userName = root.findViewById(R.id.user_name);
        tvCountryAge = root.findViewById(R.id.tv_country_age);
        balanceGroup = root.findViewById(R.id.balance_group);
        tvBalance = root.findViewById(R.id.tv_balance);

        tvCountdown = root.findViewById(R.id.tv_countdown);
        // The countdown label stays hidden until a fee timer reaches its 120-second mark.
        tvCountdown.setVisibility(View.GONE);
        tvCountdown.setOnClickListener(this);

        chatLog = root.findViewById(R.id.chat_log);
        chatLog.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short chat list pinned to the bottom of the view.
        layoutManager.setStackFromEnd(true);
        chatLog.setLayoutManager(layoutManager);
        chatAdapter = new ChatListAdapter(getContext());
        chatLog.setAdapter(chatAdapter);

        giftBtn = root.findViewById(R.id.gift_btn);
        giftBtn.setOnClickListener(this);
        // Gift sending is hidden when isBabyUser() is true, and fetchBalance returns early for the
        // same sessions.
        if(UserSessionManager.isBabyUser()){
            giftBtn.setVisibility(View.GONE);
        }

        View messageBtn = root.findViewById(R.id.message_btn);
        messageBtn.setOnClickListener(this);
        View sendBtn = root.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        View closeBtn = root.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);

        inputLayout = root.findViewById(R.id.input_layout);
        inputEdit = root.findViewById(R.id.input_edit);
        // Touching the blank layer hides the keyboard; returning false leaves the touch
        // unconsumed.
        root.findViewById(R.id.blank_layer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                KeyboardUtils.hideKeyboard(inputEdit);
                return false;
            }
        });

        View giftLogView1 = root.findViewById(R.id.live_gift_log1);
        View giftLogView2 = root.findViewById(R.id.live_gift_log2);
        // Both gift log views go to one controller, which plays sent gifts from showGiftBox and
        // received gifts from onGiftMessage.
        giftAnimController = new GiftAnimController(this, giftLogView1, giftLogView2);

    }

    /**
     * 收到礼物消息：更新连击数并播放礼物动画；
     */
    private void onGiftMessage(BaseCustomMessage baseCustomMessage){
        // The body must be JSON with "code", "name" and "icon". Received gifts A, A, B, each
        // within 3 s of the one before, give combo counts 1, 2, 1. A bad body or a missing key
        // throws JSONException, which is printed, and no animation plays.
        Logger.debug(TAG, "on receive gift msg ");
        //解析消息
        try {
            JSONObject json = new JSONObject(baseCustomMessage.mBody);
            int code = json.getInt("code");
            String name = json.getString("name");
            String icon = json.getString("icon");

            if(lastGiftCode == code){
                comboCount ++;
                Logger.debug(TAG, "mComboGiftCount:" + comboCount);
                // Both branches cancel and then start, so the 3-second window always counts from
                // the latest gift.
                if(comboTimer != null){
                    comboTimer.cancel();
                    comboTimer.start();
                }
            }else{
                comboCount = 1;
                Logger.debug(TAG, "mComboGiftCount:" + comboCount);
                if(comboTimer != null){
                    comboTimer.cancel();
                    comboTimer.start();
                }
            }

            lastGiftCode = code;

            // The sender shown is always the peer, taken from viewModel.
            GiftMessageData data = GiftMessageData.create(
                code, name, icon, viewModel.getPeerUserId(), viewModel.getPeerAvatar(), viewModel.getPeerName(), comboCount);
            giftAnimController.showReceivedGift(data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs for min minutes plus 100 ms; min 3 gives 180,100 ms. Any running fee timer is cancelled
     * and its label hidden first, so only the newest timer prompts or finishes.
     */
    void startFeeCountdown(long min){
        if(feeTimer != null){
            tvCountdown.setVisibility(View.GONE);
            feeTimer.cancel();
        }

        final Drawable red = getResources().getDrawable(R.mipmap.ic_fee_countdown_red);
        final Drawable blue = getResources().getDrawable(R.mipmap.ic_fee_countdown_blue);

        feeTimer = new CountDownTimer(min * 60 * 1000 + 100, 1000) {
            /*计时的剩余时间*/
            int blueTime = 2 * 60;
            // blueTime is 120 and redTime is 60; both are compared with the rounded seconds left
            // in onTick.
            int redTime = 1 * 60;

            // requestCharge is true only for the first timer after the view was created. isRed
            // decides whether the 60-second mark prompts for a recharge.
            boolean requestCharge = isFirstTime;
            boolean isRed = false;
            {
                // A later timer of exactly one minute starts at 60 s and never reaches the
                // 120-second mark, so it is marked up front to prompt at 60 s.
                if(!requestCharge && min == 1){
                    isRed = true;
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

                // Rounding to the nearest second lets the equality checks below match a tick that
                // arrives a little off; 119,960 ms gives 120.
                long remain = Math.round(millisUntilFinished / 1000.0);

                Logger.debug("XXN", "millisUnitFinished:" + remain + "; isFirstTime:" + requestCharge);
                // In the last two minutes the text updates on every tick, but the visibility and
                // icon change only at the exact 120 and 60 marks.
                if (remain <= blueTime) {
                    tvCountdown.setText(getString(R.string.tv_fee_countdown, remain));
                    // At 60 s the icon turns red, and the recharge prompt runs only if isRed was
                    // set earlier.
                    if(remain == redTime){
                        if(isRed){
                            requestRecharge();
                        }
                        tvCountdown.setVisibility(View.VISIBLE);
                        tvCountdown.setCompoundDrawablesWithIntrinsicBounds(red, null, null, null);
                    } else if(remain == blueTime){
                        if(requestCharge && min == 2){
                            isRed = true;
                        }else{
                            isRed = false;
                            requestRecharge();
                        }

                        tvCountdown.setVisibility(View.VISIBLE);
                        tvCountdown.setCompoundDrawablesWithIntrinsicBounds(blue, null, null, null);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reached only if no newer balance replaced this timer; the host ends the call as
                // out of coins.
                if(feeListener != null){
                    feeListener.onCoinsRunOut();
                }
                StatReporter.reportAction("m_videochat", "act_nocoin_end");
            }
        };
        feeTimer.start();
        // Cleared after start, so timers created after a recharge or a gift follow the later-timer
        // rules.
        isFirstTime = false;
    }

    /**
     * The one active fee timer; startFeeCountdown replaces it, and onDestroy cancels it.
     */
    private CountDownTimer feeTimer;
    /**
     * Used by the fee timer's marks; openRecharge below serves the countdown label and the gift
     * dialog's recharge button. Each passes a new wrapper whose onSuccess refreshes the balance.
     */
    private void requestRecharge(){
        if(feeListener != null){
            feeListener.promptRecharge(new FeeCallbackWrapper(this));
        }
    }

    private void openRecharge(){
        if(feeListener != null){
            feeListener.showRechargeDialog(new FeeCallbackWrapper(this));
        }
    }

    /**
     * The last known coin balance; it also seeds a gift dialog when showGiftBox first creates one.
     */
    private long lastRemain;
    private void updateBalance(long remain){
        lastRemain = remain;
        // Writes the balance to the session and to the open gift dialog, if any, without touching
        // the fee timer.
        UserSessionManager.setBalance(lastRemain);
        if(giftDialog != null){
            giftDialog.setBalance(lastRemain);
        }
    }

    private void setInputVisible(boolean visible){
        // Ignored unless the fragment is both resumed and visible.
        if(isResumed() && isVisible()){
            if(visible){
                inputEdit.requestFocus();
                inputLayout.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(inputEdit);
            }else{
                inputLayout.setVisibility(View.GONE);
                KeyboardUtils.hideKeyboard(inputEdit);
            }
            scrollToBottom();
        }
    }

    private void bindUserInfo(){
        // The female placeholder is used for gender 1, the male one for any other value.
        userIcon.getHierarchy().setPlaceholderImage(viewModel.getPeerGender() == 1 ? R.mipmap.ic_avater_female : R.mipmap.ic_avater_male);
        userIcon.setImageURI(viewModel.getPeerAvatar());
        userName.setText(viewModel.getPeerName());
        // Age is shown only when positive; otherwise only the country name is shown.
        if(viewModel.getPeerAge() > 0){
            tvCountryAge.setText(getString(R.string.country_age, CountryUtils.getCountryName(viewModel.getPeerCountry()), viewModel.getPeerAge()));
        }else{
            tvCountryAge.setText(getString(R.string.country, CountryUtils.getCountryName(viewModel.getPeerCountry())));
        }

        // The balance panel is shown only to anchors and only when the peer's coins are positive.
        if(viewModel.getPeerCoins() > 0 && UserSessionManager.isBabyUser()){
            balanceGroup.setVisibility(View.VISIBLE);
            tvBalance.setText(String.valueOf(viewModel.getPeerCoins()));
            // Opens BalancePopup under the label with the peer's coins and price; any exception
            // from building or showing it is swallowed.
            tvBalance.setOnClickListener(view -> {
                try {
                    new BalancePopup(
                        getActivity(),
                        viewModel.getPeerCoins(),
                        viewModel.getPeerPrice()
                    ).showAsDropDown(tvBalance);
                } catch (Exception e) { }
            });
        }else{
            balanceGroup.setVisibility(View.GONE);
        }
    }

    /**
     * A full refresh, so onBalanceUpdated runs and the countdown is replaced.
     */
    private void refreshBalance(){
        /*刷新数据*/
        fetchBalance(false);
    }

    private void scrollToBottom(){
        // Scrolls only when the list holds more than one item.
        if(chatAdapter.getItemCount() > 1){
            chatLog.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    private Call<DataResponse<VipStatus>> userRemainCall;
    /**
     * balanceOnly true updates only the stored and shown balance; false also replaces the fee
     * countdown or ends the call as out of coins. Any failure ends the call through closeCall: a
     * network error, a non-success response, or a null body or data. The call is kept so onDestroy
     * can cancel it.
     */
    void fetchBalance(final boolean balanceOnly) {
        if (UserSessionManager.isBabyUser()) {
            return;
        }

        userRemainCall = ApiClient.createService(UserApi.class).getRemaining();
        userRemainCall.enqueue(new Callback<DataResponse<VipStatus>>() {
            @Override
            public void onResponse(Call<DataResponse<VipStatus>> call, Response<DataResponse<VipStatus>> response) {
                Activity activity = VideoInteractFragment.this.getActivity();
                // A result that arrives after the activity is finishing or the fragment was
                // removed is dropped, success or failure.
                if(activity != null && !activity.isFinishing() && VideoInteractFragment.this.isAdded() && !VideoInteractFragment.this.isDetached()) {
                    DataResponse object = response.body();
                    if (object != null && object.isSuccess()){
                        VipStatus remain = (VipStatus) object.data;
                        if(remain != null){
                            long balance = remain.getCoin();
                            if(balanceOnly){
                                updateBalance(balance);
                            } else{
                                onBalanceUpdated(balance);
                            }
                            return;
                        }
                    }

                    // 调用错误回调一下，两个错误类型都算接口有问题；
                    onFailure(call, new Exception("getUserRemain response or body or result is null"));
                }
            }

            @Override
            public void onFailure(Call<DataResponse<VipStatus>> call, Throwable t) {
                Logger.debug(TAG, t.getMessage());
                Activity activity = VideoInteractFragment.this.getActivity();
                if(activity != null && !activity.isFinishing() && VideoInteractFragment.this.isAdded() && !VideoInteractFragment.this.isDetached()) {
                    if (feeListener != null) {
                        feeListener.closeCall();
                    }
                }
            }
        });
    }

    /**
     * 在聊天列表中显示免费通话时长提示
     */
    public void showFreeTimeTip(){
        // The number in the tip is config.videoChatPrice, or 30 when no price config is loaded.
        PriceConfig config = CommonConfigUtil.getPriceConfig();
        int time = config != null ? config.videoChatPrice : 30;

        final String tip = getString(R.string.fake_free_video_time_tip, time);
        ChatListAdapter.ChatItem item = new ChatListAdapter.ChatItem(
            viewModel.getPeerAvatar(),
            tip,
            4,
            viewModel.getPeerGender(),
            1
        );
        chatAdapter.addItemAtLast(item);
        scrollToBottom();
    }

    /**
     * The dialog and its send listener are created once and reused. The dismiss listener is set
     * again on every call. It is shown only if not already added and a FragmentManager exists, so
     * repeated taps do not stack dialogs.
     */
    public void showGiftBox(){
        if(giftDialog == null){
            giftDialog = GiftDialog.newInstance(viewModel.getPeerUserId(), false, lastRemain);
            giftDialog.setGiftSendListener(new GiftDialog.GiftSendListener() {
                @Override
                public void onGiftSent(GiftListResponse.GiftInfo giftInfo, long remaining) {
                    Activity activity = VideoInteractFragment.this.getActivity();
                    if(activity == null || activity.isFinishing() || !VideoInteractFragment.this.isAdded()){
                        return;
                    }

                    // The dialog's reported remaining coins go through onBalanceUpdated, so every
                    // sent gift replaces the fee countdown. If what remains is less than one
                    // minute's price, the call ends through onCoinsRunOut.
                    giftAnimController.showSentGift(giftInfo);
                    VideoInteractFragment.this.onBalanceUpdated(remaining);
                }

                @Override
                public void onCoinNotEnough(GiftListResponse.GiftInfo giftInfo) {
                    Toast.makeText(VideoInteractFragment.this.getActivity(), R.string.send_gift_failed_no_coin, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRechargeClick() {
                    VideoInteractFragment.this.openRecharge();
                }
            });
        }

        giftDialog.setGiftDismissListener(new GiftDialog.GiftDismissListener() {
            @Override
            public void onShow() {
                isGiftBoxShowing = true;
                hasGiftSent = true;
            }

            @Override
            public void onDismiss() {
                // The flag is reset only while the fragment is still added.
                if(VideoInteractFragment.this.isAdded()){
                    isGiftBoxShowing = false;
                }
            }
        });

        FragmentManager fragmentManager = this.getFragmentManager();
        if (this.giftDialog != null && !giftDialog.isAdded() && fragmentManager != null){
            giftDialog.show(fragmentManager, "GiftBox");
        }
    }

    public void toggleInput(boolean visible){
        setInputVisible(visible);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Without a VideoCallListener host, the timer's finish, the close button and the recharge
        // entries still report stats but reach nothing else.
        if(getActivity() instanceof VideoCallListener){
            feeListener = (VideoCallListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Reset each time the view is created, so the first timer after that uses the first-timer
        // rules.
        isFirstTime = true;
        View root = inflater.inflate(R.layout.fgmt_video_interact, container, false);
        initViews(root);
        bindUserInfo();
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Obtained here, before onCreateView, because bindUserInfo reads it.
        viewModel = new ViewModelProvider(requireActivity()).get(VideoChatViewModel.class);
        // Each addListener here is paired with a removeListener in onDestroy.
        ChatMessageRouter.getInstance().addListener("GIFT", imListener);
        ChatMessageRouter.getInstance().addListener("CHAT_IN_VIDEO", imListener);
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        ChatMessageRouter.getInstance().removeListener("GIFT", imListener);
        ChatMessageRouter.getInstance().removeListener("CHAT_IN_VIDEO", imListener);

        // The fee timer, any pending handler callbacks and an outstanding balance request are
        // stopped, so none of them acts after destruction.
        if(feeTimer != null){
            feeTimer.cancel();
        }

        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }

        if (userRemainCall != null && !userRemainCall.isCanceled()) {
            userRemainCall.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        // action is set only for gift and close; the message and countdown cases report their own
        // clicks, and send reports nothing here.
        String action = null;

        switch (view.getId()) {
            case R.id.gift_btn: // 送礼
                GiftManager.onGiftButtonClick();
                showGiftBox();
                action = "btn_gift";
                break;
            case R.id.message_btn:  // 发消息，显示输入框
                StatReporter.reportClick("m_videochat", "btn_chat");
                setInputVisible(true);
                break;
            case R.id.send_btn:     // 发送聊天消息
                String content = inputEdit.getText().toString().trim();
                // A message that is empty after trimming is never sent.
                if(TextUtils.isEmpty(content)){
                    return;
                }
                sendChatMessage(content);
                break;
            case R.id.tv_countdown: // 打开充值
                StatReporter.reportClick("m_videochat", "btn_countdown");
                openRecharge();
                break;
            case R.id.close_btn: // 关闭
                if(feeListener != null){
                    feeListener.closeCall();
                }
                action = "btn_close";
                break;
        }

        if(!TextUtils.isEmpty(action)){
            StatReporter.reportClick("m_videochat", action);
        }
    }

    /**
     * Host contract: showRechargeDialog for user-opened recharge, promptRecharge from the fee
     * timer, onCoinsRunOut when the minutes reach zero or the timer finishes, and closeCall from
     * the close button or a failed balance fetch.
     */
    public interface VideoCallListener{
        void showRechargeDialog(PayTypeDialog.PayCallback callback);
        void promptRecharge(PayTypeDialog.PayCallback callback);
        void onCoinsRunOut();
        void closeCall();
    }
}
