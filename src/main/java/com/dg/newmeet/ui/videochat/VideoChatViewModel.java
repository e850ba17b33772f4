/*
 * Holds the state of one video call screen and the requests made from it. initFromIntent must run
 * first: it stores the peer user, ids and flags, then resolveCallType picks the call mode, and
 * every peer getter reads that stored user. The cancel, refuse and chat-info requests report back
 * through LiveData on the main thread. The insert methods write call-status messages into the
 * local private conversation with the peer, with a duration that depends on setCallStartTime
 * having been called. cancelOrEndCall guards itself with the cancelling flag and keeps the pending
 * chat id in ConfigPrefs until the server answers.
 */
package com.dg.newmeet.ui.videochat;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dg.newmeet.config.FeatureConfig;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.im.message.IMVideoStatusMessage;
import com.dg.newmeet.im.message.ImCustomMessage;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.api.BabyApi;
import com.dg.newmeet.network.api.ChatApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.UserProfile;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.utils.GsonUtils;
import com.dg.newmeet.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class VideoChatViewModel extends ViewModel {
    /**
     * Set only by initFromIntent; while it is empty the peer getters return -1, 0, 1 or an empty
     * string.
     */
    private MutableLiveData<VideoUserInfo> peerUserData = new MutableLiveData<>();
    private MutableLiveData<UserProfile> chatInfoData = new MutableLiveData<>();
    /**
     * Starts true; only stored here and read back through isRateDialogAllowed.
     */
    private boolean rateDialogAllowed = true;
    private boolean callConnected;
    private String from;
    private String chatId;
    private String exchangeId;
    private boolean initiator;
    private boolean foreground;
    private String preFrom;
    /**
     * Sent as the last argument of cancelChat; it stays "other" unless setSource replaces it.
     */
    private String source = "other";
    private MutableLiveData<Boolean> cancelResult = new MutableLiveData<>();
    private MutableLiveData<Boolean> endResult = new MutableLiveData<>();
    /**
     * Zero means the call has not started, and getElapsedCallTime then returns 0. The value is
     * subtracted from SystemClock.elapsedRealtime(), so it must come from that clock.
     */
    private long callStartTime;
    private boolean remoteReady;
    /**
     * Null until initFromIntent runs, because resolveCallType only sets it there.
     */
    public CallMode callType;
    /**
     * Set while a cancelOrEndCall request is in flight, so repeated taps send just one request;
     * each callback clears it, and so can setCancelling.
     */
    private boolean cancelling;

    public final long getPeerUserId() {
        VideoUserInfo peerUser = this.getPeerUser();
        return peerUser != null ? peerUser.userId : -1L;
    }

    /**
     * Nothing goes over the network: the Message is only a holder for the values passed to
     * insertIncomingMessage, which stores locally a message marked as sent by the peer. The two
     * EventPoster calls follow every insert in this class.
     */
    public final void insertIncomingStatus() {
        ImCustomMessage imCustomMessage = new ImCustomMessage("VIDEO_CHAT", "3013", "");
        Message message = Message.obtain(String.valueOf(this.getPeerUserId()), Conversation.ConversationType.PRIVATE, imCustomMessage);
        message.setSenderUserId(String.valueOf(this.getPeerUserId()));
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setReceivedStatus(new Message.ReceivedStatus(0));
        RongIMClient.getInstance().insertIncomingMessage(message.getConversationType(), message.getTargetId(), message.getSenderUserId(), message.getReceivedStatus(), message.getContent(), null);
        EventPoster.postInteger(1);
        EventPoster.postInteger(2);
    }

    /**
     * Same as insertIncomingStatus, but with a different type code and a JSON body that holds the
     * elapsed call time in seconds.
     */
    public final void insertIncomingDurationMessage() {
        String content = GsonUtils.toJson(new IMVideoStatusMessage(this.getElapsedCallTime()));
        ImCustomMessage imCustomMessage = new ImCustomMessage("VIDEO_CHAT", "3014", content);
        Message msg = Message.obtain(String.valueOf(this.getPeerUserId()), Conversation.ConversationType.PRIVATE, imCustomMessage);
        msg.setSenderUserId(String.valueOf(this.getPeerUserId()));
        msg.setMessageDirection(Message.MessageDirection.RECEIVE);
        msg.setReceivedStatus(new Message.ReceivedStatus(0));
        RongIMClient.getInstance().insertIncomingMessage(msg.getConversationType(), msg.getTargetId(), msg.getSenderUserId(), msg.getReceivedStatus(), msg.getContent(), null);
        EventPoster.postInteger(1);
        EventPoster.postInteger(2);
    }

    /**
     * The outgoing form: the current user is the sender and the message is stored as already SENT
     * through insertOutgoingMessage.
     */
    public final void insertOutgoingDurationMessage() {
        String content = GsonUtils.toJson(new IMVideoStatusMessage(this.getElapsedCallTime()));
        ImCustomMessage imCustomMessage = new ImCustomMessage("VIDEO_CHAT", "3012", content);
        Message msg = Message.obtain(String.valueOf(this.getPeerUserId()), Conversation.ConversationType.PRIVATE, imCustomMessage);
        msg.setSenderUserId(UserSessionManager.getUserId());
        msg.setMessageDirection(Message.MessageDirection.SEND);
        msg.setSentStatus(Message.SentStatus.SENT);
        RongIMClient.getInstance().insertOutgoingMessage(msg.getConversationType(), msg.getTargetId(), msg.getSentStatus(), msg.getContent(), null);
        EventPoster.postInteger(1);
        EventPoster.postInteger(2);
    }

    public final boolean isCallConnected() {
        return this.callConnected;
    }

    public final boolean isRemoteReady() {
        return this.remoteReady;
    }

    public final boolean isExchangeCall() {
        return this.callType == CallMode.CALL_EXCHANGE;
    }

    /**
     * An exchange call counts as in progress even before it connects; cancelOrEndCall uses this to
     * choose between 1 and 0.
     */
    public final boolean isInCall() {
        return this.isExchangeCall() || this.callConnected;
    }

    public final boolean isForeground() {
        return this.foreground;
    }

    public final boolean isInitiator() {
        return this.initiator;
    }

    /**
     * Does nothing without a peer. Retrofit's default Android executor runs these callbacks on the
     * main thread, which chatInfoData.setValue requires.
     */
    public final void fetchChatInfo() {
        final VideoUserInfo peerUserInfo = this.getPeerUser();
        if (peerUserInfo != null) {
            ApiClient.createService(BabyApi.class).getBabyInfo(String.valueOf(peerUserInfo.userId)).enqueue(new Callback<DataResponse<UserProfile>>() {
                @Override
                public void onResponse(final Call<DataResponse<UserProfile>> call, final Response<DataResponse<UserProfile>> response) {
                    DataResponse<UserProfile> body = response.body();
                    if (body != null) {
                        UserProfile data = body.data;
                        if (data != null) {

                            chatInfoData.setValue(data);

                            return;
                        }
                    }

                    // A missing body or missing data is treated as a failure, which only logs, so
                    // chatInfoData keeps any earlier value.
                    this.onFailure(call, new Throwable("server response error"));
                }

                @Override
                public void onFailure(final Call<DataResponse<UserProfile>> call, final Throwable e) {

                    Logger.debug("VideoChatActivity", e.getMessage());
                }
            });
        }

    }

    public final void cancelOrEndCall() {
        if (this.cancelling) {
            return;
        }

        this.cancelling = true;
        final String chatid;
        // A null id becomes "" so the log and the request always get a string; an empty id is
        // never saved to prefs.
        if (this.chatId == null) {
            chatid = "";
        } else {
            chatid = this.chatId;
        }
        Logger.debug("VideoChatActivity", "requestCancelOrEndCall chatid" + chatid);

        // Kept until the server confirms the cancel
        if (!TextUtils.isEmpty(chatid)) {
            ConfigPrefs.putString("UNCANCELED_CHATID", chatid);
        }
        // The callbacks log the id this request used, even if setChatId changes the field before
        // the response arrives.
        // Sends 1 while in a call (an exchange call, or a connected one) and 0 otherwise. The
        // callbacks use LiveData.setValue, which is allowed only on the main thread.
        ApiClient.createService(ChatApi.class).cancelChat(chatid, this.isInCall() ? 1 : 0, this.source).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NoOpObserver<DataResponse>() {
            @Override
            public void onNext(DataResponse commonResponse) {
                Logger.debug("VideoChatActivity", "CancelOrEndCall success  chatid" + chatid);

                cancelling = false;
                ConfigPrefs.putString("UNCANCELED_CHATID", null);
                cancelResult.setValue(true);
            }

            @Override
            public void onError(Throwable e) {
                // On failure UNCANCELED_CHATID stays stored, and clearing the flag lets a later
                // call send the request again.
                cancelling = false;
                Logger.debug("VideoChatActivity", "CancelOrEndCall failed  chatid" + chatid);

                cancelResult.setValue(false);
            }
        });
    }

    /**
     * Unlike cancelOrEndCall it has no re-entry guard and does not touch the saved id, and it
     * reports on endResult rather than cancelResult.
     */
    public final void cancelCall() {
        ApiClient.createService(ChatApi.class).refuseChat(this.chatId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NoOpObserver<DataResponse>() {
            @Override
            public void onNext(DataResponse commonResponse) {

                endResult.setValue(true);
            }

            @Override
            public void onError(Throwable e) {

                endResult.setValue(false);
            }
        });
    }

    /**
     * All four must hold, so it is false for an initiator or an exchange call, and false before
     * initFromIntent has set foreground and callType.
     */
    public final boolean canAnswerCall() {
        return FeatureConfig.load().autoAcceptCall && this.foreground && UserSessionManager.isBabyUser() && this.callType == CallMode.BEINGCALL;
    }

    public final void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    public final void initFromIntent(Intent intent) {
        this.chatId = intent.getStringExtra("key_chatid");
        VideoUserInfo peerUser = intent.getParcelableExtra("key_peeruser");
        // The gender from the intent is overwritten: 0 when the current user is a baby user,
        // otherwise 1.
        if (UserSessionManager.isBabyUser()) {
            peerUser.sex = 0;
        } else {
            peerUser.sex = 1;
        }

        this.peerUserData.setValue(peerUser);
        this.from = intent.getStringExtra("key_from");
        this.preFrom = intent.getStringExtra("pre_from");
        this.initiator = intent.getBooleanExtra("k_initator", false);
        this.foreground = intent.getBooleanExtra("isforground", false);
        this.exchangeId = intent.getStringExtra("exchangeid");
        Serializable serializableExtra = intent.getSerializableExtra("k_vct_type");
        // A missing extra, or one that is not a CallMode, gives null, and resolveCallType then
        // decides.
        this.callType = serializableExtra instanceof CallMode ? (CallMode) serializableExtra : null;
        // Must come last, because it reads exchangeId and initiator, which are set just above.
        this.resolveCallType();
    }

    public final void setCallConnected(boolean callConnected) {
        this.callConnected = callConnected;
    }

    public final void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public final void setRemoteReady(boolean remoteReady) {
        this.remoteReady = remoteReady;
    }

    /**
     * A non-empty exchangeId wins over any type from the intent; otherwise an existing type is
     * kept; otherwise initiator decides. Example: exchangeId "", callType null, initiator false
     * gives BEINGCALL.
     */
    public final void resolveCallType() {
        this.callType = !TextUtils.isEmpty(this.exchangeId) ? CallMode.CALL_EXCHANGE : (this.callType
                != null ? this.callType : (this.initiator ? CallMode.CALLING : CallMode.BEINGCALL));
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public final void setRateDialogAllowed(boolean rateDialogAllowed) {
        this.rateDialogAllowed = rateDialogAllowed;
    }

    public final void setCancelling(boolean cancelling) {
        this.cancelling = cancelling;
    }

    /**
     * Stays false until fetchChatInfo has stored a profile, and false for baby users or when the
     * profile has no video introduction.
     */
    public final boolean isRemoteVideoAvailable() {
        FeatureConfig featureConfig = FeatureConfig.load();
        UserProfile chatInfo = this.chatInfoData.getValue();

        return featureConfig.showCallingVideo && !UserSessionManager.isBabyUser() && chatInfo != null && !TextUtils.isEmpty(chatInfo.videoIntroduction);
    }

    /**
     * Skipped without a peer; the chat id may still be null here, and the result is only logged.
     */
    public final void fakeCallAccept() {
        if (this.getPeerUser() != null) {
            ApiClient.createService(ChatApi.class)
                    .acceptVideo(this.chatId, String.valueOf(this.getPeerUserId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FakeCallAcceptCallback());
        }
    }

    public final MutableLiveData<UserProfile> getChatInfoData() {
        return this.chatInfoData;
    }

    /**
     * Returns "" instead of null both when there is no peer and when the intro is missing; the
     * other String peer getters below follow the same rule.
     */
    public final String getPeerIntro() {
        VideoUserInfo peerUser = this.getPeerUser();
        if (peerUser != null) {
            String intro = peerUser.intro;
            return intro != null ? intro : "";
        } else {
            return "";
        }
    }

    public final boolean isRateDialogAllowed() {
        return this.rateDialogAllowed;
    }

    public final String getChatId() {
        return this.chatId;
    }

    public final String getExchangeId() {
        return this.exchangeId;
    }

    public final String getFrom() {
        return this.from;
    }

    public final int getPeerAge() {
        VideoUserInfo peerUser = this.getPeerUser();
        return peerUser != null ? peerUser.age : 0;
    }

    public final int getPeerPrice() {
        VideoUserInfo peerUser = this.getPeerUser();
        return peerUser != null ? peerUser.price : 0;
    }

    public final String getPeerAvatar() {
        VideoUserInfo peerUser = this.getPeerUser();
        if (peerUser != null) {
            String avatar = peerUser.avatar;
            return avatar != null ? avatar : "";
        } else {
            return "";
        }
    }

    public final int getPeerCoins() {
        VideoUserInfo peerUser = this.getPeerUser();
        return peerUser != null ? peerUser.coins : 0;
    }

    public final String getPeerCountry() {
        VideoUserInfo peerUser = this.getPeerUser();
        if (peerUser != null) {
            String country = peerUser.country;
            return country != null ? country : "";
        } else {
            return "";
        }
    }

    /**
     * Defaults to 1 when there is no peer, the same value initFromIntent gives the peer when the
     * current user is not a baby user.
     */
    public final int getPeerGender() {
        VideoUserInfo peerUser = this.getPeerUser();
        return peerUser != null ? peerUser.sex : 1;
    }

    public final String getPeerName() {
        VideoUserInfo peerUser = this.getPeerUser();
        if (peerUser != null) {
            String name = peerUser.name;
            return name != null ? name : "";
        } else {
            return "";
        }
    }

    /**
     * Reads the LiveData's current value, so it is null before initFromIntent.
     */
    public final VideoUserInfo getPeerUser() {
        return this.peerUserData.getValue();
    }

    public final String getPreFrom() {
        return this.preFrom;
    }

    public final String getSource() {
        return this.source;
    }

    public final MutableLiveData<Boolean> getCancelResult() {
        return this.cancelResult;
    }

    public final MutableLiveData<Boolean> getEndResult() {
        return this.endResult;
    }

    /**
     * Whole seconds, truncated. Example: start 10000 ms and clock 75500 ms gives 65500 / 1000 =
     * 65. A start of 0 or less gives 0.
     */
    public final long getElapsedCallTime() {
        return this.callStartTime > 0L ? (SystemClock.elapsedRealtime() - this.callStartTime) / 1000 : 0L;
    }

    public final long getCallStartTime() {
        return this.callStartTime;
    }

}
