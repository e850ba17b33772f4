/*
 * Opened from a push notification URI: it clears all push-service notifications, reads the "extra"
 * query parameter, and for an ORDER domain starts RushOrCallBackActivity with the decoded user.
 * The screen always finishes itself without showing anything.
 */
package com.dg.newmeet.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dg.newmeet.network.response.UserInfo;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.ui.baby.RushOrCallBackActivity;
import com.google.gson.Gson;

import io.rong.push.RongPushClient;

import org.json.JSONObject;

public class PushActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RongPushClient.clearAllPushServiceNotifications(this.getApplicationContext());

        Intent intent = getIntent();
        // Without a data URI there is no extra to read, so the activity closes immediately.
        if(intent==null || intent.getData()==null){
            finish();
            return;
        }

        // Uses the same nested format as MeetPushMessageReceiver: a "message" string holding JSON
        // with "domain" and "body".
        String extra = intent.getData().getQueryParameter("extra");

        try{

            if(!TextUtils.isEmpty(extra)){
                JSONObject extraObj = new JSONObject(extra);
                String msgStr = extraObj.optString("message", "");
                JSONObject msgObj = new JSONObject(msgStr);
                String domain = msgObj.optString("domain");
                if("ORDER".equals(domain)){
                    String body = msgObj.optString("body","");
                    Gson gson = new Gson();
                    UserInfo userInfo = gson.fromJson(body, UserInfo.class);

                    if(userInfo != null){
                        RushOrCallBackActivity.startWithSource(this, userInfo,"notify");
                    }
                }
            }
        }catch (Exception ex){

        }

        finish();
    }
}
