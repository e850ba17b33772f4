/*
 * Login screen offering Facebook, Google, account-and-password and a stored-credential or
 * server-user button, each ending in a UserApi call. Every successful path converges on
 * handleLoginSuccess, which stores the user, connects the IM client when a token is present, posts
 * an event and finishes the activity. One lazily built loading dialog is shown before most network
 * work and dismissed from the callbacks. Sign-in results reach the Facebook callback manager and
 * the Google helper only through onActivityResult. Without an auth key the close button is hidden
 * and back finishes all activities.
 */
package com.dg.newmeet.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.im.ImClient;
import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.GoogleSignInHelper;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.utils.ForegroundChecker;
import com.dg.newmeet.utils.LocaleUtils;
import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.timmy.tdialog.TDialog;
import com.videochat.livechat.wemeet.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {

    private Button facebookLoginButton;
    private Button userIdLoginButton;
    private Button guestLoginButton, googleLoginButton;
    private ImageView closeButton;
    private TDialog loadingDialog;

    /**
     * The prompt shows at most once per user id, because the flag key includes the current id. The
     * flag is set only after a dialog is shown, which happens only for users without a third-party
     * login, so users who have one never set it and are re-checked on every call.
     */
    public static void showBindLoginTip(Activity activity) {
        final String key = "k_tip_bind_login_" + UserSessionManager.getUserId();
        if (!ConfigPrefs.getBoolean(key, false)) {
            if (!UserSessionManager.hasThirdPartyLogin()) {
                BindLoginTipDialog tipDialog = new BindLoginTipDialog(activity);
                tipDialog.show();
                ConfigPrefs.putBoolean(key, true);
            }
        }
    }

    /**
     * A null context falls back to the application context. A non-activity context needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity. SINGLE_TOP avoids launching a second instance
     * when one is already at the top.
     */
    public static void start(Context context) {
        if (context == null) {
            context = MeetApp.getAppContext();
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shared end of the account, third-party and stored-credential login callbacks. A null or
     * empty IM token skips only the connection; the user is still stored, the toast still shown
     * and the activity still finished.
     */
    private void handleLoginSuccess(UserBean user) {
        UserSessionManager.updateUser(user);
        String token = user.getRongCloudTk();
        if (!TextUtils.isEmpty(token)) {
            ImClient.connect(token);
        }
        EventPoster.postInteger(3);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_suc_text), Toast.LENGTH_SHORT).show();
        LoginActivity.this.finish();
    }

    /**
     * Shows the loading dialog, then sends the credentials. The reply is split three ways: success
     * with data logs in and records "USER_SC"; a password error shows its own toast; anything
     * else, including the null body Retrofit gives for a non-2xx reply, goes to onFailure for the
     * generic toast.
     */
    void loginWithAccount(String account, String pass) {
        showLoadingDialog();
        ApiClient.createService(UserApi.class)
                .login(account, pass)
                .enqueue(new Callback<DataResponse<UserBean>>() {
                    @Override
                    public void onFailure(Call<DataResponse<UserBean>> call, Throwable t) {
                        dismissLoadingDialog();
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_failed_text), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<DataResponse<UserBean>> call, Response<DataResponse<UserBean>> response) {
                        dismissLoadingDialog();
                        DataResponse<UserBean> dataResponse = response.body();
                        if (dataResponse != null && dataResponse.isSuccess() && dataResponse.data != null) {
                            handleLoginSuccess(dataResponse.data);
                            logLoginClick("USER_SC");
                        } else if (dataResponse != null && dataResponse.isPassError()) {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_pass_error_failed_text), Toast.LENGTH_SHORT).show();
                        } else {
                            // Routing through onFailure dismisses the loading dialog a second
                            // time, which dismissLoadingDialog tolerates because it checks isAdded
                            // first.
                            onFailure(call, new Throwable());
                        }
                    }
                });
    }

    /**
     * Sends the platform name and the two ids to the bind endpoint but does not show the loading
     * dialog itself, so callers show it beforehand when wanted. A successful reply logs the
     * platform plus "_SC", for example "FB_SC" or "GOOGLE_SC".
     */
    final void loginWithThirdParty(final String platform, String socialId, String openId) {
        ApiClient.createService(UserApi.class)
                .bindThirdParty(platform, socialId, openId)
                .enqueue(new Callback<DataResponse<UserBean>>() {
                    @Override
                    public void onFailure(Call<DataResponse<UserBean>> call, Throwable t) {
                        showToast(getResources().getString(R.string.login_failed_text));
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call<DataResponse<UserBean>> call, Response<DataResponse<UserBean>> response) {
                        dismissLoadingDialog();
                        DataResponse<UserBean> dataResponse = response.body();
                        if (dataResponse != null && dataResponse.isSuccess() && dataResponse.data != null) {
                            handleLoginSuccess(dataResponse.data);
                            logLoginClick(platform + "_SC");
                        } else {
                            onFailure(call, new Exception("third loging response no success"));
                        }
                    }
                });
    }

    /**
     * All login analytics use the one "k_li" click event and differ only in the "k_sb" value:
     * "fb", "gl" and "us" for button taps, and a "_SC" suffix for successes.
     */
    private void logLoginClick(String source) {
        Map<String, String> map = new HashMap<>();
        map.put("k_sb", source);
        StatReporter.reportClick("k_li", map);
    }

    /**
     * Does nothing when the dialog was never built or is not attached, so every callback can call
     * it. Dismissing while allowing state loss lets it run even after the activity has saved its
     * state.
     */
    final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isAdded()) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    private CallbackManager facebookCallbackManager;

    /**
     * The callback manager is created and registered here before any login starts, and it receives
     * results only because onActivityResult forwards them. On success the Facebook user id and the
     * access-token string are sent as the two ids under "FB"; cancel and error only show the
     * failure toast.
     */
    private void setupFacebookLogin() {
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String id = loginResult.getAccessToken().getUserId();
                String token = loginResult.getAccessToken().getToken();
                loginWithThirdParty("FB", id, token);
            }

            @Override
            public void onCancel() {
                showToast(getResources().getString(R.string.login_failed_text));
            }

            @Override
            public void onError(FacebookException exception) {
                showToast(getResources().getString(R.string.login_failed_text));
            }
        });
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this locale check returns true the tap does nothing; the same guard opens
                // all four login button handlers.
                if (LocaleUtils.isChineseLocaleShowingNotice()) {
                    return;
                }

                logLoginClick("fb");
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile"));
            }
        });
    }

    private void setupUserIdLogin() {
        // A one-element array gives the lambda and LoginDialogClickListener a mutable flag. It is
        // created once at setup, so every dialog opened from this button shares the same flag.
        final boolean[] showPasswordState = {false};
        userIdLoginButton.setOnClickListener(view -> {
            if (LocaleUtils.isChineseLocaleShowingNotice()) {
                return;
            }

            logLoginClick("us");
            TDialog.Builder builder = new TDialog.Builder(getSupportFragmentManager());
            builder.setLayoutRes(R.layout.meet_dialog_login);
            builder.setScreenWidthAspect(LoginActivity.this, 0.8f);
            builder.setGravity(Gravity.CENTER);
            builder.setTag("DialogLogin");
            builder.setDimAmount(0.6f);
            builder.setCancelableOutside(false);
            builder.setOnBindViewListener(new LoginDialogBinder(LoginActivity.this));
            // Only these three ids are delivered to LoginDialogClickListener.
            builder.addOnClickListener(R.id.close_show_icon, R.id.close_icon, R.id.send_btn);
            builder.setOnViewClickListener(new LoginDialogClickListener(LoginActivity.this, showPasswordState));
            builder.create().show();
        });
    }

    /**
     * When both stored values are empty it fetches a user from the server with getUser. If either
     * value is present it logs in with the stored pair instead, even if the other one is empty.
     */
    private void loginWithStoredOrGuest() {
        String userId = ConfigPrefs.getString("k_s_u_id", "");
        String password = ConfigPrefs.getString("k_s_u_p", "");
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(password)) {
            showLoadingDialog();
            ApiClient.createService(UserApi.class)
                    .getUser()
                    .enqueue(new Callback<DataResponse<UserBean>>() {
                        @Override
                        public void onFailure(Call<DataResponse<UserBean>> call, Throwable t) {
                            MainThreadExecutor.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoadingDialog();
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_failed_text), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call<DataResponse<UserBean>> call, Response<DataResponse<UserBean>> response) {
                            // The loading dialog is dismissed here only on the failure branch,
                            // through onFailure; the success branch hands over to
                            // handleLoginSuccess, which finishes the activity.
                            DataResponse<UserBean> dataResponse = response.body();
                            if (dataResponse != null && dataResponse.isSuccess() && dataResponse.data != null) {
                                handleLoginSuccess(dataResponse.data);
                            } else {
                                onFailure(call, new Throwable());
                            }
                        }
                    });
        } else {
            loginWithAccount(userId, password);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The null check is needed because the Facebook manager exists only after
        // setupFacebookLogin has run. Facebook gets the result before the superclass, and the
        // Google helper after it.
        if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        GoogleSignInHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Without an auth key, back finishes all activities through ForegroundChecker instead of
        // only this one; with a key it behaves normally.
        if (!UserSessionManager.hasAuthKey()) {
            ForegroundChecker.finishAllActivities();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        facebookLoginButton = findViewById(R.id.match_button);
        userIdLoginButton = findViewById(R.id.userid_login_button);
        guestLoginButton = findViewById(R.id.exclusion_button);
        googleLoginButton = findViewById(R.id.free_message);
        closeButton = findViewById(R.id.close_btn);

        StatReporter.reportShow("k_li");

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Close is offered only to users who already have an auth key, matching the rule in
        // onBackPressed.
        if (!UserSessionManager.hasAuthKey()) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
        // Google sign-in
        googleLoginButton.setOnClickListener(view -> {
            if (LocaleUtils.isChineseLocaleShowingNotice()) {
                return;
            }

            logLoginClick("gl");
            // Any result other than SUCCESS, such as Play services being missing or needing an
            // update, stops here with a toast before the loading dialog is shown.
            int googleError = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (googleError != ConnectionResult.SUCCESS) {
                showToastRes(R.string.meet_google_service_can_not_run);
                return;
            }

            showLoadingDialog();
            // The loading dialog stays up until GoogleLoginListener dismisses it on failure or the
            // loginWithThirdParty callback dismisses it.
            GoogleSignInHelper.getInstance().signIn(this, new GoogleLoginListener(this));
        });
        guestLoginButton.setOnClickListener(view -> {
            if (LocaleUtils.isChineseLocaleShowingNotice()) {
                return;
            }
            loginWithStoredOrGuest();
        });

        // Users with an auth key cannot use the stored-credential button.
        if (UserSessionManager.hasAuthKey()) {
            guestLoginButton.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(UserSessionManager.getUserBean().getFacebook())) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    accessToken.isExpired();
                }
            }
        }

        // Both setup calls need the button fields assigned above; setupFacebookLogin also creates
        // the manager that onActivityResult forwards to.
        setupUserIdLogin();
        setupFacebookLogin();
    }

    /**
     * Builds the 300 by 300 loading dialog once and reuses it. The isAdded check keeps show from
     * being called on an instance already added, for example when a second tap comes while a
     * request is still pending.
     */
    protected TDialog showLoadingDialog() {
        if (loadingDialog == null) {
            TDialog.Builder builder = new TDialog.Builder(getSupportFragmentManager());
            builder.setLayoutRes(R.layout.meet_dialog_loading);
            builder.setWidth(300);
            builder.setHeight(300);
            builder.setCancelableOutside(false);
            loadingDialog = builder.create();
        }
        if (!loadingDialog.isAdded()) {
            loadingDialog.show();
        }
        return loadingDialog;
    }
}
