/*
 * Presses each button of the debug activity, with a guest signed in, and checks its effect. The
 * effects are a preference reset, a JPEG upload into the stub server's file store, three dialogs,
 * a sample order prompt after a delay, and a thrown exception. All steps share one activity and
 * run in order. The uploaded file is read through reflection from a private map inside the stub
 * server.
 */
package com.dg.newmeet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.UserInfo;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.baby.RushOrCallBackActivity;
import com.dg.newmeet.ui.login.BindLoginTipDialog;
import com.dg.newmeet.ui.videochat.RechargeDialog;
import com.dg.newmeet.ui.widget.CurrencyDialog;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG bytes for the upload
public class TestActivityTest {

    @Test
    public void debugButtonsEachTriggerTheirFeature() {
        StubEnv env = new StubEnv();
        env.signInGuest();
        TestActivity debug = Robolectric.buildActivity(TestActivity.class).setup().get();

        // Seeds a value so the reset can be seen. The button leaves an empty string rather than
        // removing the key, since the null default would come back otherwise.
        ConfigPrefs.putString("k_match_video_count_perday", "3");
        debug.findViewById(R.id.btn_reset_videocount).performClick();
        assertEquals("", ConfigPrefs.getString("k_match_video_count_perday", null));

        debug.findViewById(R.id.btn_test_s3).performClick(); // the launcher icon goes to the file store
        // Reaches the files map of the st field of StubEnv's static server. The map must be empty
        // before this click for the size check to mean this upload.
        Map<String, byte[]> files = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(StubEnv.class, "server"), "st"), "files");
        assertTrue(StubEnv.await(() -> files.size() == 1));
        String key = files.keySet().iterator().next();
        byte[] jpeg = files.get(key);
        assertTrue(key, key.startsWith("avatar/") && key.endsWith(".jpg"));
        // A JPEG starts with the bytes 0xFF 0xD8. The length floor rules out an empty or
        // placeholder file.
        assertTrue(jpeg.length > 100 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);

        debug.findViewById(R.id.btn_test_nocoin_dialog).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RechargeDialog);
        debug.findViewById(R.id.btn_test_currency).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CurrencyDialog);
        debug.findViewById(R.id.btn_test_vip_dialog).performClick();
        Dialog vip = ShadowDialog.getLatestDialog();
        // The VIP dialog must still be showing, and the guest also gets a bind-login tip among the
        // shown dialogs.
        assertTrue(vip instanceof SubVipDialog && vip.isShowing());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof BindLoginTipDialog));

        debug.findViewById(R.id.btn_baby_accept).performClick(); // a sample order after 2 s
        // The order comes about 2 s after the click, so waiting 2500 ms leaves a margin.
        Intent prompt = Screen.started(RushOrCallBackActivity.class, 2500);
        assertEquals("guest_qUO4su", ((UserInfo) prompt.getSerializableExtra("user")).nickName);

        // The crash button throws on the test thread, so the click itself raises the exception.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> debug.findViewById(R.id.btn_test_crash).performClick());
        assertEquals("bugly test exception", crash.getMessage());
    }
}
