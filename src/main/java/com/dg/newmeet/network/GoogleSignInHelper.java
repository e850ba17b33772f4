/*
 * Runs Google sign-in for a user id and ID token through a singleton that holds one pending
 * callback. signIn either answers at once from a valid cached account or opens the sign-in screen
 * with REQUEST_CODE. In that case the calling activity must forward its onActivityResult here,
 * where the account is read and the stored callback is answered once and released.
 */
package com.dg.newmeet.network;

import android.app.Activity;
import android.content.Intent;

import com.dg.newmeet.MeetApp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.videochat.livechat.wemeet.R;

public class GoogleSignInHelper {
    private static volatile GoogleSignInHelper instance;
    /**
     * Pending caller between signIn and onActivityResult. A second signIn before the result
     * replaces it, and the first caller is never answered.
     */
    private SignInCallback signInCallback;
    public static final int REQUEST_CODE = 1000;
    public interface SignInCallback {
        void onSignInSuccess(String idUser, String idToken);
        void onSignInFailed(String error);
    }

    public static GoogleSignInHelper getInstance() {
        if (instance == null) {
            synchronized (GoogleSignInHelper.class) {
                if (instance == null) {
                    instance = new GoogleSignInHelper();
                }
            }
        }
        return instance;
    }

    private GoogleSignInHelper() {

    }

    /**
     * resultCode is ignored. A cancelled or failed sign-in shows up as the ApiException thrown by
     * getResult and reaches onSignInFailed with its message.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (signInCallback != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if (account != null) {
                        String idUser = account.getId();
                        String idToken = account.getIdToken();
                        signInCallback.onSignInSuccess(idUser, idToken);
                    } else {
                        signInCallback.onSignInFailed("GoogleSignInAccount is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    signInCallback.onSignInFailed(e.getMessage());
                }
                // Delivered once; the helper no longer holds the caller.
                signInCallback = null;
            }
        }
    }

    public void signIn(Activity activity, SignInCallback callback) {
        GoogleSignInAccount account  = GoogleSignIn.getLastSignedInAccount(MeetApp.getInstance());
        // An expired cached account is handled like no account, so the user goes through the
        // sign-in screen again.
        if (account == null || account.isExpired()) {
            signInCallback = callback;

            GoogleSignInClient signInClient = GoogleSignIn.getClient(activity,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(MeetApp.getInstance().getString(R.string.server_client_id))
                            .requestEmail()
                            .build());

            Intent signInIntent = signInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, REQUEST_CODE);
        } else {
            String idUser = account.getId();
            String idToken = account.getIdToken();
            callback.onSignInSuccess(idUser, idToken);
        }
    }

}
