/*
 * Robolectric tests of the conversation list on the chat tab: rows built from incoming messages,
 * peer statuses, unread counts, the viewer's boost guide row, and the long-press pin and delete
 * dialog. chatList opens the tab and waits for the list to exist. row waits until a position is
 * bound, because messages arrive asynchronously. text reads a TextView in a row. The tests rely on
 * these waits rather than fixed delays.
 */
package com.dg.newmeet.im.chatlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.im.ConversationActivity;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.my.VipFragment;
import com.videochat.livechat.wemeet.R;

import io.rong.imlib.model.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {

    /** The main screen on its chat tab, and the conversation list in it. */
    static RecyclerView chatList(MainActivity activity) {
        activity.findViewById(R.id.tab_chat).performClick();
        // The list view exists only once the tab's fragment has been inflated, so the lookup waits
        // for it.
        assertTrue(StubEnv.await(() -> activity.findViewById(R.id.conversation_list_rc) != null));
        return activity.findViewById(R.id.conversation_list_rc);
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until the row is laid out, so it is polled
        // before use.
        assertTrue(StubEnv.await(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsChatsWithStatusesUnderTheBoostGuide() {
        StubEnv env = new StubEnv();
        String me = env.signInGuest().getUserId();
        // Statuses are stubbed before the screen is built. User 10001 is busy and 10003 is
        // offline.
        env.stub("stub/user", "id", "10001", "status", "busy");
        env.stub("stub/user", "id", "10003", "status", "offline");
        MainActivity activity = ChatTabsFragmentTest.viewerMain();
        RecyclerView list = chatList(activity);

        // 10001 sends one message and 10003 sends two, the latest last. So 10003's row follows the
        // guide with count "2" and its newest text, and 10001's row comes last with count "1".
        env.stub("stub/peer/message", "from", "10001", "to", me, "text", "hello");
        env.stub("stub/peer/message", "from", "10003", "to", me, "text", "hey");
        env.stub("stub/peer/message", "from", "10003", "to", me, "text", "still there?");
        // The boost guide heads the list; then the latest chat first.
        assertTrue(StubEnv.await(() -> list.getAdapter().getItemCount() == 3
                && "Maria".equals(text(row(list, 2), R.id.chat_item_title))
                && "still there?".equals(text(row(list, 1), R.id.chat_item_content))));
        // View type 1 marks the guide row at position 0. The chats start at position 1.
        assertEquals(1, list.getAdapter().getItemViewType(0));
        View linh = row(list, 1), maria = row(list, 2);
        assertEquals("Linh", text(linh, R.id.chat_item_title));
        assertEquals("2", text(linh, R.id.chat_item_count));
        // An offline peer shows no status dot. A busy peer's dot is visible and drawn from
        // bg_user_status_busy.
        assertEquals(View.GONE, linh.findViewById(R.id.chat_item_status).getVisibility());
        assertEquals("1", text(maria, R.id.chat_item_count));
        assertEquals(View.VISIBLE, maria.findViewById(R.id.chat_item_status).getVisibility());
        assertEquals(R.drawable.bg_user_status_busy,
                shadowOf(maria.findViewById(R.id.chat_item_status).getBackground()).getCreatedFromResId());

        // The guide row leads to the VIP page with the same "boost_head" origin as the toolbar's
        // boost icon.
        row(list, 0).performClick();
        Intent vip = shadowOf(activity).getNextStartedActivity();
        assertEquals(VipFragment.class.getName(), vip.getStringExtra("fragment_name"));
        assertEquals("boost_head", vip.getBundleExtra("fragment_args").getString("from_page"));

        linh.findViewById(R.id.chat_item_view).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with a Conversation under the extra "ConversationActivity", targeting
        // 10003. Opening it then clears that row's unread count.
        assertEquals("10003", ((Conversation) chat.getParcelableExtra("ConversationActivity")).getTargetId());
        assertTrue(StubEnv.await(() -> row(list, 1).findViewById(R.id.chat_item_count).getVisibility() == View.GONE));
    }

    @Test
    public void longPressPinsAndDeletesUntilTheListIsEmpty() {
        StubEnv env = new StubEnv();
        // A host, 10001, receives messages from two new users created through api/user.
        env.signIn("10001");
        String a = env.post(null, "api/user").getAsJsonObject("result").get("userId").getAsString();
        String b = env.post(null, "api/user").getAsJsonObject("result").get("userId").getAsString();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = chatList(activity);
        View empty = activity.findViewById(R.id.chat_empty_view);
        // The empty view shows while the list has no rows and hides once a chat appears.
        assertEquals(View.VISIBLE, empty.getVisibility());
        env.stub("stub/peer/message", "from", a, "to", "10001", "text", "first");
        assertTrue(StubEnv.await(() -> list.getAdapter().getItemCount() == 1));
        env.stub("stub/peer/message", "from", b, "to", "10001", "text", "second");
        // The newest chat sorts first, so "second" sits at position 0 until pinning changes the
        // order.
        assertTrue(StubEnv.await(() -> list.getAdapter().getItemCount() == 2 && "second".equals(text(row(list, 0), R.id.chat_item_content))));
        assertEquals(View.GONE, empty.getVisibility());

        // Pin the older chat: it moves to the top.
        row(list, 1).findViewById(R.id.chat_item_view).performLongClick();
        // A long press opens a dialog whose pin option shows the meet_im_top string for a chat
        // that is not pinned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.meet_im_top), ((TextView) dialog.findViewById(R.id.dialog_top)).getText().toString());
        dialog.findViewById(R.id.dialog_top).performClick();
        assertTrue(StubEnv.await(() -> "first".equals(text(row(list, 0), R.id.chat_item_content))));
        // The pinned chat moves above the newer one and is shown selected. Choosing an option
        // dismisses the dialog.
        assertTrue(row(list, 0).findViewById(R.id.chat_item_view).isSelected());
        assertFalse(dialog.isShowing());

        // Deleting whatever is at position 0 twice, with a 100 ms advance after each, empties the
        // list and brings the empty view back.
        for (int i = 0; i < 2; i++) {
            row(list, 0).findViewById(R.id.chat_item_view).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete).performClick();
            StubEnv.await(() -> false, 100);
        }
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
