/*
 * Checks when LikeMeManager fetches the users who liked the viewer. No fetch happens before the
 * k_c_m_a flag is set, one happens after, and a repeat happens only after the VIP state changes.
 * The list is cleared when another user signs in. Each liker gets a distinct position in 0 to 19,
 * and the count leaves out the likes already recorded under k_l_m_c.
 */
package com.dg.newmeet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.StrangerInfo;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LikeMeManagerTest {

    @Test
    public void likesFetchedAgainOnlyWhenVipChanges() {
        StubEnv env = new StubEnv();
        // A new instance replaces the process-wide singleton, so no list or remembered VIP state
        // from another test is kept.
        ReflectionHelpers.setStaticField(LikeMeManager.class, "INSTANCE", ReflectionHelpers.callConstructor(LikeMeManager.class));
        LikeMeManager likes = LikeMeManager.getInstance();
        String me = env.signInGuest().getUserId();
        env.stub("stub/peer/like", "from", "10001", "to", me);
        env.stub("stub/peer/like", "from", "10002", "to", me);

        // Not before the user has matched once.
        likes.updateLikeMe();
        // A fixed 300 ms wait, since the check is that nothing arrives.
        StubEnv.await(() -> false, 300);
        assertNull(likes.getLikeMeList());

        ConfigPrefs.putBoolean("k_c_m_a", true);
        likes.updateLikeMe();
        assertTrue(StubEnv.await(() -> likes.getLikeMeList() != null));
        assertEquals(2, likes.getLikeMeCount());
        Set<Integer> positions = new HashSet<>();
        for (StrangerInfo info : likes.getLikeMeList()) {
            assertTrue(info.position >= 0 && info.position < 20);
            positions.add(info.position);
        }
        // Two likers with two distinct positions: no two entries share a slot.
        assertEquals(2, positions.size());

        // Same VIP state: not asked again.
        env.stub("stub/peer/like", "from", "10003", "to", me);
        likes.updateLikeMe();
        StubEnv.await(() -> false, 300);
        assertEquals(2, likes.getLikeMeList().size());

        // Turned VIP: asked again; the count leaves out the likes already seen.
        ConfigPrefs.putInt("k_l_m_c", 2);
        UserSessionManager.setVipExpireTime(System.currentTimeMillis() + 3600_000L);
        likes.updateLikeMe();
        assertTrue(StubEnv.await(() -> likes.getLikeMeList().size() == 3));
        // Worked through: 3 likers minus the 2 recorded under k_l_m_c leaves a count of 1.
        assertEquals(1, likes.getLikeMeCount());

        env.signIn("10004");
        likes.updateLikeMe();
        // Checked with no wait, so the switch of user drops the old list and count at once.
        assertNull(likes.getLikeMeList());
        assertEquals(0, likes.getLikeMeCount());
    }
}
