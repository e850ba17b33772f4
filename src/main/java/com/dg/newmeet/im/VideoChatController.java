/*
 * Turns video-chat IM messages into on-screen calls and rush-exchange prompts, and reports what
 * happened. listenVideoChatMessages registers a router listener that picks a handler by subtype;
 * each handler parses the message body as JSON, checks the static isInVideoChat flag and which
 * activity is in front, then opens VideoChatActivity through openVideoChat, schedules
 * requestRushExchange, or records why nothing was shown. Offline call messages take a detour
 * through DelayedCallCheck and a server check before openVideoChat. Reporting helpers send each
 * event both to StatReporter and to AppsFlyerTracker.
 */
package com.dg.newmeet.im;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.config.FeatureConfig;
import com.dg.newmeet.im.message.BaseCustomMessage;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.api.ChatApi;
import com.dg.newmeet.network.api.ExchangeUser;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.baby.RushExchangeActivity;
import com.dg.newmeet.ui.videochat.CallMode;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.dg.newmeet.utils.CommonConfigUtil;
import com.dg.newmeet.utils.ForegroundChecker;
import com.dg.newmeet.utils.KeyguardUtils;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.thread.MainThreadExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoChatController {
  /**
   * Set only from outside through setInVideoChat; while true, call, calling-guide and fake-call
   * messages are dropped without any report.
   */
  private static boolean isInVideoChat = false;
  /**
   * Only stored by setRushing and returned by isRushing(); no decision in this class reads it.
   */
  private static boolean isRushing = false;

  /**
   * A missing chat id or user ends as a no-show with reason "other", using peer id 0 when the user
   * is null. Online calls open at once, offline ones only after DelayedCallCheck's server check,
   * posted with a 2500 delay.
   */
  private static void dispatchCall(boolean isOffline, String chatId, VideoUserInfo user) {
    if (TextUtils.isEmpty(chatId) || user == null) {
      reportCallNoShow(chatId, user == null ? 0 : user.userId, "other");
    } else {
      if (!isOffline) {
        openVideoChat(chatId, user, CallMode.BEINGCALL);
      } else {
        // offline call messages are validated with the server before showing
        MainThreadExecutor.postDelayed(new DelayedCallCheck(chatId, user), 2500);
      }
    }
  }

  /**
   * Retries cancelling a call whose id was left under UNCANCELED_CHATID. Any emitted response,
   * whatever its content, clears the key so it is not sent again; on error the key stays and the
   * next call of this method tries again.
   */
  public static void checkCancelOrEndCall() {
    String chatId = ConfigPrefs.getString("UNCANCELED_CHATID", null);
    if (TextUtils.isEmpty(chatId)) {
      return;
    }
    Logger.debug("VideoChatController", "checkCancelUnEndVideoCall chatid:" + chatId);
    ApiClient.createService(ChatApi.class)
        .cancelChat(chatId, 0, "other")
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new NoOpObserver<DataResponse>() {
          @Override public void onNext(DataResponse dataResponse) {
            Logger.debug("VideoChatController", "CancelUnEndVideoCall success chatid:" + chatId);
            ConfigPrefs.putString("UNCANCELED_CHATID", null);
          }

          @Override public void onError(Throwable e) {
            Logger.debug("VideoChatController", "CancelOrEndCall failed  chatid" + chatId);
          }
        });
  }

  public static void setInVideoChat(boolean b) {
    isInVideoChat = b;
  }

  /**
   * With no foreground activity the instanceof test is false, so this returns true and the call is
   * allowed.
   */
  private static boolean notInRushPage() {
    Activity activity = ForegroundChecker.getForegroundActivity();
    return !(activity instanceof RushExchangeActivity);
  }

  /**
   * Same rule as notInRushPage: a null foreground activity counts as not being on the video chat
   * page.
   */
  private static boolean notInVideoChatPage() {
    Activity activity = ForegroundChecker.getForegroundActivity();
    return !(activity instanceof VideoChatActivity);
  }

  /**
   * The foreground state is read once and used for both steps. When the app is in the background,
   * MainActivity is started first; NEW_TASK is needed because the start comes from the application
   * context, and CLEAR_TOP drops activities above an existing MainActivity. The incoming call is
   * then launched with that same foreground flag and an empty last argument.
   */
  static void openVideoChat(String chatId, VideoUserInfo user, CallMode mode) {
    boolean foreground = ForegroundChecker.isInForeground();

    if (!foreground) {
      Intent intent = new Intent(MeetApp.getInstance(), MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      MeetApp.getInstance().startActivity(intent);
    }

    VideoChatActivity.launchIncomingCall(MeetApp.getInstance(), chatId, user, foreground, mode, "");
  }

  /**
   * The same three fields go to both reporters, with the peer id sent as a string. A JSONException
   * is only logged and ext, already created, is still reported with whatever fields were set.
   */
  public static void reportCallReceived(boolean isOffline, String chatId, long peerId) {
    JSONObject ext = null;
    try {
      ext = new JSONObject();
      ext.put("action", "recv_callmsg");
      ext.put("peerid", String.valueOf(peerId));
      ext.put("chatid", chatId);
      ext.put("is_offline", isOffline);
    } catch (JSONException e) {
      Logger.debug("VideoChatController", e.getMessage());
    }

    StatReporter.reportJson(MeetApp.getInstance(), "m_videochat", ext);

    HashMap<String, Object> params = new HashMap<>();
    params.put("peerid", String.valueOf(peerId));
    params.put("chatid", chatId);
    params.put("is_offline", isOffline);
    AppsFlyerTracker.report("recv_callmsg", params);
  }

  /**
   * Mirrors reportCallReceived but carries the no-show reason instead of the offline flag; callers
   * pass "other", "calling_or_rushing" or "quiettime".
   */
  public static void reportCallNoShow(String chatId, long peerId, String reason) {
    JSONObject ext = null;
    try {
      ext = new JSONObject();
      ext.put("action", "recv_callmsg_noshow");
      ext.put("peerid", String.valueOf(peerId));
      ext.put("chatid", chatId);
      ext.put("k_reason", reason);
    } catch (JSONException e) {
      Logger.debug("VideoChatController", e.getMessage());
    }

    StatReporter.reportJson(MeetApp.getInstance(), "m_videochat", ext);

    HashMap<String, Object> params = new HashMap<>();
    params.put("peerid", String.valueOf(peerId));
    params.put("chatid", chatId);
    params.put("k_reason", reason);
    AppsFlyerTracker.report("recv_callmsg_noshow", params);
  }

  public static void trackEvent(String eventName, boolean isInForeground, String exchangeOrderID) {
    trackEventWithParams(eventName, isInForeground, exchangeOrderID, null);
  }

  /**
   * Every event carries exchatid, is_screen_locked and isAppFore. Extra params are stringified and
   * overwrite base keys of the same name; a null value becomes "null". For example, passing
   * k_reason calling_or_rushing yields four keys. AppsFlyerTracker gets a copy so the two
   * reporters never share one map.
   */
  public static void trackEventWithParams(String eventName, boolean isInForeground,
      String exchangeOrderID, Map<String, Object> params) {
    HashMap<String, Object> eventParams = new HashMap<>();
    eventParams.put("exchatid", exchangeOrderID);
    eventParams.put("is_screen_locked", String.valueOf(KeyguardUtils.isKeyguardLocked()));
    eventParams.put("isAppFore", String.valueOf(isInForeground));
    if (params != null) {
      Set<String> keys = params.keySet();
      for (String key : keys) {
        eventParams.put(key, String.valueOf(params.get(key)));
      }
    }
    StatReporter.reportEvent("m_videochat", eventName, eventParams);
    AppsFlyerTracker.report(eventName, new HashMap<>(eventParams));
  }

  /**
   * The foreground state captured at request time goes into tracking. The rush prompt is opened
   * with a fresh check, because the response arrives later.
   */
  private static void requestRushExchange(String exchangeId) {
    Logger.debug("VideoChatController", "request rush exchage order");
    boolean foreground = ForegroundChecker.isInForeground();

    ChatApi api = ApiClient.createService(ChatApi.class);
    api.exchangeChat(exchangeId, foreground)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new NoOpObserver<DataResponse<ExchangeUser>>() {
          @Override public void onNext(DataResponse<ExchangeUser> r) {
            super.onNext(r);
            // A null, unsuccessful or data-less response is routed to onError, so it is logged the
            // same way as a network failure.
            if (r == null || !r.isSuccess() || r.data == null) {
              onError(new Throwable("server data is fail"));
              return;
            }
            ExchangeUser u = r.data;
            if (u.isRushSuccess()) {
              trackEvent("act_rush_exchange_success", foreground, exchangeId);
              Logger.debug("VideoChatController", "exchage order rush success");
              // The prompt only opens when VideoChatActivity is not in front; otherwise the won
              // order is reported as act_cannot_showrush with the foreground value captured at
              // request time.
              if (notInVideoChatPage()) {
                // The rush prompt shows the order; its button (or auto-rush) starts the call.
                RushExchangeActivity.start(MeetApp.getInstance(), u, ForegroundChecker.isInForeground());
              } else {
                Logger.debug("VideoChatController",
                    "exchage order cant not show rush , bing calling or rushing");
                HashMap<String, Object> params = new HashMap<>();
                params.put("k_reason", "calling_or_rushing");
                trackEventWithParams("act_cannot_showrush", foreground, exchangeId, params);
              }
            } else {
              // Losing the rush is only logged; nothing is tracked or shown.
              Logger.debug("VideoChatController", "exchage order rush failed");
            }
          }

          @Override public void onError(Throwable e) {
            super.onError(e);
            Logger.error("VideoChatController", "exchage order failed");
          }
        });
  }

  public static void setRushing(boolean b) {
    isRushing = b;
  }

  public static boolean isInVideoChat() {
    return isInVideoChat;
  }

  public static boolean isRushing() {
    return isRushing;
  }

  private static void handleCallMessage(BaseCustomMessage message) {
    boolean isOffline = message.isOffline;
    // An active call wins: the new call message is dropped before even being reported as received.
    if (isInVideoChat()) {
      return;
    }
    String chatId = null;
    VideoUserInfo user = null;
    long peerId = 0;
    // optString yields "" and optLong or optInt yield 0 for missing keys. If the body is not valid
    // JSON, chatId and user stay null, which dispatchCall later reports as a no-show with reason
    // "other".
    try {
      JSONObject jsonObject = new JSONObject(message.mBody);
      chatId = jsonObject.optString("chatId");
      peerId = jsonObject.optLong("userId");
      String nickname = jsonObject.optString("nickname");
      String avatar = jsonObject.optString("avatar");
      int gender = jsonObject.optInt("gender");
      String country = jsonObject.optString("country");
      int age = jsonObject.optInt("age");
      user = new VideoUserInfo(peerId, nickname, avatar, gender, country, age, true);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Every call message that passes the in-call check is reported as received, whether or not it
    // is shown.
    reportCallReceived(isOffline, chatId, peerId);
    final boolean isQuietTime = !UserSessionManager.isInOrderTime();
    final boolean isInForeground = ForegroundChecker.isInForeground();
    // Only quiet time combined with a background app suppresses the call. For example, outside
    // order time but in the foreground, isQuietTime is true yet isInForeground is true, so the
    // call goes on.
    if (!isQuietTime || isInForeground) {

      // Being on the rush prompt blocks an incoming call, which is reported instead of shown.
      if (notInRushPage()) {
        dispatchCall(isOffline, chatId, user);
      } else {
        Logger.debug("VideoChatController", "cant being call, is rushing");
        reportCallNoShow(chatId, peerId, "calling_or_rushing");
      }
    } else {
      reportCallNoShow(chatId, peerId, "quiettime");
    }
  }

  private static void handleExchangeNotify(BaseCustomMessage message) {
    try {
      JSONObject jsonObject = new JSONObject(message.mBody);
      String exchangeId = jsonObject.optString("exchangeId");
      // This foreground value is used for tracking and for picking the delay; requestRushExchange
      // reads the state again when it runs.
      boolean foreground = ForegroundChecker.isInForeground();
      trackEvent("act_recv_exchange_notify", foreground, exchangeId);
      boolean gradeResult = CommonConfigUtil.isGradeFine();
      Logger.debug("VideoChatController",
          "receive exchagne order notify,  app isForeground: "
              + foreground
              + ", isGradeFine: "
              + gradeResult);
      // The request is delayed by grade and foreground state: grade fine and foreground 0, grade
      // fine and background 500, otherwise 1000 in the foreground and 1500 in the background.
      if (notInVideoChatPage()) {
        int delay;
        if (gradeResult) {
          delay = foreground ? 0 : 500;
        } else {
          delay = foreground ? 1000 : 1500;
        }
        MainThreadExecutor.postDelayed(() -> requestRushExchange(exchangeId), delay);
      } else {
        HashMap<String, Object> params = new HashMap<>();
        params.put("k_reason", "calling_or_rushing");
        trackEventWithParams("act_cannot_rush", foreground, exchangeId, params);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Unlike a real call, this message reads "nickName" and "sex", passes an empty chat id and opens
   * in CALLING_GUIDE mode without any quiet-time or offline check.
   */
  private static void handleCallingGuide(BaseCustomMessage message) {
    Activity activity = ForegroundChecker.getForegroundActivity();
    if (isInVideoChat()
        || activity instanceof VideoChatActivity
        || activity instanceof RushExchangeActivity) {
      return;
    }
    VideoUserInfo user;
    try {
      JSONObject jsonObject = new JSONObject(message.mBody);
      long peerId = jsonObject.optLong("userId");
      String nickname = jsonObject.optString("nickName");
      String avatar = jsonObject.optString("avatar");
      int gender = jsonObject.optInt("sex");
      String country = jsonObject.optString("country");
      int age = jsonObject.optInt("age");
      String intro = jsonObject.optString("videoIntroduction");
      user = new VideoUserInfo(peerId, nickname, avatar, gender, country, age, true);
      // The intro text travels to the call screen inside the user object.
      user.intro = intro;
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    String chatId = "";
    openVideoChat(chatId, user, CallMode.CALLING_GUIDE);
  }

  /**
   * Guarded like handleCallingGuide; a parse failure returns without opening anything.
   */
  private static void handleFakeVideoCall(BaseCustomMessage message) {
    Activity activity = ForegroundChecker.getForegroundActivity();
    if (isInVideoChat()
        || activity instanceof VideoChatActivity
        || activity instanceof RushExchangeActivity) {
      return;
    }
    String chatId;
    VideoUserInfo user;
    try {
      JSONObject jsonObject = new JSONObject(message.mBody);
      chatId = jsonObject.optString("chatId");
      long peerId = jsonObject.optLong("userId");
      String nickname = jsonObject.optString("nickName");
      String avatar = jsonObject.optString("avatar");
      int gender = jsonObject.optInt("sex");
      String country = jsonObject.optString("country");
      int age = jsonObject.optInt("age");
      String videoUrl = jsonObject.optString("videoUrl");
      user = new VideoUserInfo(peerId, nickname, avatar, gender, country, age, true);
      // The video URL is stored in the user's intro field, so the call screen finds it there in
      // CALL_FAKE_VIDEO mode.
      user.intro = videoUrl;
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    openVideoChat(chatId, user, CallMode.CALL_FAKE_VIDEO);
  }

  public static void listenVideoChatMessages() {
    // Messages routed to "VIDEO_CHAT" are dispatched by subtype. Unknown subtypes are ignored.
    // "5201" is handled only while the feature config's calling video is off.
    ChatMessageRouter.getInstance().addListener("VIDEO_CHAT", (type, message) -> {
      // A null message is skipped before logging, so its subtype is never read.
      if (message == null) {
        return;
      }
      Logger.debug("VideoChatController", "recv msg subtype: " + message.mSubType);
      if (TextUtils.equals(type, "VIDEO_CHAT")) {
        if (TextUtils.equals(message.mSubType, "3010")) {
          handleCallMessage(message);
        } else if (TextUtils.equals(message.mSubType, "5002")) {
          handleExchangeNotify(message);
        } else if (TextUtils.equals(message.mSubType, "5104")) {
          handleCallingGuide(message);
        } else if (TextUtils.equals(message.mSubType, "5201")) {
          // The feature config is loaded again for each such message, so a changed setting takes
          // effect on the next one.
          if (!FeatureConfig.load().showCallingVideo) {
            handleFakeVideoCall(message);
          }
        }
      }
    });
  }
}
