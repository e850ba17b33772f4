/*
 * Holds helpers shared by the profile-area tests, plus one test of the profile tab. ownPurchase
 * puts a purchase into the billing test list and waits until the app's purchase check credits it
 * on the server. profileTab, page and nextPage build activities the way the app opens them, dialog
 * waits for a tagged dialog fragment's view, and text reads a TextView. The test buys the
 * wemeet499 pack and then checks the 500 coins, name, id, hidden VIP mark, sign-in and FAQ
 * entries, and the account dialog that copies the password.
 */
package com.dg.newmeet.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.login.LoginActivity;
import com.google.gson.JsonObject;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    /** The store account owns a purchase of sku, which the app's own check of unconsumed purchases verifies. */
    static void ownPurchase(StubEnv env, UserBean user, String type, String sku) {
        // The list is cleared first so that only this purchase is owned; purchases added by
        // earlier tests cannot be credited as well.
        BillingClient.clearTestPurchases();
        BillingClient.addTestPurchase(type, sku);
        BillingManager.getInstance().queryPurchaseAndConsume();
        // Either coins above zero or the vip flag counts, so the same helper waits correctly for a
        // coin pack or a subscription type.
        assertTrue(StubEnv.await(() -> {
            JsonObject u = env.stub("stub/user", "id", user.getUserId()).getAsJsonObject();
            return u.get("coins").getAsLong() > 0 || u.get("vip").getAsBoolean();
        }));
    }

    /** The main screen on its profile tab. */
    static MainActivity profileTab() {
        // The match tab's guide animates without end: frames come only as the test's clock moves.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume, so the tab views exist
        // before the profile tab is clicked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_me).performClick();
        return activity;
    }

    /** A page of the app's container activity, opened as the app opens it. */
    static MEContainerActivity page(Class<?> fragment, Bundle args) {
        // The container's own createIntent is used, so the fragment class and args arrive in the
        // extras the container reads.
        Intent intent = MEContainerActivity.createIntent(RuntimeEnvironment.getApplication(), fragment, args, 1);
        return Robolectric.buildActivity(MEContainerActivity.class, intent).setup().get();
    }

    /** The container page the last click in from started. */
    static MEContainerActivity nextPage(Activity from) {
        // getNextStartedActivity consumes the intent, so each call returns the next activity
        // started, or null when none is left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(MEContainerActivity.class, intent).setup().get();
    }

    /** The dialog fragment under tag, once its view is up. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // The fragment is added asynchronously, so the wait needs both the fragment and its
        // created view before callers can read the view.
        assertTrue(StubEnv.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null));
        // The cast fails if the tag names a fragment that is not a DialogFragment.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Assumes the view with this id is a TextView; any other view type fails the cast.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileTabShowsUserCoinsAndIdDialog() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        ownPurchase(env, user, "inapp", "wemeet499");
        MainActivity activity = profileTab();

        // The coin count loads after the tab opens, hence the await. 500 is what the wemeet499
        // purchase credits.
        assertTrue(StubEnv.await(() -> "500".equals(text(activity.getWindow().getDecorView(), R.id.coin_number))));
        View root = activity.getWindow().getDecorView();
        assertEquals(user.getNickName(), text(root, R.id.user_name));
        assertEquals("ID " + user.getUserId(), text(root, R.id.user_id));
        assertEquals(View.GONE, root.findViewById(R.id.vip_tip_icon).getVisibility());
        // A guest has no Facebook or Google link: sign-in is offered.
        assertEquals(View.VISIBLE, root.findViewById(R.id.sign_in_entrance).getVisibility());
        root.findViewById(R.id.sign_in_entrance).performClick();
        // Reading the sign-in intent consumes it, so the FAQ click's intent is the next one in the
        // queue.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.faq).performClick();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        // The FAQ opens as a container page: WebPageFragment named in fragment_name, and the url
        // inside the fragment_args bundle.
        assertEquals(WebPageFragment.class.getName(), faq.getStringExtra("fragment_name"));
        assertEquals("https://app.example/page/FAQ.html", faq.getBundleExtra("fragment_args").getString("url"));

        root.findViewById(R.id.user_id).performClick();
        View info = dialog(activity, "DialogLogin").getView();
        assertEquals(user.getUserId(), text(info, R.id.user_id_value));
        assertEquals(user.getPassword(), text(info, R.id.user_pass_value));
        info.findViewById(R.id.user_pass_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the password as the first item of the primary clip.
        assertEquals(user.getPassword(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.meet_copy_user_info_tip_message), ShadowToast.getTextOfLatestToast());
    }
}
