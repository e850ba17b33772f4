/*
 * Helpers shared by the UI tests: they read everything a view tree shows as one '|'-separated
 * string, wait until a text, a started activity or a visible tab appears, and make a user buy
 * coins through the stub server's payment endpoint. texts walks the views depth first through
 * collect. awaitText and started poll through StubEnv.await, which moves the clock between checks.
 */
package com.dg.newmeet.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dg.newmeet.StubEnv;
import com.google.gson.JsonObject;
import com.videochat.livechat.wemeet.R;

import org.robolectric.RuntimeEnvironment;

/** Test helper: what a screen shows, and a buyer of coins on the stub server. */
public final class Screen {

    /** The shown texts under root, each followed by "|". */
    public static String texts(View root) {
        // Example: a row whose shown TextViews read "Tom" and "500", plus one that is empty, gives
        // "Tom|500|". The trailing separator lets callers pin a whole field with startsWith or
        // contains("x 1|").
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    public static String texts(Activity activity) {
        // Starting at the decor view takes in everything in the activity's window, not only its
        // content view.
        return texts(activity.getWindow().getDecorView());
    }

    /** Waits (moving the clock) until the screen shows text. */
    public static void awaitText(Activity activity, String text) {
        // The failure message carries what was shown, so a missing text can be read straight from
        // the report.
        assertTrue(text + " not in " + texts(activity), StubEnv.await(() -> texts(activity).contains(text)));
    }

    /** The next activity of type the app starts (from any context) within ms, or null. */
    public static Intent started(Class<?> type, long ms) {
        // A one-slot array carries the match out of the lambda, which can only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        StubEnv.await(() -> {
            // Each poll removes the next intent from the application's queue of started
            // activities. Intents of other types are taken off and dropped, so a later call will
            // not see them.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The match compares the class name of the intent's explicit component.
            if (next != null && type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        }, ms);
        // Null when nothing matching was started within ms.
        return found[0];
    }

    /** The tab fragment of the main screen that is not hidden. */
    public static Fragment shownTab(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments in main_content that are hidden are skipped. The result is null when all
            // are hidden or none has been added yet.
            if (f.getId() == R.id.main_content && !f.isHidden()) return f;
        }
        return null;
    }

    /** The user of authKey buys a coin pack in the store (as the app's verification reports it). */
    public static void buyCoins(StubEnv env, String authKey, String token) {
        // Reports a purchase with purchaseState 0 and the given token, posted under authKey. In
        // these tests one purchase gives a total of 500, and two give 1000.
        JsonObject answer = env.post(authKey, "api/pay/google", "originalJson",
                "{\"productId\":\"wemeet499\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}");
        // Any message.code other than 200 fails, with the whole answer as the message.
        assertTrue(answer.toString(), answer.getAsJsonObject("message").get("code").getAsInt() == 200);
    }

    private static void collect(View view, StringBuilder out) {
        // Only TextViews with non-empty text count, and isShown also needs every ancestor visible.
        // Buttons are TextViews too, so their labels are included.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the string follows the layout depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
