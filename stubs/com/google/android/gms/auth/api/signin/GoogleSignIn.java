// Stand-in for Google Sign-In (play-services-auth): no Google account service runs here. The sign-in
// screen is a plain intent; its result ends cancelled unless a test or the start has set an account
// with setSignInAccount(...) beforehand.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount signInAccount;
    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    /**
     * Hook for tests and the start: the account the next sign-in answers; null makes it end
     * cancelled. Also forgets the account of an earlier sign-in.
     */
    public static void setSignInAccount(GoogleSignInAccount account) {
        signInAccount = account;
        lastSignedInAccount = null;
    }

    /**
     * The context is ignored and the account is held only in memory until the next
     * setSignInAccount, while Google Sign-In keeps the last signed-in account across app restarts.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * The intent is not read, so the outcome depends only on setSignInAccount; Google Sign-In
     * takes the result from data.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (signInAccount == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        lastSignedInAccount = signInAccount;
        return Task.forResult(signInAccount);
    }
}
