/*
 * Exercises the prompt a host gets when a viewer sends her an order, and the parking of orders
 * that arrive while she is rushing. The order flow keeps static state in OrderNotifier and
 * VideoChatController, so setup resets all of it before creating a fresh stub environment. Setup
 * then makes a rich viewer and brings up the host's main screen. A prompt with no "mode" extra is
 * the rush prompt, which closes itself after 30 s. Mode 1 is the call-back prompt, which stays
 * open until closed. A parked order is shown once, as a call-back prompt, when openPendingOrder
 * runs after rushing ends.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.im.VideoChatController;
import com.dg.newmeet.network.response.UserInfo;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.Screen;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RushOrCallBackActivityTest {

    private StubEnv env;
    private String viewer;

    @Before
    public void hostOnHerMainScreen() {
        // The order flow's state is static: back to none.
        OrderNotifier.setOrderInProgress(false);
        VideoChatController.setRushing(false);
        // No public reset is used for the parked order, so it is cleared by reflection; a leftover
        // one would be opened by openPendingOrder in the last test.
        ReflectionHelpers.setStaticField(OrderNotifier.class, "pendingOrder", null);
        env = new StubEnv();
        // Returns the viewer's id, which every order in this class is sent from.
        viewer = RichUserFragmentTest.richViewer(env, "Tom", "t1");
        env.signIn("10001");
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void anOrderOpensTheRushPromptWhoseButtonCallsTheViewer() {
        // The stub pushes an order from the viewer to the host; the prompt it opens is awaited for
        // up to 5000 ms.
        env.stub("stub/peer/order", "from", viewer, "to", "10001");
        Intent intent = Screen.started(RushOrCallBackActivity.class, 5000);
        assertEquals("app", intent.getStringExtra("from"));
        ActivityController<RushOrCallBackActivity> prompt = Robolectric.buildActivity(RushOrCallBackActivity.class, intent).setup();
        RushOrCallBackActivity page = prompt.get();
        String texts = Screen.texts(page);
        assertTrue(texts, texts.contains("Tom|") && texts.contains("500|") && texts.contains("60|")
                && texts.contains(page.getString(R.string.meet_baby_accept_order_prompt) + "|")
                && texts.contains(page.getString(R.string.streamer_rush) + "|"));
        // The in-progress flag is set while the prompt is up.
        assertTrue(OrderNotifier.getOrderInProgress());
        page.onBackPressed();
        assertFalse(page.isFinishing());
        Intent bare = new Intent(intent);
        bare.removeExtra("user");
        prompt.newIntent(bare); // a later intent without a user keeps the one shown

        page.findViewById(R.id.btn_rush_call_back).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(page.isFinishing());
        // The flag is checked only after destroy, so it is the page's teardown, not finishing,
        // that sets it back to false.
        prompt.destroy();
        assertFalse(OrderNotifier.getOrderInProgress());
    }

    @Test
    public void rushPromptClosesAfter30SecondsButTheCallBackPromptStays() {
        // Builds the user by hand, so no server order is involved; without a "mode" extra the
        // intent opens a rush prompt.
        UserInfo tom = new UserInfo();
        tom.userId = viewer;
        tom.nickName = "Tom";
        Intent rush = new Intent(RuntimeEnvironment.getApplication(), RushOrCallBackActivity.class).putExtra("user", tom);
        RushOrCallBackActivity rushPage = Robolectric.buildActivity(RushOrCallBackActivity.class, rush).setup().get();
        // The same intent with mode 1 opens the call-back prompt.
        RushOrCallBackActivity callBack = Robolectric.buildActivity(RushOrCallBackActivity.class,
                new Intent(rush).putExtra("mode", 1)).setup().get();
        assertTrue(Screen.texts(callBack).contains(callBack.getString(R.string.meet_baby_call_back_prompt) + "|"));
        ActivityController<RushOrCallBackActivity> turned = Robolectric.buildActivity(RushOrCallBackActivity.class, rush).setup();
        turned.newIntent(new Intent(rush).putExtra("mode", 1)); // a rush prompt turned into a call-back one

        // At 29 s nothing has closed; 2 s more takes the clock past 30 s, which closes only the
        // rush prompt. The call-back prompt and the one turned into call-back mode by a later
        // intent both stay open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(rushPage.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(rushPage.isFinishing());
        assertFalse(callBack.isFinishing());
        assertFalse(turned.get().isFinishing());
        callBack.findViewById(R.id.btn_close).performClick();
        assertTrue(callBack.isFinishing());
    }

    @Test
    public void anOrderWhileRushingIsParkedThenShownAsCallBack() {
        // While rushing, an incoming order is parked rather than shown, so no prompt starts within
        // 1500 ms.
        VideoChatController.setRushing(true);
        env.stub("stub/peer/order", "from", viewer, "to", "10001");
        assertNull(Screen.started(RushOrCallBackActivity.class, 1500));

        VideoChatController.setRushing(false);
        OrderNotifier.openPendingOrder(); // as the call screen does when it closes
        Intent intent = Screen.started(RushOrCallBackActivity.class, 1000);
        // The parked order comes back in mode 1, the call-back prompt, still carrying the viewer's
        // user.
        assertEquals(1, intent.getIntExtra("mode", 0));
        assertEquals("Tom", ((UserInfo) intent.getSerializableExtra("user")).nickName);
        // A second call finds nothing parked, so no prompt starts within 200 ms.
        OrderNotifier.openPendingOrder();
        assertNull(Screen.started(RushOrCallBackActivity.class, 200)); // shown once
    }
}
