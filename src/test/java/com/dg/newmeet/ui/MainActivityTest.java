/*
 * Checks the bottom tabs of the main screen for both kinds of account. A guest viewer sees Match,
 * Hosts, Chat and Me, and each tap swaps the fragment shown in main_content. A host, signed in as
 * 10001, gets her own home and a rich-users list in their place.
 */
package com.dg.newmeet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.im.chatlist.ChatTabsFragment;
import com.dg.newmeet.ui.baby.BabyHomeFragment;
import com.dg.newmeet.ui.baby.BabyTabFragment;
import com.dg.newmeet.ui.baby.RichUserFragment;
import com.dg.newmeet.ui.my.MyFragment;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void viewerTabsSwitchBetweenMatchHostsChatAndMe() {
        new StubEnv().signInGuest();
        // Set before the activity is built, so frame callbacks never run.
        ShadowChoreographer.setPaused(true); // the match tab's guide animates without end
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Screen.texts ends each text with "|", as the last check shows, so this substring is the
        // four tab labels in order.
        assertTrue(Screen.texts(main).contains("Match|Hosts|Chat|Me|"));
        assertTrue(Screen.shownTab(main) instanceof HomeFragment);
        assertTrue(main.findViewById(R.id.tab_home).isSelected());

        main.findViewById(R.id.tab_list).performClick();
        assertTrue(Screen.shownTab(main) instanceof BabyTabFragment);
        assertTrue(main.findViewById(R.id.tab_list).isSelected());
        main.findViewById(R.id.tab_chat).performClick();
        assertTrue(Screen.shownTab(main) instanceof ChatTabsFragment);
        main.findViewById(R.id.tab_me).performClick();
        assertTrue(Screen.shownTab(main) instanceof MyFragment);
        main.findViewById(R.id.tab_home).performClick();
        assertTrue(Screen.shownTab(main) instanceof HomeFragment);
        // After every tab has been visited, exactly four fragments sit in main_content. So a tab's
        // fragment is kept and shown again rather than added anew on each tap.
        assertEquals(4, main.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.main_content).count());
    }

    @Test
    public void hostTabsAreHerHomeAndRichUsers() {
        new StubEnv().signIn("10001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.shownTab(main) instanceof BabyHomeFragment);
        main.findViewById(R.id.tab_list).performClick();
        assertTrue(Screen.shownTab(main) instanceof RichUserFragment);
        // The tab_list button holds only the rich-users label, followed by its separator.
        assertEquals(main.getString(R.string.tab_rich_users) + "|", Screen.texts(main.findViewById(R.id.tab_list)));
    }
}
