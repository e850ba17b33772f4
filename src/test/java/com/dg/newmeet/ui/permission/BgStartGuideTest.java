/*
 * Tests the guide that asks the user to allow starting in the background. Whether it shows depends
 * on the device manufacturer set on ShadowBuild, on whether the matching permission is already
 * granted, and on how many times it has shown before. Confirming starts EnableBgStartGuideActivity
 * together with a vendor settings screen. That activity names the app or a vendor-specific item
 * and closes on any touch or by itself after a few seconds. setUp picks a manufacturer with no
 * guide, and each test switches it.
 */
package com.dg.newmeet.ui.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.match.MatchedCardFragmentTest;
import com.videochat.livechat.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BgStartGuideTest {
    /**
     * A fresh stub environment for each test, created in setUp.
     */
    private StubEnv env;

    @Before
    public void setUp() {
        env = new StubEnv();
        // Each test starts from a manufacturer with no guide and changes it where needed.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
    }

    private static Dialog shownGuide() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has the confirm button counts as the guide, so any other
        // dialog, or a guide already dismissed, reads as null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.confirm_btn) != null ? dialog : null;
    }

    @Test
    public void oppoHostIsGuidedToTheSettingsWithTheGuideOnTop() {
        ShadowBuild.setManufacturer("OPPO");
        env.signIn("10001");
        MatchedCardFragmentTest.start(MainActivity.class);
        Dialog guide = shownGuide();
        guide.findViewById(R.id.confirm_btn).performClick();
        assertFalse(guide.isShowing());
        // The vendor's settings screen, with the guide started over it.
        Application app = RuntimeEnvironment.getApplication();
        // The first intent started is the guide activity, kept for building that activity further
        // down.
        Intent over = shadowOf(app).getNextStartedActivity();
        assertEquals(EnableBgStartGuideActivity.class.getName(), over.getComponent().getClassName());
        // The next one opens the vendor's own settings package.
        assertEquals("com.coloros.safecenter", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        EnableBgStartGuideActivity activity = Robolectric.buildActivity(EnableBgStartGuideActivity.class, over).setup().get();
        // Built from the confirm intent, the guide names the app itself.
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.tv_pems_desc)).getText().toString());
        // A touch anywhere closes it; untouched it closes after five seconds.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(activity.isFinishing());
        // A second guide from the same intent, left untouched to test the timeout.
        EnableBgStartGuideActivity untouched = Robolectric.buildActivity(EnableBgStartGuideActivity.class, over).setup().get();
        // Polls for up to 6000, longer than the five-second close, and the assert below fails if
        // it never finishes.
        StubEnv.await(untouched::isFinishing, 6000);
        assertTrue(untouched.isFinishing());
    }

    @Test
    public void vivoAndXiaomiOnlyWithoutThePermissionAtMostThreeTimes() {
        env.signIn("10002");
        MainActivity main = MatchedCardFragmentTest.start(MainActivity.class);
        // Under the manufacturer from setUp, starting the main screen shows no guide.
        assertNull(shownGuide());

        ShadowBuild.setManufacturer("vivo");
        // With overlay drawing already allowed the guide is skipped, and it shows once that is
        // revoked.
        ShadowSettings.setCanDrawOverlays(true);
        BgStartGuide.showGuideIfNeeded(main);
        assertNull(shownGuide());
        ShadowSettings.setCanDrawOverlays(false);
        BgStartGuide.showGuideIfNeeded(main);
        shownGuide().dismiss();
        // Built without an intent, the guide's text follows the manufacturer set at that moment.
        EnableBgStartGuideActivity vivo = Robolectric.buildActivity(EnableBgStartGuideActivity.class).setup().get();
        assertEquals(vivo.getString(R.string.fun_ad_scene_permission_guide_item_vivo), ((TextView) vivo.findViewById(R.id.tv_pems_desc)).getText().toString());

        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setBrand("Redmi");
        AppOpsManager ops = (AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE);
        // With the app op allowed for this uid and package no guide shows, and setting it to
        // ignored brings the guide back.
        shadowOf(ops).setMode(10021, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        BgStartGuide.showGuideIfNeeded(main);
        assertNull(shownGuide());
        shadowOf(ops).setMode(10021, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_IGNORED);
        BgStartGuide.showGuideIfNeeded(main);
        shownGuide().dismiss();
        EnableBgStartGuideActivity xiaomi = Robolectric.buildActivity(EnableBgStartGuideActivity.class).setup().get();
        assertEquals(xiaomi.getString(R.string.fun_ad_scene_permission_guide_item_xiaomi), ((TextView) xiaomi.findViewById(R.id.tv_pems_desc)).getText().toString());

        // Shown twice so far; a third time, then never again.
        BgStartGuide.showGuideIfNeeded(main);
        shownGuide().dismiss();
        // The limit counts every show under both manufacturers together: 368, 380 and 386 make
        // three, so this fourth call shows nothing.
        BgStartGuide.showGuideIfNeeded(main);
        assertNull(shownGuide());
    }
}
