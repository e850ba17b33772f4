/*
 * Opens the photo viewer on three paths, one of them empty, starting at index 2. It checks that
 * the pager holds all three and starts there, moves to the first page, and closes the viewer with
 * the close button.
 */
package com.dg.newmeet.ui.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.dg.newmeet.StubEnv;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {

    @Test
    public void viewerPagesThroughThePhotosFromTheGivenOneAndCloses() {
        StubEnv env = new StubEnv();
        // The empty middle path still counts as a page.
        ArrayList<String> photos = new ArrayList<>(Arrays.asList(env.baseUrl + "files/a.jpg", "", env.baseUrl + "files/c.jpg"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
                .putStringArrayListExtra("path", photos).putExtra("index", 2);
        ImagePreviewActivity viewer = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The index extra sets the starting page.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());

        viewer.findViewById(R.id.close).performClick();
        // The close button finishes the activity.
        assertTrue(viewer.isFinishing());
    }
}
