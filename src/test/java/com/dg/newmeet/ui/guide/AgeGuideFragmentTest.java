/*
 * Covers the first step of the start-up guide, where the user must pick an age. A fresh stub
 * environment makes the splash screen treat the start as a first run and start the container
 * activity with the age guide named in "fragment_name". On that guide, continuing without a choice
 * shows a toast and starts nothing, and back is ignored. After a grid cell is picked, continuing
 * starts the body-type guide with the chosen position as its "value" argument and finishes the age
 * guide.
 */
package com.dg.newmeet.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.ui.SplashActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgeGuideFragmentTest {

    /**
     * Taps a grid cell the way AdapterView does, passing a view from the adapter and using the
     * position as the row id as well.
     */
    static void pick(MEContainerActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.gv_selection);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void ageIsRequiredThenTheBodyTypeGuideOpens() {
        // Creates a new stub environment and uses nothing from it, so the splash sees no earlier
        // guide run.
        new StubEnv();
        // The first start runs the splash into the age guide.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        StubEnv.await(() -> splash.get().isFinishing());
        Intent guide = shadowOf(splash.get()).getNextStartedActivity();
        // The container activity hosts whichever fragment class the "fragment_name" extra names.
        assertEquals(AgeGuideFragment.class.getName(), guide.getStringExtra("fragment_name"));
        MEContainerActivity activity = Robolectric.buildActivity(MEContainerActivity.class, guide).setup().get();

        // Continuing with nothing picked is refused: a toast and no new activity.
        activity.findViewById(R.id.tv_continue).performClick();
        assertEquals(activity.getString(R.string.meet_guide_fragment_no_selected_desc), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // Back does nothing on the guide.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Position 1 turns into the string "1" in the next guide's "fragment_args" bundle.
        pick(activity, 1);
        activity.findViewById(R.id.tv_continue).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BodyTypeGuideFragment.class.getName(), next.getStringExtra("fragment_name"));
        Bundle args = next.getBundleExtra("fragment_args");
        assertEquals("1", args.getString("value"));
        // The age guide finishes after handing over, though not always at once, so it is awaited.
        StubEnv.await(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
