/*
 * Covers the floating entry that counts down what is left of the offer while it runs. The
 * one-minute offer config is enabled first. A host profile opened before the offer's first showing
 * must have no entry. After the first showing and close, a newly opened profile shows the entry
 * counting down, and tapping it reopens the dialog. Once the simulated minute passes, the entry
 * leaves its window, its timer ends at zero and the offer can't be shown again.
 */
package com.dg.newmeet.ui.benefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.ui.baby.BabyInfoActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BenefitFloatingViewTest {

    /**
     * Opens a host profile screen for user 10001, the screen on which the entry is looked for.
     */
    private static BabyInfoActivity openHostProfile() {
        UserSummary baby = new UserSummary();
        baby.userId = "10001";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BabyInfoActivity.class)
                .putExtra("baby", baby).putExtra("from", "test");
        return Robolectric.buildActivity(BabyInfoActivity.class, intent).setup().get();
    }

    /** The floating entry's timer, while the entry is in a window. */
    private static TextView entryTimer() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The entry is the attached window with a timer but no pay button; the offer dialog's
            // window has both, so it is skipped.
            if (root.getParent() != null && root.findViewById(R.id.timer) != null && root.findViewById(R.id.pay) == null) {
                return root.findViewById(R.id.timer);
            }
        }
        return null;
    }

    @Test
    public void entryFollowsTheFirstVisitAndCountsDown() {
        BenefitDialogFragmentTest.enableOffer("{\"enable\":true,\"time_limit\":1}");
        BabyInfoActivity first = openHostProfile();
        // The condition never holds, so this only lets 200 ms pass before checking that no entry
        // appeared.
        StubEnv.await(() -> false, 200);
        assertNull(entryTimer());

        // The offer's first showing starts the one-minute offer and announces the entry.
        assertTrue(BenefitDialogFragment.tryShow(first, null, "m_wallet"));
        StubEnv.await(() -> BenefitDialogFragmentTest.dialog(first) != null && BenefitDialogFragmentTest.dialog(first).getView() != null);
        BenefitDialogFragmentTest.dialog(first).getView().findViewById(R.id.close).performClick();

        BabyInfoActivity activity = openHostProfile();
        // A one-minute offer just started reads 00:00:5x on a newly opened profile.
        assertTrue(StubEnv.await(() -> entryTimer() != null && entryTimer().getText().toString().startsWith("00:00:5")));
        TextView timer = entryTimer();
        ((View) timer.getParent()).performClick();
        assertTrue(StubEnv.await(() -> BenefitDialogFragmentTest.dialog(activity) != null));

        // Under Robolectric this advances the simulated clock by the full minute.
        SystemClock.sleep(60_000);
        assertTrue(StubEnv.await(() -> entryTimer() == null));
        // The kept timer view holds its last value, 00:00:00, after the entry left its window.
        assertEquals("00:00:00", timer.getText().toString());
        assertFalse(BenefitRepository.isOfferEnabled());
        assertFalse(BenefitDialogFragment.tryShow(activity, null, "m_wallet"));
    }
}
