/*
 * The application class for Robolectric tests. Before MeetApp's own start-up it prepares the stub
 * server and undoes what the previous test's app left in statics: an open database, an initialized
 * image pipeline and the foreground tracking of its activities. Every reset comes before
 * super.onCreate, which reads and rebuilds that state.
 */
package com.dg.newmeet;

import com.dg.newmeet.greendao.DatabaseManager;
import com.dg.newmeet.utils.ForegroundChecker;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * The application under test (robolectric.properties): MeetApp, with the stub server up and the
 * app's static prefs and user put back before its start-up, so that start-up fetches from the stub
 * server and sees no state left by an earlier test.
 */
public class TestMeetApp extends MeetApp {
    @Override
    public void onCreate() {
        // The instance itself is discarded; only its effects on the server, the URL setting and
        // the cleared statics are needed.
        new StubEnv();
        // The earlier test's app database and image pipeline, which its process would have ended with.
        if (DatabaseManager.getDaoSession() != null) {
            // Closes the earlier database only when a session exists; before the first test there
            // is none.
            DatabaseManager.getDaoSession().getDatabase().close();
        }
        Fresco.shutDown();
        // Clears Fresco's initialized flag by reflection, so the initialization in super.onCreate
        // does not find it already set.
        ReflectionHelpers.setStaticField(Fresco.class, "sIsInitialized", false);
        // Its activities are gone with it.
        ReflectionHelpers.setStaticField(ForegroundChecker.class, "activities", new ArrayList<>());
        // The counters go back to zero along with the activity list, so they agree with an empty
        // list.
        ReflectionHelpers.setStaticField(ForegroundChecker.class, "aliveCount", 0);
        ReflectionHelpers.setStaticField(ForegroundChecker.class, "foregroundCount", 0);
        ReflectionHelpers.setStaticField(ForegroundChecker.class, "foregroundActivity", null);
        super.onCreate();
    }
}
