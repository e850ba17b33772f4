/*
 * Exercises the prompt that offers a viewer's call to the host as an exchange order, against the
 * stub backend. Setup creates and funds a viewer, signs the host in with her main screen running,
 * and has the viewer place a call. It keeps the call's chatId and the intent of the prompt that
 * opens. Each test builds fresh prompts from that one intent: the first checks what the prompt
 * shows and where its button leads, the second the three ways it closes.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.im.VideoChatController;
import com.dg.newmeet.network.api.ExchangeUser;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.Screen;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.google.gson.JsonObject;
import com.videochat.livechat.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RushExchangeActivityTest {

    private StubEnv env;
    private String viewerKey, chatId;
    private Intent prompt;

    /** Host 10001 on her main screen; viewer Tom calls offline host 10004, which offers his call as an exchange order. */
    @Before
    public void exchangeOrderWon() {
        // The rushing flag is static, so it is reset here to keep a value left by an earlier test
        // out of this one.
        VideoChatController.setRushing(false);
        env = new StubEnv();
        // A post with no auth key yields a new viewer; his authKey signs every request he makes
        // afterwards.
        JsonObject viewer = env.post(null, "api/user").getAsJsonObject("result");
        viewerKey = viewer.get("authKey").getAsString();
        env.stub("stub/user", "id", viewer.get("userId").getAsString(), "nickName", "Tom");
        Screen.buyCoins(env, viewerKey, "t1");
        env.signIn("10001");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The chatId is kept so the second test can cancel this very call.
        chatId = env.post(viewerKey, "api/chat/call", "toId", "10004").getAsJsonObject("result").get("chatId").getAsString();
        // Waits up to 5000 ms for the prompt to start; the assignment inside the assertion keeps
        // its intent for the tests.
        assertTrue((prompt = Screen.started(RushExchangeActivity.class, 5000)) != null);
    }

    @Test
    public void theRushPromptShowsTheOrderAndItsButtonCallsTheViewerBack() {
        ActivityController<RushExchangeActivity> controller = Robolectric.buildActivity(RushExchangeActivity.class, prompt).setup();
        RushExchangeActivity page = controller.get();
        String texts = Screen.texts(page);
        assertTrue(texts, texts.contains("Tom|") && texts.contains("500|") && texts.contains("60|"));
        page.onBackPressed();
        assertFalse(page.isFinishing());
        Intent bare = new Intent(prompt);
        bare.removeExtra("exchange_user");
        controller.newIntent(bare); // a later intent without an order keeps the one shown

        // The bare intent was delivered first, so an exchangeid equal to the original order's
        // targetId proves the order shown at the start is still the one used.
        page.findViewById(R.id.btn_rush_call_back).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(((ExchangeUser) prompt.getParcelableExtra("exchange_user")).targetId, call.getStringExtra("exchangeid"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePromptClosesWhenTheViewerCancelsOnCloseAndAfter30Seconds() {
        RushExchangeActivity cancelled = Robolectric.buildActivity(RushExchangeActivity.class, prompt).setup().get();
        // Cancelling the call on the server closes an open prompt; await polls until the page is
        // finishing.
        env.post(viewerKey, "api/chat/cancel", "chatId", chatId);
        assertTrue(StubEnv.await(cancelled::isFinishing));

        RushExchangeActivity closed = Robolectric.buildActivity(RushExchangeActivity.class, prompt).setup().get();
        closed.findViewById(R.id.btn_close).performClick();
        assertTrue(closed.isFinishing());

        RushExchangeActivity waited = Robolectric.buildActivity(RushExchangeActivity.class, prompt).setup().get();
        // After 29 s of idling the prompt is still open; 2 s more makes 31 s, past the 30 s limit,
        // and it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(waited.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waited.isFinishing());
    }
}
