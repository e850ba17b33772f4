/*
 * Sets up the IM client at app start and keeps it connected: init points the client at fixed
 * server hosts, initializes it, installs the receive listener, registers the two custom message
 * types and connects when a stored token exists. Each received message posts integer events 1 and
 * 2 plus the message itself, raises a notification, then hands its content to ChatMessageRouter.
 */
package com.dg.newmeet.im;

import android.app.Application;
import android.text.TextUtils;

import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.im.manager.NotifyMgr;
import com.dg.newmeet.im.message.CustomMessage;
import com.dg.newmeet.im.message.ImCustomMessage;
import com.dg.newmeet.network.user.UserSessionManager;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public class ImClient {
  /**
   * A registration failure is only printed, so init still goes on to read the token and connect.
   */
  private static void registerMessageTypes() {
    try {
      RongIMClient.registerMessageType(ImCustomMessage.class);
      RongIMClient.registerMessageType(CustomMessage.class);
    } catch (AnnotationNotFoundException e) {
      e.printStackTrace();
    }
  }

  public static void init(Application app) {
    //节点信息
    if (!TextUtils.isEmpty("navsg01.cn.ronghub.com")
        && !TextUtils.isEmpty("upload.qiniup.com")) {
      RongIMClient.setServerInfo("navsg01.cn.ronghub.com",
          "upload.qiniup.com");
    }
    //融云初始化
    RongIMClient.init(app, "YOUR_RONGCLOUD_APP_KEY");
    registerMessageListener();
    registerMessageTypes();
    // An empty or missing token skips connect here; connect is public and can be called later once
    // a token exists.
    String token = UserSessionManager.getRongCloudToken();
    if (!TextUtils.isEmpty(token)) {
      connect(token);
    }
  }

  /**
   * Only success has an effect, posting integer events 1 and 2; the database, token and error
   * callbacks are empty, so a failed connect leaves no trace here.
   */
  public static void connect(String token) {
    RongIMClient.connect(token, new RongIMClient.ConnectCallbackEx() {
      @Override public void OnDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
      }

      @Override public void onSuccess(String userId) {
        EventPoster.postInteger(1);
        EventPoster.postInteger(2);
      }

      @Override public void onTokenIncorrect() {
      }

      @Override public void onError(RongIMClient.ErrorCode errorCode) {
      }
    });
  }

  public static void registerMessageListener() {
    RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
      // The offline flag is passed unchanged to both the event poster and the router. The
      // notification is raised before the content is routed to listeners.
      @Override public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
        EventPoster.postInteger(1);
        EventPoster.postInteger(2);
        EventPoster.postMessage(message, offline);

        NotifyMgr.notifyMessage(message);
        ChatMessageRouter.getInstance().dispatchMessage(message.getContent(), offline);
        return false;
      }
    });
  }
}
