/*
 * Checks a host's list of received gifts. It is empty at first; after a rich viewer sends two
 * gifts and the list is pulled to refresh, it shows two rows with the newest on top. The gifts are
 * stubbed after the activity is up, so only the reload can show them.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.ui.Screen;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BabyGiftListActivityTest {

    @Test
    public void receivedGiftsListNewestFirstAndReloadOnPull() {
        StubEnv env = new StubEnv();
        String viewer = RichUserFragmentTest.richViewer(env, "Tom", "t1");
        env.signIn("10001");
        BabyGiftListActivity gifts = Robolectric.buildActivity(BabyGiftListActivity.class).setup().get();
        // The empty view shows before any gift exists.
        assertTrue(StubEnv.await(() -> gifts.findViewById(R.id.tv_empty_view).isShown()));

        env.stub("stub/peer/gift", "from", viewer, "to", "10001", "code", "3");
        env.stub("stub/peer/gift", "from", viewer, "to", "10001", "code", "1");
        BabyListFragmentTest.pull(gifts.findViewById(R.id.refresh_layout));
        ViewGroup list = gifts.findViewById(R.id.listview);
        assertTrue(StubEnv.await(() -> list.getChildCount() == 2));
        // The second gift, code 1, is the newest: it is numbered No.2 and worth 10. The first
        // gift, code 3, is No.1 and worth 50.
        assertTrue(Screen.texts(list.getChildAt(0)).startsWith("No.2|10|"));
        assertTrue(Screen.texts(list.getChildAt(1)).startsWith("No.1|50|"));
        assertFalse(gifts.findViewById(R.id.tv_empty_view).isShown());
    }
}
