/*
 * Checks the who-liked-me list reached from the main screen. A peer stubbed as liking the viewer
 * shows up as a row. While the viewer lacks VIP, the row shows a placeholder face and a tap opens
 * the VIP page. Once VIP is bought, the row shows her real avatar and a tap starts a video call to
 * her. The same RecyclerView serves both phases, so after buying VIP the test waits for the row to
 * be bound again rather than reopening the list.
 */
package com.dg.newmeet.im.chatlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.im.ConversationActivityTest;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.my.VipFragment;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhoLikeFragmentTest {

    /**
     * Always reads the avatar of adapter position 0. Callers must first wait until that view
     * holder exists: findViewHolderForAdapterPosition returns null before the row is laid out, and
     * the chained call would then throw.
     */
    static SimpleDraweeView head(RecyclerView list) {
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.like_head);
    }

    @Test
    public void vipSeesAvatarsAndCallsOthersReachTheVipPage() {
        StubEnv env = new StubEnv();
        env.stub("stub/user", "id", "10001", "avatar", env.baseUrl + "avatar/10001.jpg");
        MainActivity activity = ChatTabsFragmentTest.viewerLikedBy(env, "10001");
        activity.findViewById(R.id.common_toolbar_title_wholike).performClick();
        // The list view exists only after the tab switch has taken effect, so its lookup is polled
        // rather than read at once.
        assertTrue(StubEnv.await(() -> activity.findViewById(R.id.wholike_list_rc) != null));
        RecyclerView list = activity.findViewById(R.id.wholike_list_rc);
        assertTrue(StubEnv.await(() -> list.findViewHolderForAdapterPosition(0) != null));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Maria", ((TextView) row.findViewById(R.id.like_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());

        // Without VIP: a placeholder face, and a tap leads to the VIP page.
        assertNull(head(list).getController());
        // A drawable set from a resource records that resource id in its shadow. Its entry-name
        // prefix shows that a placeholder drawable is shown, not a loaded image.
        int placeholder = shadowOf(head(list).getDrawable()).getCreatedFromResId();
        assertTrue(activity.getResources().getResourceEntryName(placeholder).startsWith("ic_like_me_"));
        row.performClick();
        // getNextStartedActivity removes the intent it returns, so the later check sees only the
        // intent started by the second tap.
        Intent vip = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipFragment.class.getName(), vip.getStringExtra("fragment_name"));
        assertEquals("WhoLikeFragment", vip.getBundleExtra("fragment_args").getString("from_page"));

        // With VIP: the real avatar, and a tap calls her.
        ConversationActivityTest.buyVip(env, UserSessionManager.getUserBean().getUserId());
        // Both conditions are needed: the VIP change may rebind the row and replace its holder,
        // and the avatar gets a controller only once VIP is on.
        assertTrue(StubEnv.await(() -> list.findViewHolderForAdapterPosition(0) != null && head(list).getController() != null));
        // The holder is looked up again instead of reusing row, because rebinding may have
        // replaced the item view.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("like_me", call.getStringExtra("key_from"));
        assertEquals(10001L, ((VideoUserInfo) call.getParcelableExtra("key_peeruser")).userId);
    }
}
