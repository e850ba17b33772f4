/*
 * Exercises each way LoginActivity signs a user in (id and password through the 'DialogLogin'
 * dialog, the guest button, Google and Facebook) and what it does when no one signs in. Each test
 * builds a StubEnv, whose stub and signIn calls shape the server's answers and the current
 * session, and reads the outcome back through UserSessionManager once the activity finishes. The
 * Google and Facebook accounts are reset before and after each test so a set account never carries
 * over. finishSignIn answers the started sign-in screen with RESULT_OK.
 */
package com.dg.newmeet.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserSessionManager;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.videochat.livechat.wemeet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StubEnv env;

    @Before
    public void setUp() {
        env = new StubEnv();
        // Calls the @After method directly, so each test also starts with no sign-in account,
        // whatever ran before.
        signInsCancelled();
    }

    /** The sign-in stand-ins end cancelled unless a test sets an account. */
    @After
    public void signInsCancelled() {
        GoogleSignIn.setSignInAccount(null);
        LoginManager.setSignInToken(null);
    }

    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Needs the view of a login dialog already shown; it fills id and password and taps send.
     */
    private static void accountLogin(View dialog, String id, String password) {
        ((EditText) dialog.findViewById(R.id.input_user_id)).setText(id);
        ((EditText) dialog.findViewById(R.id.input_password)).setText(password);
        dialog.findViewById(R.id.send_btn).performClick();
    }

    @Test
    public void idAndPasswordLogin() {
        LoginActivity activity = open();
        activity.findViewById(R.id.userid_login_button).performClick();
        // The dialog is added through the fragment manager, which commits later, so the test waits
        // for its tag before using it.
        StubEnv.await(() -> activity.getSupportFragmentManager().findFragmentByTag("DialogLogin") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogLogin")).requireView();

        // An id of a single space counts as no input and is refused with the input-error toast.
        accountLogin(dialog, " ", "host10001");
        assertEquals(activity.getString(R.string.meet_login_dialog_send_error_input), ShadowToast.getTextOfLatestToast());
        accountLogin(dialog, "10001", "wrong");
        String passError = activity.getString(R.string.login_pass_error_failed_text);
        // A wrong password comes back from the server as a password error, so the toast is
        // awaited; no auth key is kept.
        assertTrue(StubEnv.await(() -> passError.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(UserSessionManager.hasAuthKey());

        accountLogin(dialog, "10001", "host10001");
        assertTrue(StubEnv.await(activity::isFinishing));
        // Seeded host 10001's password is 'host' plus its id, the same rule likers in
        // MatchedCardFragmentTest uses.
        assertEquals("10001", UserSessionManager.getUserId());
        assertTrue(UserSessionManager.hasAuthKey());
    }

    @Test
    public void guestThenStoredAccount() {
        LoginActivity activity = open();
        activity.findViewById(R.id.exclusion_button).performClick();
        assertTrue(StubEnv.await(activity::isFinishing));
        String guest = UserSessionManager.getUserId();
        assertTrue(UserSessionManager.hasAuthKey());

        // Signing out keeps the guest's id and password; the same button signs that account in again.
        UserSessionManager.logout();
        LoginActivity again = open();
        again.findViewById(R.id.exclusion_button).performClick();
        assertTrue(StubEnv.await(again::isFinishing));
        // The same id after logout shows the stored guest account was signed in again rather than
        // a new guest made.
        assertEquals(guest, UserSessionManager.getUserId());
    }

    @Test
    public void loginAnsweredAfterTheScreenWasLeft() {
        // A guest login that fails and an account login with a wrong password, each answered after
        // the user left the screen and its state was saved.
        env.stub("stub/fail", "path", "api/user");
        ActivityController<LoginActivity> guest = Robolectric.buildActivity(LoginActivity.class).setup();
        guest.get().findViewById(R.id.exclusion_button).performClick();
        // Pausing, saving state and stopping before the answer arrives checks that a late answer
        // is still reported as a toast once the screen's state is saved.
        guest.pause().saveInstanceState(new Bundle()).stop();
        String failed = guest.get().getString(R.string.login_failed_text);
        assertTrue(StubEnv.await(() -> failed.equals(ShadowToast.getTextOfLatestToast())));

        ActivityController<LoginActivity> account = Robolectric.buildActivity(LoginActivity.class).setup();
        account.get().findViewById(R.id.userid_login_button).performClick();
        StubEnv.await(() -> account.get().getSupportFragmentManager().findFragmentByTag("DialogLogin") != null);
        accountLogin(((DialogFragment) account.get().getSupportFragmentManager().findFragmentByTag("DialogLogin")).requireView(), "10001", "wrong");
        account.pause().saveInstanceState(new Bundle()).stop();
        String passError = account.get().getString(R.string.login_pass_error_failed_text);
        assertTrue(StubEnv.await(() -> passError.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static void finishSignIn(Activity activity) {
        // Runs queued main-thread work so the sign-in activity has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An empty RESULT_OK intent; the outcome then rests on the account set with GoogleSignIn
        // or LoginManager.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void googleAndFacebookBindAnAccount() {
        LoginActivity activity = open();
        activity.findViewById(R.id.free_message).performClick();
        finishSignIn(activity);
        // No Google account is set yet, so this round ends in the login-failed toast and the
        // screen stays open.
        assertEquals(activity.getString(R.string.login_failed_text), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        GoogleSignIn.setSignInAccount(new GoogleSignInAccount("g-1", "g-token"));
        activity.findViewById(R.id.free_message).performClick();
        finishSignIn(activity);
        assertTrue(StubEnv.await(activity::isFinishing));
        String googleUser = UserSessionManager.getUserId();
        // The bound user carries the account id 'g-1', not its token.
        assertEquals("g-1", UserSessionManager.getUserBean().getGoogle());

        UserSessionManager.logout();
        LoginManager.setSignInToken(new AccessToken("fb-token", "fb-1"));
        LoginActivity fb = open();
        fb.findViewById(R.id.match_button).performClick();
        finishSignIn(fb);
        assertTrue(StubEnv.await(fb::isFinishing));
        assertEquals("fb-1", UserSessionManager.getUserBean().getFacebook());
        // A Facebook sign-in after logout yields a different user from the one bound to Google.
        assertNotEquals(googleUser, UserSessionManager.getUserId());
    }

    @Test
    public void closeAndBack() {
        LoginActivity guest = open();
        assertEquals(View.GONE, guest.findViewById(R.id.close_btn).getVisibility());
        // Without a session, back closes every screen.
        guest.onBackPressed();
        assertTrue(guest.isFinishing());

        // With user 10002 signed in, the guest button is hidden and the close button is the way
        // out; close and back each finish the screen.
        env.signIn("10002");
        LoginActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.exclusion_button).getVisibility());
        activity.findViewById(R.id.close_btn).performClick();
        assertTrue(activity.isFinishing());
        LoginActivity other = open();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void bindLoginTipOncePerUser() {
        env.signInGuest();
        LoginActivity activity = open();
        // For a signed-in guest the tip dialog shows; OK closes it and opens LoginActivity again
        // so an account can be bound.
        LoginActivity.showBindLoginTip(activity);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof BindLoginTipDialog && tip.isShowing());
        tip.findViewById(R.id.btn_ok).performClick();
        assertFalse(tip.isShowing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        LoginActivity.showBindLoginTip(activity);
        // A second call for the same guest shows nothing new: the latest dialog is still the first
        // tip.
        assertEquals(tip, ShadowDialog.getLatestDialog());

        // A new guest session gets the tip once more; cancel just closes it.
        env.signInGuest();
        LoginActivity.showBindLoginTip(activity);
        assertNotEquals(tip, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
