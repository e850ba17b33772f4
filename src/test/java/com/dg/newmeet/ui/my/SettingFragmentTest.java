/*
 * Robolectric tests of the settings page against the stub server. One test checks that the
 * order-time switch turns on only through its input dialog with valid values, and another that
 * cancelling that dialog leaves it off. A third walks from the about page to the policy and terms
 * pages, and the last two check sign-out with and without a confirm dialog. Every test first signs
 * in a guest through a fresh StubEnv, because the page reads the session when it opens.
 */
package com.dg.newmeet.ui.my;

import static com.dg.newmeet.ui.my.MyFragmentTest.dialog;
import static com.dg.newmeet.ui.my.MyFragmentTest.nextPage;
import static com.dg.newmeet.ui.my.MyFragmentTest.page;
import static com.dg.newmeet.ui.my.MyFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.login.LoginActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * Finds the view by id inside the given dialog view and sets its text. The id must name an
     * EditText there, or the cast or the call fails and the test errors out.
     */
    private static void type(View dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    @Test
    public void orderTimeWindowRefusesHoursOver24AndMinutesOver60() {
        new StubEnv().signInGuest();
        MEContainerActivity settings = page(SettingFragment.class, null);
        RadioButton timeSwitch = settings.findViewById(R.id.time_switch);
        // A new guest starts with the order-time window off.
        assertFalse(timeSwitch.isChecked());

        // While the switch is off, a click opens the input dialog instead of turning it on; it
        // only shows checked after a valid OK further down.
        timeSwitch.performClick();
        DialogFragment dialog = dialog(settings, "DialogInputTimeOrder");
        View form = dialog.getView();
        // Every refused input shows this same string, so each check compares the latest toast
        // against it.
        String refused = settings.getString(R.string.meet_set_order_time_input_error_text);
        type(form, R.id.start_hour, "25");
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        type(form, R.id.start_hour, "08");
        type(form, R.id.end_minute, "61");
        // Clearing the toast record means the next assertion needs a fresh toast from this click,
        // not the one left over from the hour check.
        ShadowToast.reset();
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // An empty field is refused in the same way as an out-of-range one.
        type(form, R.id.end_minute, "");
        ShadowToast.reset();
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // After three refusals the dialog is still attached, waiting for valid input.
        assertTrue(dialog.isAdded());

        // The start hour 08 is still typed, so all four fields now hold valid values, and OK
        // closes the dialog asynchronously.
        type(form, R.id.start_minute, "05");
        type(form, R.id.end_hour, "22");
        type(form, R.id.end_minute, "30");
        form.findViewById(R.id.btn_ok).performClick();
        assertTrue(StubEnv.await(() -> !dialog.isAdded()));
        assertTrue(timeSwitch.isChecked());
        // The label joins the typed fields as start hour, start minute, end hour and end minute:
        // 08, 05, 22 and 30 give "08 : 05 - 22 : 30".
        assertEquals("08 : 05 - 22 : 30", text(settings.getWindow().getDecorView(), R.id.time_duration));
        assertTrue(UserSessionManager.isTimeDurationEnabled());

        // On is turned off at once.
        timeSwitch.performClick();
        // Turning it off opens no dialog and clears the stored flag at once.
        assertFalse(UserSessionManager.isTimeDurationEnabled());
        assertFalse(timeSwitch.isChecked());
    }

    @Test
    public void orderTimeDialogLeftWithoutOkKeepsTheSwitchOffAndForgetsItsError() {
        new StubEnv().signInGuest();
        MEContainerActivity settings = page(SettingFragment.class, null);
        RadioButton timeSwitch = settings.findViewById(R.id.time_switch);
        timeSwitch.performClick();
        DialogFragment dialog = dialog(settings, "DialogInputTimeOrder");
        // The invalid hour is typed but never submitted.
        type(dialog.getView(), R.id.start_hour, "25");
        // Touching outside the dialog.
        dialog.getDialog().cancel();
        // Cancelling removes the dialog fragment asynchronously, so the check polls for it.
        assertTrue(StubEnv.await(() -> !dialog.isAdded()));
        assertFalse(timeSwitch.isChecked());

        // Reopened with the stored valid values, OK saves them.
        timeSwitch.performClick();
        DialogFragment again = dialog(settings, "DialogInputTimeOrder");
        // No field is typed in the new dialog, so a successful OK shows that the unsubmitted 25
        // was not kept.
        again.getView().findViewById(R.id.btn_ok).performClick();
        assertTrue(StubEnv.await(() -> !again.isAdded()));
        assertTrue(UserSessionManager.isTimeDurationEnabled());
    }

    @Test
    public void aboutLeadsToThePolicyAndTermsPages() {
        new StubEnv().signInGuest();
        MEContainerActivity settings = page(SettingFragment.class, null);
        settings.findViewById(R.id.about).performClick();
        MEContainerActivity about = nextPage(settings);
        // The version line of the about page is read from the decor view, since the text helper
        // takes a root view.
        assertTrue(text(about.getWindow().getDecorView(), R.id.tv_version).contains("1.1.4"));

        about.findViewById(R.id.tv_policy).performClick();
        MEContainerActivity policy = nextPage(about);
        assertEquals(about.getString(R.string.meet_privacy_policy), text(policy.getWindow().getDecorView(), R.id.tv_title));
        // The page puts its WebView as the first child of the container; any other first child
        // would fail this cast.
        WebView web = (WebView) ((ViewGroup) policy.findViewById(R.id.container)).getChildAt(0);
        // The shadow records the URL handed to the WebView without loading anything.
        assertEquals("https://legal.example/app/PrivacyPolicy.html", shadowOf(web).getLastLoadedUrl());

        // The about page is still there after the policy page opened, so its terms link can be
        // clicked directly.
        about.findViewById(R.id.tv_terms_service).performClick();
        MEContainerActivity terms = nextPage(about);
        assertEquals(about.getString(R.string.meet_terms_of_service), text(terms.getWindow().getDecorView(), R.id.tv_title));
        web = (WebView) ((ViewGroup) terms.findViewById(R.id.container)).getChildAt(0);
        assertEquals("https://legal.example/app/UserAgreement.html", shadowOf(web).getLastLoadedUrl());
        terms.findViewById(R.id.iv_back).performClick();
        // The back arrow finishes the terms page.
        assertTrue(terms.isFinishing());
    }

    @Test
    public void signOutAsksFirstWhenTheUserHasCoins() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        // The owned purchase gives the guest coins, which is what makes sign-out ask first.
        MyFragmentTest.ownPurchase(env, user, "inapp", "wemeet499");
        MainActivity main = MyFragmentTest.profileTab();
        // The balance reaches 500 only after the profile tab has loaded it from the server.
        assertTrue(StubEnv.await(() -> UserSessionManager.getBalance() == 500));
        main.findViewById(R.id.setting).performClick();
        MEContainerActivity settings = nextPage(main);

        settings.findViewById(R.id.userid_login_button).performClick();
        View confirm = dialog(settings, "DialogLoginExit").getView();
        // The confirm dialog shows the account's password at the end of that text.
        assertTrue(text(confirm, R.id.user_password).endsWith(user.getPassword()));
        confirm.findViewById(R.id.btn_ok).performClick();
        // A one-slot array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one found inside the poll
        // has to be kept.
        assertTrue(StubEnv.await(() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // The local session is gone after confirming.
        assertNull(UserSessionManager.getUserBean());
        // The server's record of the user no longer has an authKey.
        assertFalse(env.stub("stub/user", "id", user.getUserId()).getAsJsonObject().has("authKey"));
    }

    @Test
    public void signOutWithoutCoinsOrVipNeedsNoConfirm() {
        // A new guest has neither coins nor VIP.
        new StubEnv().signInGuest();
        MEContainerActivity settings = page(SettingFragment.class, null);
        settings.findViewById(R.id.userid_login_button).performClick();
        Intent[] next = new Intent[1];
        assertTrue(StubEnv.await(() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // The login screen starts without the confirm dialog ever being added.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("DialogLoginExit"));
    }
}
