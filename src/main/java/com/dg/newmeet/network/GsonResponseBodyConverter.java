/*
 * Parses every response body twice: first as BaseResponse to check the session and pass on trial
 * details, then into the requested type for the caller. When the server marks the session as
 * kicked out or expired while an auth key is stored, the user is cleared, the login screen opens
 * and a toast is shown.
 */
package com.dg.newmeet.network;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.response.BaseResponse;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.utils.ForegroundChecker;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.google.gson.Gson;
import com.videochat.livechat.wemeet.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit2.Converter;

public class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;
    private final Type type;

    GsonResponseBodyConverter(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    @Override
    public T convert(ResponseBody responseBody) throws IOException {
        // The body can be read only once, so it is kept as a string for both parses.
        String strBody = responseBody.string();
        BaseResponse baseResponse = gson.fromJson(strBody, BaseResponse.class);
        // Nothing happens here when no auth key is stored.
        if ((baseResponse.isKickedOut() || baseResponse.isExpire())
                && !TextUtils.isEmpty(UserSessionManager.getAuthKey())) {
            UserSessionManager.setUserBean(null, true);
            // Converters run on a network thread: the screen and the toast need the main thread.
            MainThreadExecutor.post(() -> {
            // Falls back to the application context when no activity is in front.
            Context context = ForegroundChecker.getForegroundActivity();
            if (context == null) {
                context = MeetApp.getInstance();
            }
            // login expired or kickout
            LoginActivity.start(context);
            Toast.makeText(MeetApp.getInstance(), R.string.login_need_re_login_text, Toast.LENGTH_SHORT)
                    .show();
            });
        }
        // Runs for every response, including one that just triggered the logout.
        if (baseResponse.message != null) {
            TrialManager.getInstance().update(baseResponse.message.detail);
        }
        return gson.fromJson(strBody, type);
    }
}
