/*
 * Drives the matched-card stack on the main screen end to end. The match button puts
 * PeerInfoFragment in R.id.match_overlay, which gives way to MatchedCardFragment, whose
 * RecyclerView holds the cards with the top one at adapter position 0. The static helpers are
 * shared with PeerInfoFragmentTest, and screens that animate must be built with start, which
 * pauses Choreographer frames. Likes are checked from the host's side by logging in as her and
 * reading api/user/whoLikeMe. StubEnv.await with a condition that never holds lets a set span of
 * simulated time pass for timed behaviour.
 */
package com.dg.newmeet.ui.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.config.DataPipe;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.MainActivity;
import com.dg.newmeet.ui.TestActivity;
import com.dg.newmeet.ui.baby.BabyInfoActivity;
import com.dg.newmeet.ui.guide.MEContainerActivity;
import com.dg.newmeet.ui.my.VipFragment;
import com.dg.newmeet.ui.widget.scaling.VideoPlayer;
import com.google.gson.JsonArray;
import com.videochat.livechat.wemeet.R;

import io.agora.rtc.RtcEngine;
import sdk.core.SdkCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatchedCardFragmentTest {
    private StubEnv env;
    private MainActivity main;

    /** A signed-in viewer on the main screen. */
    static MainActivity mainScreen(StubEnv env) {
        env.signInGuest();
        return MatchedCardFragmentTest.start(MainActivity.class);
    }

    /**
     * Sets an activity up with frames only as the clock moves: the main screen's guide animates
     * without end, and frames that move the clock themselves would keep the looper busy for ever.
     */
    public static <T extends android.app.Activity> T start(Class<T> activity) {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(activity).setup().get();
    }

    static Fragment overlay(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.match_overlay);
    }

    /** The match button's round, the peer card, then the card stack. */
    static MatchedCardFragment openCards(MainActivity main) {
        // The button may be missing or hidden until the main screen settles, so the test waits for
        // both before the click.
        StubEnv.await(() -> main.findViewById(R.id.btn_match) != null && main.findViewById(R.id.btn_match).isShown());
        main.findViewById(R.id.btn_match).performClick();
        assertTrue(StubEnv.await(() -> overlay(main) instanceof PeerInfoFragment));
        // More than one item means the next card is already queued behind the top one.
        assertTrue(StubEnv.await(() -> overlay(main) instanceof MatchedCardFragment && top(main) != null
                && cards(main).getAdapter().getItemCount() > 1));
        return (MatchedCardFragment) overlay(main);
    }

    static RecyclerView cards(MainActivity main) {
        return overlay(main).getView().findViewById(R.id.recycler_view);
    }

    static View top(MainActivity main) {
        // Returns null while the overlay is another fragment or its view is gone, so await
        // conditions can poll it during transitions without a NullPointerException.
        if (!(overlay(main) instanceof MatchedCardFragment) || overlay(main).getView() == null) return null;
        RecyclerView.ViewHolder holder = cards(main).findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    static RecyclerView cards(Fragment stack) {
        return stack.getView().findViewById(R.id.recycler_view);
    }

    /**
     * No null checks in this overload: the stack must have its view.
     */
    static View top(Fragment stack) {
        RecyclerView.ViewHolder holder = cards(stack).findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    /** Those who like a seeded host, as she sees them. */
    private JsonArray likers(String hostId) {
        // Hosts log in with 'host' plus their id; the auth key from that answer authorises the
        // whoLikeMe call.
        String key = env.post(null, "api/user/login", "userId", hostId, "password", "host" + hostId)
                .getAsJsonObject("result").get("authKey").getAsString();
        return env.post(key, "api/user/whoLikeMe").getAsJsonArray("result");
    }

    static String topName(MainActivity main) {
        View top = top(main);
        return top == null ? null : ((TextView) top.findViewById(R.id.tv_name)).getText().toString();
    }

    /** A finger drags the top card across the screen. */
    static void swipe(MainActivity main, boolean right) {
        RecyclerView list = cards(main);
        // ItemTouchHelper hands the swipe on only once no item animation runs, re-posting itself till
        // then, which holds a simulated clock still: a card that the server appends during the drag
        // would hang the test. The cards here change without animation.
        list.setItemAnimator(null);
        // Ten moves of a tenth of the width carry the finger a full width from the centre; a
        // negative step drags left. For a 1080 px list, step is 108 and the last move ends at x =
        // 540 + 1080 = 1620.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f, step = (right ? 1 : -1) * list.getWidth() / 10f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        // UP comes at 110 ms, 10 ms after the last move, and ends the drag at its farthest point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 10 * step, y, 0));
    }

    @Before
    public void setUp() {
        env = new StubEnv();
        main = mainScreen(env);
    }

    @Test
    public void swipeLikeAndUnlikeTillAllMatched() {
        openCards(main);
        assertEquals("Maria", topName(main));
        swipe(main, true);
        assertTrue(StubEnv.await(() -> "Ayu".equals(topName(main))));
        // The like reached the server: Maria (10001) sees the viewer among those who like her.
        String hostKey = env.post(null, "api/user/login", "userId", "10001", "password", "host10001")
                .getAsJsonObject("result").get("authKey").getAsString();
        JsonArray likers = env.post(hostKey, "api/user/whoLikeMe").getAsJsonArray("result");
        // A right swipe is a like: the viewer is first among host 10001's likers.
        assertEquals(UserSessionManager.getUserId(), likers.get(0).getAsJsonObject().get("userId").getAsString());

        swipe(main, false);
        assertTrue(StubEnv.await(() -> "Linh".equals(topName(main))));
        swipe(main, false);
        assertTrue(StubEnv.await(() -> "Priya".equals(topName(main))));
        // The server has no more cards (3002): the next pass ends the stack and shows the all-matched layer.
        swipe(main, false);
        assertTrue(StubEnv.await(() -> overlay(main) == null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layer_black_card).getVisibility());
    }

    @Test
    public void ringMicAndProfile() {
        // rtcEngine is read by reflection so the mic button's effect on local audio can be checked
        // on the engine itself.
        RtcEngine engine = ReflectionHelpers.getField(openCards(main), "rtcEngine");
        View card = top(main);
        // The video keeps its whole rounded outline on a card dragged half off the screen.
        View video = card.findViewById(R.id.remote_video);
        // Half the card's width to the left, so half the video lies off the screen.
        card.setTranslationX(-card.getWidth() / 2f);
        Outline outline = new Outline();
        Rect shape = new Rect();
        video.getOutlineProvider().getOutline(video, outline);
        outline.getRect(shape);
        // The outline keeps the video's full width rather than shrinking to the part still on
        // screen.
        assertEquals(video.getWidth(), shape.width());
        card.setTranslationX(0);
        card.findViewById(R.id.imv_mic_mute).performClick();
        assertTrue(card.findViewById(R.id.imv_mic_mute).isSelected());
        assertTrue(ReflectionHelpers.<Boolean>getField(engine, "localAudioMuted"));
        card.findViewById(R.id.imv_mic_mute).performClick();
        assertFalse(card.findViewById(R.id.imv_mic_mute).isSelected());
        assertFalse(ReflectionHelpers.<Boolean>getField(engine, "localAudioMuted"));

        card.findViewById(R.id.layout_userinfo).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(BabyInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile gets the card's UserSummary under 'baby'; the top card is user 10001.
        assertEquals("10001", ((UserSummary) profile.getSerializableExtra("baby")).userId);

        // Ten seconds untouched pass the card on.
        StubEnv.await(() -> false, 9000);
        assertEquals("Maria", topName(main));
        assertTrue(StubEnv.await(() -> "Ayu".equals(topName(main)), 3000));
        // A tap on the ring likes the card at once; a second tap as she flies off likes no one else.
        top(main).findViewById(R.id.rprogress_bar).performClick();
        top(main).findViewById(R.id.rprogress_bar).performClick();
        assertTrue(StubEnv.await(() -> "Linh".equals(topName(main))));
        // 10003 is the card that came up next; an empty likers list shows the second tap did not
        // reach it.
        assertEquals(0, likers("10003").size());
    }

    @Test
    public void likeAfterAFailedPrefetch() {
        openCards(main);
        // From here every match fetch fails, so the prefetch made during the next swipe fails.
        env.stub("stub/fail", "path", "api/match/fetch");
        swipe(main, false);
        // Ayu on top, a loading card queued behind her for the failed prefetch.
        assertTrue(StubEnv.await(() -> "Ayu".equals(topName(main)) && cards(main).getAdapter().getItemCount() == 2));
        swipe(main, true);
        // The like on the card in front of the loading card still reaches host 10002.
        assertTrue(StubEnv.await(() -> likers("10002").size() > 0));
    }

    @Test
    public void hostWithoutSwipeCallback() {
        // The viewer has seen three hosts; the stack's first fetch fails and is reported as such.
        for (int i = 0; i < 3; i++) env.post(UserSessionManager.getAuthKey(), "api/match/fetch");
        env.stub("stub/fail", "path", "api/match/fetch");
        // Counted before the stack is added, because reported events build up over the test.
        long fails = matchFails();
        TestActivity host = start(TestActivity.class);
        MatchedCardFragment stack = new MatchedCardFragment();
        // commitNow adds the stack at once, so its first fetch is under way before the wait.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, stack).commitNow();
        assertTrue(StubEnv.await(() -> matchFails() == fails + 1));
        // Closing the loading card brings Priya, the last host; then the server has no more. A tap on her ring likes her.
        top(stack).findViewById(R.id.btn_close).performClick();
        // allCardMatched is private state read by reflection; the wait needs it true and the last
        // host on top.
        assertTrue(StubEnv.await(() -> ReflectionHelpers.<Boolean>getField(stack, "allCardMatched") && top(stack) != null
                && "Priya".contentEquals(((TextView) top(stack).findViewById(R.id.tv_name)).getText())));
        top(stack).findViewById(R.id.rprogress_bar).performClick();
        assertTrue(StubEnv.await(() -> likers("10004").size() > 0));
        // A new stack hears at once that all are matched; its loading card can still be closed.
        MatchedCardFragment more = new MatchedCardFragment();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, more).commitNow();
        // The new stack reports its fail at once, the second of the test.
        assertTrue(StubEnv.await(() -> matchFails() == fails + 2 && top(more) != null));
        top(more).findViewById(R.id.btn_close).performClick();
        // Closing that loading card reports a third fail right away, with no wait.
        assertEquals(fails + 3, matchFails());
    }

    private static long matchFails() {
        // Matches by substring, so every reported event whose text contains the match-fail name
        // counts.
        return SdkCore.getReportedEvents().stream().filter(e -> e.contains("act_match_card_fail")).count();
    }

    @Test
    public void nonVipsWatchOnlyTheDailyFreeVideos() {
        String feature = "5e413281e4b01e7351118278";
        // The config for this feature id sets video_match_limit to 1.
        env.stub("stub/config", "id", feature, "json", "{\"video_match_limit\":1}");
        DataPipe.register(feature);
        // Waits until the fetched config reaches ConfigPrefs, so the cards open under the limit of
        // 1.
        StubEnv.await(() -> ConfigPrefs.getString(feature, "").contains("\"video_match_limit\":1"));
        openCards(main);
        assertEquals(View.GONE, top(main).findViewById(R.id.imv_vip).getVisibility());
        // The first card used up the one free showing.
        assertEquals(1, UserSessionManager.getShowCount());
        swipe(main, false);
        assertTrue(StubEnv.await(() -> "Ayu".equals(topName(main))));
        // With the limit spent, the next card shows the VIP badge and its cover opens VipFragment
        // in MEContainerActivity.
        assertEquals(View.VISIBLE, top(main).findViewById(R.id.imv_vip).getVisibility());
        top(main).findViewById(R.id.cover).performClick();
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(MEContainerActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(VipFragment.class.getName(), vip.getStringExtra("fragment_name"));
    }

    @Test
    public void cardVideoOpenedAgainLoopsOnTheViewsSurface() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source reports a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A card's video view keeps the surface it got when first drawn; the next card reuses it.
        TextureView view = new TextureView(main);
        // The view has its texture before VideoPlayer is built, as a card's view does after its
        // first draw.
        view.setSurfaceTexture(new SurfaceTexture(0));
        VideoPlayer video = new VideoPlayer(main, view);
        video.open(Uri.parse("https://example.com/1.mp4"), true, true);
        video.release();
        video.open(Uri.parse("https://example.com/2.mp4"), true, true);
        // Index 1 is the player made by the second open; it must loop as asked.
        assertTrue(players.get(1).isLooping());
    }
}
