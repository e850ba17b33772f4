/*
 * Opens a host's profile and checks her details, online badge, like count, photo banner and call
 * button. The signed-in guest has bought coins and sent her one gift. open builds the activity
 * from a UserSummary in the baby extra, with from set to baby_fragment. The host's photos are two
 * file URLs stored on her stub record.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.Screen;
import com.dg.newmeet.ui.videochat.VideoChatActivity;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BabyInfoActivityTest {

    private static BabyInfoActivity open(UserSummary host) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BabyInfoActivity.class).putExtra("baby", host).putExtra("from", "baby_fragment");
        return Robolectric.buildActivity(BabyInfoActivity.class, intent).setup().get();
    }

    @Test
    public void hostProfileShowsHerDetailsGiftsAndPhotosAndStartsACall() {
        StubEnv env = new StubEnv();
        UserBean me = env.signInGuest();
        // The guest buys coins before the gift is stubbed.
        Screen.buyCoins(env, me.getAuthKey(), "t1");
        env.stub("stub/peer/gift", "from", me.getUserId(), "to", "10001", "code", "3");
        String a = env.baseUrl + "files/a.jpg", b = env.baseUrl + "files/b.jpg";
        // Sets two avatars as one string separated by comma and space. The banner is expected to
        // show them as two pages.
        env.stub("stub/user", "id", "10001", "avatar", a + ", " + b);
        UserSummary maria = new UserSummary();
        maria.userId = "10001";
        maria.nickName = "Maria";
        // Set online so the title carries its right-hand drawable, the badge.
        maria.status = "online";

        BabyInfoActivity info = open(maria);
        Screen.awaitText(info, "Student, loves singing");
        String texts = Screen.texts(info);
        // The trailing | pins whole texts, so "x 1|" matches the single gift's count and not "x
        // 10".
        assertTrue(texts, texts.contains("Philippines|") && texts.contains("English|") && texts.contains("23|") && texts.contains("x 1|"));
        TextView title = info.findViewById(R.id.tv_title);
        assertEquals("Maria", title.getText().toString());
        assertNotNull(title.getCompoundDrawables()[2]); // the online badge
        String likes = ((TextView) info.findViewById(R.id.like_count)).getText().toString();
        // Only a floor of 500 is checked, since the exact count is not fixed. Reopening her
        // profile must show the same number.
        assertTrue(Integer.parseInt(likes) >= 500);

        ViewGroup banner = info.findViewById(R.id.banner);
        assertTrue(StubEnv.await(() -> banner.getChildCount() == 2));
        // Tapping the second page opens the preview at index 1, with both URLs in order.
        banner.getChildAt(1).performClick();
        Intent viewer = shadowOf(info).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList(a, b), viewer.getStringArrayListExtra("path"));
        assertEquals(1, viewer.getIntExtra("index", -1));

        info.findViewById(R.id.video_chat).performClick();
        assertEquals(VideoChatActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // the like count is kept per host
        assertEquals(likes, ((TextView) open(maria).findViewById(R.id.like_count)).getText().toString());
    }
}
