/*
 * Checks the feedback page opened from the profile tab. Three bad inputs each give their own
 * toast: blank content, an empty email, and "me@mail". A good pair is sent, both fields are
 * cleared, and the server keeps the entry. The server's kept list is read through reflection so
 * its fields can be compared. A send that the server fails keeps the typed text and adds nothing
 * to that list.
 */
package com.dg.newmeet.ui.my;

import static com.dg.newmeet.ui.my.MyFragmentTest.nextPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    @Test
    public void feedbackNeedsContentAndAValidEmail() {
        StubEnv env = new StubEnv();
        env.signInGuest();
        MainActivity main = MyFragmentTest.profileTab();
        main.findViewById(R.id.feedback).performClick();
        MEContainerActivity page = nextPage(main);
        EditText content = page.findViewById(R.id.input_content);
        EditText email = page.findViewById(R.id.input_email);

        // Each row holds content, email and the expected toast. A single space counts as no
        // content, so whitespace-only text is refused like empty text.
        String[][] refused = {
                {" ", "me@mail.example", page.getString(R.string.meet_input_content_error_text)},
                {"The call dropped", "", page.getString(R.string.meet_feedback_input_hint)},
                {"The call dropped", "me@mail", page.getString(R.string.meet_email_format_error)},
        };
        for (String[] c : refused) {
            content.setText(c[0]);
            email.setText(c[1]);
            page.findViewById(R.id.send_btn).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        // The content is still "The call dropped" from the last row, so only the email has to be
        // made valid.
        email.setText("me@mail.example");
        page.findViewById(R.id.send_btn).performClick();
        assertTrue(StubEnv.await(() -> page.getString(R.string.meet_feed_back_fragment_show_text).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", content.getText().toString());
        assertEquals("", email.getText().toString());
        // What the server kept.
        Object store = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StubEnv.class, "server"), "st");
        List<Map<String, Object>> kept = ReflectionHelpers.getField(store, "feedback");
        assertEquals("The call dropped", kept.get(0).get("content"));
        assertEquals("me@mail.example", kept.get(0).get("email"));

        // Feedback the server refuses keeps the text and says it failed.
        content.setText("The app froze");
        email.setText("me@mail.example");
        // A failure rule is set for the api/user/feedback path with the status value 200, so only
        // this send is affected.
        env.stub("stub/fail", "path", "api/user/feedback", "status", "200");
        page.findViewById(R.id.send_btn).performClick();
        assertTrue(StubEnv.await(() -> page.getString(R.string.request_fail_str).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("The app froze", content.getText().toString());
        // The size is still 1: kept is the same list read above, and the failed send added nothing
        // to it.
        assertEquals(1, kept.size());
    }
}
