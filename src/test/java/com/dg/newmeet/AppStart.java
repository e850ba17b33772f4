/*
 * Launches the app the way the launcher would under Robolectric, follows the splash to whichever
 * activity it starts, and reports that screen as console text plus a PNG. start() does this twice
 * against the same stub server. The first launch has no guide flag and no session; the second
 * comes after marking the guide shown and signing a guest in. Both rely on StubEnv.await to move
 * the main looper and give network threads time to answer.
 */
package com.dg.newmeet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dg.newmeet.network.user.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (not a test of the suite): the manifest's launcher with MeetApp against the stub
 * server; prints the screen that follows the splash with its visible texts and saves a screenshot
 * (first run: the age guide, app-start-guide.png; after the guide, signed in: the main screen,
 * app-start.png; in the build dir, target/ by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Resets the stub server and clears the app's static prefs and user before either launch.
        StubEnv env = new StubEnv();
        ShadowChoreographer.setPaused(true); // frames only as the clock moves: the home's endless animations
        show(launch(), "app-start-guide.png");
        // Marks the guide as seen and signs a guest in, so the second launch starts from a
        // different state than the first.
        UserSessionManager.markGuideShown();
        env.signInGuest();
        show(launch(), "app-start.png");
    }

    private static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The intent from the package manager names the manifest's launcher activity, and that
        // activity is then instantiated by class name.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the splash through create, start and resume before the wait begins.
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda pass out the intent it found; the splash gets up
        // to 6 s of looper time to start its next screen.
        StubEnv.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 6000);
        Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        StubEnv.await(() -> false, 2000); // lets the screen load from the server
        return screen;
    }

    private static void show(Activity screen, String png) throws IOException {
        System.out.println("Screen: " + screen.getClass().getName());
        View decor = screen.getWindow().getDecorView();
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size, which setup() has already produced;
        // draw paints the whole view tree into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The build.dir system property picks the output folder; otherwise "target" is used,
        // relative to the working directory.
        File file = new File(System.getProperty("build.dir", "target"), png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void printTexts(View view) {
        // Prints only TextViews that are shown and hold some text, which includes subclasses such
        // as buttons and edit fields.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Walks depth first in child order, printing a parent's text before its children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
