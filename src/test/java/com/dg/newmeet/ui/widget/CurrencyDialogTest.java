/*
 * Checks that the currency picked in CurrencyDialog, opened from TestActivity's test button, is
 * stored in ConfigPrefs, and what an empty or cleared choice does.
 */
package com.dg.newmeet.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.TestActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CurrencyDialogTest {

    /**
     * Opens the dialog, toggles each listed box in order, presses ok and asserts the dialog
     * closed; naming a box twice leaves it unchecked.
     */
    private static Dialog pick(TestActivity activity, int... boxes) {
        activity.findViewById(R.id.btn_test_currency).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CurrencyDialog && dialog.isShowing());
        for (int box : boxes) {
            ((CheckBox) dialog.findViewById(box)).toggle();
        }
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void pickedCurrencyIsStored() {
        // A guest must be signed in before the activity is built.
        new StubEnv().signInGuest();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        pick(activity, R.id.thb);
        assertEquals("THB", ConfigPrefs.getGpCurrency());
        // Nothing picked (a box checked then unchecked): the stored currency stays.
        pick(activity, R.id.sgd, R.id.sgd);
        assertEquals("THB", ConfigPrefs.getGpCurrency());
        // "empty" clears it, and the currency icon with it.
        ConfigPrefs.putString("k_currency_icon", "http://icon");
        pick(activity, R.id.empty);
        assertEquals("", ConfigPrefs.getGpCurrency());
        assertEquals("", ConfigPrefs.getString("k_currency_icon", null));
    }
}
