// Stand-in for the Facebook SDK (facebook-login): the login screen is a plain intent started for a
// result; that result ends in onSuccess only when it is RESULT_OK and a token was set with
// setSignInToken(...), otherwise in onCancel. See com.facebook.CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.FACEBOOK_LOGIN";

    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken signInToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Hook for tests and the start: the token the next login answers; null makes it end
     * cancelled. Also clears the current token.
     */
    public static void setSignInToken(AccessToken token) {
        signInToken = token;
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, (requestCode, resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && signInToken != null) {
                AccessToken.setCurrentAccessToken(signInToken);
                callback.onSuccess(new LoginResult(signInToken));
            } else {
                // Every outcome other than RESULT_OK with a token set ends in onCancel, so onError
                // is never called in this stub, while the Facebook SDK reports login failures
                // through onError.
                callback.onCancel();
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
