/*
 * Drives the body-type guide step, hosted in MEContainerActivity, through its continue button,
 * checking the success path and each refusal. setUp builds the container with
 * BodyTypeGuideFragment and present flags 1. Before that it clears NetworkUtils' static
 * connectivityManager, so the ConnectivityManager of this test's application is the one consulted;
 * tearDown clears it again. Choices are made with AgeGuideFragmentTest.pick, given the activity
 * and a choice index, so both guide steps share one picking helper.
 */
package com.dg.newmeet.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.utils.NetworkUtils;
import com.videochat.livechat.wemeet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BodyTypeGuideFragmentTest {
    private MEContainerActivity activity;

    @Before
    public void setUp() {
        new StubEnv();
        ReflectionHelpers.setStaticField(NetworkUtils.class, "connectivityManager", null);
        Intent intent = MEContainerActivity.createIntent(RuntimeEnvironment.getApplication(), BodyTypeGuideFragment.class, null, 1);
        activity = Robolectric.buildActivity(MEContainerActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // NetworkUtils keeps the manager it first got; the next test gets its own.
        ReflectionHelpers.setStaticField(NetworkUtils.class, "connectivityManager", null);
    }

    @Test
    public void choicesEndInAGuestAccountAndTheMainScreen() {
        AgeGuideFragmentTest.pick(activity, 0);
        AgeGuideFragmentTest.pick(activity, 2);
        activity.findViewById(R.id.tv_continue).performClick();
        // Continue leads to a guest sign-in that ends by finishing the activity. Waiting on
        // isFinishing keeps the intent, session and toast checks from reading state before the
        // sign-in is done.
        StubEnv.await(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(UserSessionManager.hasAuthKey());
        assertTrue(UserSessionManager.isGuideShown());
        assertEquals(activity.getString(R.string.login_suc_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noChoiceOrNoNetworkIsRefused() {
        activity.findViewById(R.id.tv_continue).performClick();
        assertEquals(activity.getString(R.string.meet_guide_fragment_no_selected_desc), ShadowToast.getTextOfLatestToast());
        // A second tap on a choice takes it back.
        AgeGuideFragmentTest.pick(activity, 3);
        AgeGuideFragmentTest.pick(activity, 3);
        activity.findViewById(R.id.tv_continue).performClick();
        // Two toasts in all: picking and unpicking choice 3 leaves nothing selected, so the second
        // continue is refused the same way as the first.
        assertEquals(2, ShadowToast.shownToastCount());

        AgeGuideFragmentTest.pick(activity, 3);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the choice is there but the continue is refused with the
        // no-network toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.tv_continue).performClick();
        assertEquals(activity.getString(R.string.network_is_not_available), ShadowToast.getTextOfLatestToast());
        // A condition that never holds only lets 300 ms of simulated time pass, giving a stray
        // login the chance to act before the test checks that nothing finished, started or signed
        // in.
        StubEnv.await(() -> false, 300);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UserSessionManager.hasAuthKey());
    }
}
