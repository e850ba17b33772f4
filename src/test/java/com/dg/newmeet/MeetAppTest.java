/*
 * Checks the start-up that TestMeetApp runs before each test. Within the default wait, all four
 * server configs must reach ConfigPrefs and the data pipe's success event must be tracked. Nothing
 * may be logged at error level or with a throwable.
 */
package com.dg.newmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.dg.newmeet.prefs.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetAppTest {

    @Test
    public void startUpLoadsConfigsAndLogsNoFault() {
        // Each config must end up stored in ConfigPrefs under its own id.
        String[] ids = {"5e413281e4b01e7351118278", "5e9979f3e4b01e73511182b5", "5ebbbf05e4b01e73511182d4", "5ecf9623e4b01e73511182d5"};
        assertTrue(StubEnv.await(() -> {
            for (String id : ids) if (!ConfigPrefs.contains(id)) return false;
            return true;
        }));
        // The event name is followed by a space and more text, so only the prefix is matched.
        assertTrue(AppsFlyerLib.getInstance().getTrackedEvents().stream().anyMatch(e -> e.startsWith("act_datapipe_succ ")));
        List<String> faults = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // ShadowLog keeps every log call of this test; items at ERROR or above are collected,
            // and so are items with a throwable at any level.
            if (item.throwable != null || item.type >= Log.ERROR) faults.add(item.tag + ": " + item.msg + " " + item.throwable);
        }
        // Comparing with an empty list, instead of asserting emptiness, makes a failure print
        // every fault.
        assertEquals(new ArrayList<String>(), faults);
    }
}
