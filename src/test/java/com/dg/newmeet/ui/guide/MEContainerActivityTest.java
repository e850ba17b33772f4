/*
 * Checks how MEContainerActivity reads its intent. createIntent packs a fragment class, its
 * arguments and present flags; the activity builds that fragment into R.id.rootContainer and
 * shapes the window and root view by the flags. host() wraps createIntent with PlainFragment and
 * flags -1, so the flags seen in the first test come from the 'present_flags' entry the test puts
 * in the arguments. An intent naming no loadable fragment ends the activity, and createIntent
 * gives null for a class that isn't a Fragment.
 */
package com.dg.newmeet.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.dg.newmeet.StubEnv;
import com.videochat.livechat.wemeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MEContainerActivityTest {

    /** A plain fragment: hosted without the ContainerBaseFragment forwarding. */
    public static class PlainFragment extends Fragment {
    }

    @Before
    public void setUp() {
        new StubEnv();
    }

    private MEContainerActivity host(Bundle args) {
        Intent intent = MEContainerActivity.createIntent(RuntimeEnvironment.getApplication(), PlainFragment.class, args, -1);
        return Robolectric.buildActivity(MEContainerActivity.class, intent).setup().get();
    }

    @Test
    public void hostsTheFragmentWithItsPresentFlags() {
        Bundle args = new Bundle();
        // Flags 1 | 8 = 9; from them the test expects a full-screen window, a root that does not
        // fit system windows and a transparent root background.
        args.putInt("present_flags", 1 | 8);
        args.putString("k", "v");
        MEContainerActivity activity = host(args);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer);
        assertTrue(shown instanceof PlainFragment);
        // The fragment gets the same bundle, so its own keys such as 'k' pass through beside the
        // flags.
        assertEquals("v", shown.getArguments().getString("k"));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(activity.findViewById(R.id.rootContainer).getFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.findViewById(R.id.rootContainer).getBackground()).getColor());

        // Without a ContainerBaseFragment to forward to, back closes the container.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownOrNonFragmentClassClosesTheContainer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MEContainerActivity.class)
                .putExtra("fragment_name", "no.such.Fragment");
        // 'no.such.Fragment' cannot be loaded, so the activity finishes during setup instead of
        // showing an empty container.
        assertTrue(Robolectric.buildActivity(MEContainerActivity.class, intent).setup().get().isFinishing());
        // String is no Fragment subclass, so createIntent returns null, even with a null context.
        assertEquals(null, MEContainerActivity.createIntent(null, String.class, null, 1));
        // Default flags (2: no title, not full screen) keep the fitting root.
        MEContainerActivity activity = host(null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.rootContainer));
        assertTrue(activity.findViewById(R.id.rootContainer).getFitsSystemWindows());
    }
}
