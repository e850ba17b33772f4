/*
 * Starts a match from the home guide instead of the match button, checks the PeerInfoFragment card
 * that appears in the match overlay, then checks that the card stack takes over with the same host
 * on top. It reuses MatchedCardFragmentTest's mainScreen, overlay and topName, so the main screen
 * runs with paused Choreographer frames.
 */
package com.dg.newmeet.ui.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.widget.homeguide.AvatarView;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeerInfoFragmentTest {

    @Test
    public void showsTheMatchedPeerThenTheCards() {
        MainActivity main = MatchedCardFragmentTest.mainScreen(new StubEnv());
        // A tap on one of the home guide's avatars starts the match.
        ViewGroup guide = main.findViewById(R.id.guide_match_view).findViewById(R.id.container);
        // The guide fills its container over time; the last child must be an AvatarView before it
        // is tapped.
        assertTrue(StubEnv.await(() -> guide.getChildCount() > 0 && guide.getChildAt(guide.getChildCount() - 1) instanceof AvatarView));
        guide.getChildAt(guide.getChildCount() - 1).performClick();
        assertTrue(StubEnv.await(() -> MatchedCardFragmentTest.overlay(main) instanceof PeerInfoFragment));
        View card = MatchedCardFragmentTest.overlay(main).getView();
        assertEquals("Maria", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("23", ((TextView) card.findViewById(R.id.tv_age)).getText().toString());
        assertEquals("PH", ((TextView) card.findViewById(R.id.tv_country)).getText().toString());
        // Three seconds later the card stack takes over, starting with her.
        StubEnv.await(() -> false, 2500);
        assertTrue(MatchedCardFragmentTest.overlay(main) instanceof PeerInfoFragment);
        assertTrue(StubEnv.await(() -> "Maria".equals(MatchedCardFragmentTest.topName(main))));
    }
}
