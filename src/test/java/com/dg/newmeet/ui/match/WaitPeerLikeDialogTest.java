/*
 * Swipes right twice on the match cards from the main screen. The first peer has a like recorded
 * toward the signed-in user, so when the wait dialog closes, the peer-like screen is started for a
 * result with that user. The second swipe has no such like behind it, so it ends in a toast and no
 * screen is started.
 */
package com.dg.newmeet.ui.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.MainActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WaitPeerLikeDialogTest {

    @Test
    public void likedBackOpensThePeerLikeScreenElseAToast() {
        StubEnv env = new StubEnv();
        MainActivity main = MatchedCardFragmentTest.mainScreen(env);
        // The like from 10001 to the current user is recorded before the cards open, so the first
        // card swiped right already has it waiting on the server.
        env.stub("stub/peer/like", "from", "10001", "to", UserSessionManager.getUserId());
        MatchedCardFragmentTest.openCards(main);

        MatchedCardFragmentTest.swipe(main, true);
        assertTrue(StubEnv.await(() -> ShadowDialog.getLatestDialog() instanceof WaitPeerLikeDialog));
        Dialog wait = ShadowDialog.getLatestDialog();
        // A back press must not close the wait dialog: it stays up until its wait ends, which the
        // 6000 ms await below allows for.
        wait.onBackPressed();
        assertTrue(wait.isShowing());
        assertTrue(StubEnv.await(() -> !wait.isShowing(), 6000));
        ShadowActivity.IntentForResult peerLike = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PeerLikeActivity.class.getName(), peerLike.intent.getComponent().getClassName());
        // The started intent carries the matched peer under k_matched_user, and its userId must be
        // the 10001 that sent the like.
        assertEquals(10001, ((MatchedUser) peerLike.intent.getParcelableExtra("k_matched_user")).userId);

        // Ayu doesn't like the viewer.
        MatchedCardFragmentTest.swipe(main, true);
        // Comparing with the first dialog keeps the await from matching the dialog that has
        // already closed.
        assertTrue(StubEnv.await(() -> ShadowDialog.getLatestDialog() != wait && ShadowDialog.getLatestDialog().isShowing()));
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(StubEnv.await(() -> !second.isShowing(), 6000));
        assertEquals(main.getString(R.string.peer_unlike_you), ShadowToast.getTextOfLatestToast());
        // A null next started activity means this dialog ended in the toast without starting the
        // peer-like screen.
        assertFalse(shadowOf(main).getNextStartedActivityForResult() != null);
    }
}
