/*
 * Two widget checks. The call screen's ResizeFrameLayout opens the chat input when its height
 * shrinks and closes it when the height comes back, and StrokeTextView draws visible text when no
 * stroke color is set.
 */
package com.dg.newmeet.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.ui.videochat.CallScreen;
import com.dg.newmeet.ui.videochat.VideoUserInfo;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ResizeFrameLayoutTest {

    @Test
    public void keyboardInACallOpensTheChatInput() {
        CallScreen s = new CallScreen();
        UserBean me = s.env.signInGuest();
        s.buyCoins(me.getUserId(), "wemeet499");
        s.call(new VideoUserInfo(10001, "Maria", "", 1, "PH", 23, true));
        s.peerAccepts();
        ResizeFrameLayout layout = s.view(R.id.rsflayout_container);
        // The size the layout got from the real screen; halving only the height leaves the width
        // as it was.
        int width = layout.getWidth(), height = layout.getHeight();
        // The keyboard takes the lower half of the screen, then goes away.
        layout.layout(0, 0, width, height / 2);
        assertEquals(View.VISIBLE, s.view(R.id.input_layout).getVisibility());
        layout.layout(0, 0, width, height);
        assertEquals(View.GONE, s.view(R.id.input_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strokeTextWithoutAStrokeColorStillShows() {
        StrokeTextView text = new StrokeTextView(RuntimeEnvironment.getApplication());
        text.setText("Meet");
        text.setTextColor(Color.BLACK);
        // Both specs of 0 mean UNSPECIFIED, so the view takes its text's natural size, and the
        // bitmap is made to match it.
        text.measure(0, 0);
        text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
        text.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        boolean inked = false;
        for (int pixel : pixels) inked |= Color.alpha(pixel) != 0;
        assertTrue(inked);
    }
}
