/*
 * Opens the profile editor and follows its nickname row to the nickname page, whose field starts
 * with the guest's current name. Names of 2 and 18 characters, sent with the keyboard's done
 * action, are refused with the error toast. A valid name closes the page and is saved both in the
 * local session and in the server's user record.
 */
package com.dg.newmeet.ui.my;

import static com.dg.newmeet.ui.my.MyFragmentTest.nextPage;
import static com.dg.newmeet.ui.my.MyFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditNickNameFragmentTest {

    @Test
    public void nicknameOf3To17CharactersIsSaved() {
        StubEnv env = new StubEnv();
        UserBean user = env.signInGuest();
        MEContainerActivity edit = page(MyEditFragment.class, null);
        edit.findViewById(R.id.nickname).performClick();
        MEContainerActivity nick = nextPage(edit);
        EditText input = nick.findViewById(R.id.input_user_name);
        assertEquals(user.getNickName(), input.getText().toString());

        // "ab" is 2 characters and the second string is 18, one below and one above the 3 to 17
        // range the test allows.
        for (String refused : new String[]{"ab", "abcdefghijklmnopqr"}) {
            // The toast is reset on each pass so the assert reads this attempt's toast, not one
            // left from the previous string.
            ShadowToast.reset();
            input.setText(refused);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(nick.getString(R.string.meet_edit_nick_name_error), ShadowToast.getTextOfLatestToast());
        }
        nick.findViewById(R.id.clear_user_name).performClick();
        assertEquals("", input.getText().toString());
        // The clear button only empties the field; the page stays open.
        assertFalse(nick.isFinishing());

        input.setText("Night Owl");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(StubEnv.await(nick::isFinishing));
        assertEquals(nick.getString(R.string.meet_change_nickname_suc_text), ShadowToast.getTextOfLatestToast());
        assertEquals("Night Owl", UserSessionManager.getUserBean().getNickName());
        // The server's stored record is read directly, which shows the new name was sent and not
        // only kept in the session.
        assertEquals("Night Owl", env.stub("stub/user", "id", user.getUserId()).getAsJsonObject().get("nickName").getAsString());
    }
}
