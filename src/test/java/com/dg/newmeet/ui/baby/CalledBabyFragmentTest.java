/*
 * Checks the tab that lists hosts the guest has called. After one call with host 10002, only that
 * host appears. The first load reports an exposure event naming her, and her cell opens the
 * profile with from set to called_fragment.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.MainActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.core.SdkCore;

@RunWith(RobolectricTestRunner.class)
public class CalledBabyFragmentTest {

    @Test
    public void calledTabListsOnlyTheHostsOfPastCalls() {
        StubEnv env = new StubEnv();
        UserBean me = env.signInGuest();
        String chatId = env.peerCall("10002", me.getUserId());
        // The call ends before the tab is opened.
        env.stub("stub/peer/leave", "chatId", chatId);
        MainActivity main = BabyListFragmentTest.hostsTab();
        // The called page is chosen by its title inside the hosts tab.
        main.findViewById(R.id.baby_called_title).performClick();
        CalledBabyFragment called = BabyListFragmentTest.page(main, CalledBabyFragment.class);

        assertTrue(StubEnv.await(() -> BabyListFragmentTest.cell(called, "Ayu") != null));
        // Maria, who was never called, is absent.
        assertNull(BabyListFragmentTest.cell(called, "Maria"));
        // the first load's exposure report names the loaded host
        assertTrue(StubEnv.await(() -> SdkCore.getReportedEvents().stream().anyMatch(e -> e.startsWith("m_baby_called ") && e.contains("\"baby_id\":\"10002,\""))));
        BabyListFragmentTest.cell(called, "Ayu").performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(BabyInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("called_fragment", profile.getStringExtra("from"));
    }
}
