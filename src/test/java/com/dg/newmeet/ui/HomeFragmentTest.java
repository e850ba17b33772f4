/*
 * Drives the match button on the home tab. A match shows the peer's info card, then the matched
 * cards. Liking a card opens a waiting dialog, which closes when the peer-like screen starts,
 * since the peer had already liked the viewer. When every host has already been fetched, a black
 * card shows instead and the button comes back. The guide view's repeating rounds, queued as
 * message 100 on its handler, must stop on pause and when the view is removed.
 */
package com.dg.newmeet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.match.MatchedCardFragment;
import com.dg.newmeet.ui.match.PeerInfoFragment;
import com.dg.newmeet.ui.match.PeerLikeActivity;
import com.dg.newmeet.ui.match.WaitPeerLikeDialog;
import com.dg.newmeet.ui.widget.homeguide.HomeGuideView;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private static MainActivity mainScreen() {
        // Must be set before the activity is built, so frame callbacks never run during these
        // tests.
        ShadowChoreographer.setPaused(true); // the guide animates without end
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Match screens are swapped inside match_overlay, so the current screen is whatever fragment
     * that container holds.
     */
    private static Fragment overlay(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.match_overlay);
    }

    @Test
    public void matchGoesFromPeerCardThroughTheWaitDialogToPeerLike() {
        StubEnv env = new StubEnv();
        UserBean me = env.signInGuest();
        env.stub("stub/peer/like", "from", "10001", "to", me.getUserId()); // she liked me already
        MainActivity main = mainScreen();

        main.findViewById(R.id.btn_match).performClick();
        assertTrue(StubEnv.await(() -> overlay(main) instanceof PeerInfoFragment));
        assertTrue(Screen.texts(overlay(main).getView()).contains("Maria"));

        // The peer card gives way to the matched cards on its own, so the wait is raised to 4000
        // ms.
        assertTrue(StubEnv.await(() -> overlay(main) instanceof MatchedCardFragment, 4000));
        ViewGroup cards = overlay(main).getView().findViewById(R.id.recycler_view);
        assertTrue(StubEnv.await(() -> cards.getChildCount() > 0));
        cards.getChildAt(0).findViewById(R.id.rprogress_bar).performClick(); // a tap on the ring likes the card

        assertTrue(StubEnv.await(() -> ShadowDialog.getLatestDialog() instanceof WaitPeerLikeDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent, because getNextStartedActivity
        // removes it. The 6000 ms limit allows for the dialog staying up before the next screen
        // starts.
        assertTrue(StubEnv.await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null, 6000));
        assertEquals(PeerLikeActivity.class.getName(), next[0].getComponent().getClassName());
        // The waiting dialog has been dismissed by the time the peer-like screen starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void allMatchedShowsTheBlackCardThenIdleAgain() {
        StubEnv env = new StubEnv();
        UserBean me = env.signInGuest();
        for (int i = 0; i < 4; i++) env.post(me.getAuthKey(), "api/match/fetch"); // every host shown already
        MainActivity main = mainScreen();
        View button = main.findViewById(R.id.btn_match);
        View blackCard = main.findViewById(R.id.layer_black_card);

        button.performClick();
        // The button hides as soon as it is tapped, before any answer arrives.
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(StubEnv.await(() -> blackCard.getVisibility() == View.VISIBLE));
        // The button returns within 3500 ms, and by then the black card is hidden again.
        assertTrue(StubEnv.await(() -> button.getVisibility() == View.VISIBLE, 3500));
        assertEquals(View.GONE, blackCard.getVisibility());
    }

    @Test
    public void guideRoundsEndWhenPausedOrRemoved() {
        new StubEnv().signInGuest();
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        HomeGuideView guide = screen.get().findViewById(R.id.guide_match_view);
        // The guide's private handler is read by reflection so its pending round messages can be
        // inspected.
        Handler rounds = ReflectionHelpers.getField(guide, "handler");
        assertTrue(StubEnv.await(() -> rounds.hasMessages(100)));
        // Paused again before the first round of a resume is due (300 ms): none comes.
        screen.pause().resume().pause();
        // Running the looper a full second, past that 300 ms delay, shows that no round is still
        // queued or reposts itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(rounds.hasMessages(100));
        screen.resume();
        assertTrue(StubEnv.await(() -> rounds.hasMessages(100)));
        // Taken off the screen, the waves and the rounds end.
        View wave = guide.findViewById(R.id.wave_view);
        ((ViewGroup) wave.getParent()).removeView(wave);
        // Detaching the wave view must stop the animator of its first ring.
        Object ring = ((List<?>) ReflectionHelpers.getField(wave, "rings")).get(0);
        assertFalse(ReflectionHelpers.<ValueAnimator>getField(ring, "animator").isStarted());
        ((ViewGroup) guide.getParent()).removeView(guide);
        // Removing the guide from its parent also clears its queued round messages.
        assertFalse(rounds.hasMessages(100));
    }
}
