/*
 * Receives the Google sign-in result for LoginActivity. Failure shows the login-failed toast and
 * closes the loading dialog, ignoring the error message. Success passes both ids to the
 * server-side third-party login under the platform name "GOOGLE".
 */
package com.dg.newmeet.ui.login;

import com.dg.newmeet.network.GoogleSignInHelper;
import com.videochat.livechat.wemeet.R;

class GoogleLoginListener implements GoogleSignInHelper.SignInCallback {
    final LoginActivity activity;

    GoogleLoginListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSignInFailed(String errMsg) {
        activity.showToast(activity.getResources().getString(R.string.login_failed_text));
        activity.dismissLoadingDialog();
    }

    @Override
    public void onSignInSuccess(String socialId, String openId) {
        activity.loginWithThirdParty("GOOGLE", socialId, openId);
    }
}
