/*
 * Decides how Rong push notifications are handled when they arrive, and returns true to tell the
 * push SDK the message was handled here. Only a PUSH_SERVICE push that arrives while the app is in
 * the background, with no rush in progress and no call screen in front, returns false. A
 * foreground ORDER push opens RushOrCallBackActivity directly. PushActivity parses the same nested
 * extra format when a notification is opened.
 */
package com.dg.newmeet.im;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dg.newmeet.network.response.UserInfo;
import com.dg.newmeet.ui.baby.RushOrCallBackActivity;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.utils.ForegroundChecker;
import com.dg.newmeet.utils.Logger;
import com.google.gson.Gson;

import io.rong.push.PushType;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import org.json.JSONObject;

public class MeetPushMessageReceiver extends PushMessageReceiver {

    /**
     * Checks the activity in front against the two call screens.
     */
    private boolean isInCallScreen(){
        Activity ac = ForegroundChecker.getForegroundActivity();
        return ac instanceof RushOrCallBackActivity ||
                ac instanceof VideoChatActivity;
    }

    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        // Logs the full notification serialized with Gson.
        Logger.info("RongIMPush", "onNotificationMessageArrived -> pushType = " + pushType.getName() + " , message = " + new Gson().toJson(pushNotificationMessage));

        // Every conversation type other than PUSH_SERVICE is claimed here and gets no further
        // handling.
        if (pushNotificationMessage.getConversationType() != RongPushClient.ConversationType.PUSH_SERVICE) {
            return true;
        }

        if (VideoChatController.isRushing()
                || isInCallScreen()){// 在呼中或在通话界面中

            return true;
        }

        if(ForegroundChecker.isInForeground()) {
            String extra = pushNotificationMessage.getExtra();
            try {
                if (!TextUtils.isEmpty(extra)) {
                    JSONObject extraObj = new JSONObject(extra);
                    String msgStr = extraObj.optString("message", "");
                    // The extra nests JSON inside a string, e.g.
                    // {"message":"{\"domain\":\"ORDER\",\"body\":\"{...}\"}"}. A missing "message"
                    // gives "", which JSONObject rejects, and the exception is caught below.
                    JSONObject msgObj = new JSONObject(msgStr);
                    String domain = msgObj.optString("domain");
                    if ("ORDER".equals(domain)) {
                        String body = msgObj.optString("body", "");
                        Gson gson = new Gson();
                        // An empty body makes Gson return null, so no screen is opened.
                        UserInfo userInfo = gson.fromJson(body, UserInfo.class);
                        if (userInfo != null) {
                            RushOrCallBackActivity.startWithSource(context, userInfo, "notify");
                        }
                    }
                }
            } catch (Exception e) {
                // Parse failures are only printed, and the push still counts as handled.
                e.printStackTrace();
            }
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        // Clicks are not handled here.
        return false;
    }

    @Override
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
        super.onThirdPartyPushState(pushType, action, resultCode);
        Logger.info("RongIMPush", "onThirdPartyPushState -> pushType = " + pushType.getName() + " , action = " + action + " , resultCode = "+ resultCode);
    }
}
