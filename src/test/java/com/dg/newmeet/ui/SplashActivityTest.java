/*
 * Checks where the splash screen leads. On a first run it opens the container activity showing the
 * age guide; once the guide is marked shown, it opens the main screen. afterSplash builds a fresh
 * splash each time and moves the clock through its delay.
 */
package com.dg.newmeet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.guide.AgeGuideFragment;
import com.dg.newmeet.ui.guide.MEContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashOpensTheAgeGuideOnFirstRunThenTheMainScreen() {
        // Sets up the stub environment before any activity is built.
        new StubEnv();
        ShadowChoreographer.setPaused(true); // the zoom's frames move the clock only as the test moves it
        Intent first = afterSplash();
        assertEquals(MEContainerActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(AgeGuideFragment.class.getName(), first.getStringExtra("fragment_name"));

        // Marking the guide shown changes the target of the second splash, so the same helper now
        // returns the main screen.
        UserSessionManager.markGuideShown();
        assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    /** The screen the splash starts: nothing before its 4 s, then the next screen and the splash closes. */
    private static Intent afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the clock 3800 ms with a condition that never holds, just short of the 4 s delay.
        StubEnv.await(() -> false, 3800);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // It must finish within a further 500 ms, which puts the delay between 3.8 s and 4.3 s.
        assertTrue(StubEnv.await(splash::isFinishing, 500));
        return shadowOf(splash).getNextStartedActivity();
    }
}
