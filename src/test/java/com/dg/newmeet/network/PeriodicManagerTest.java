/*
 * Checks that the heartbeat scheduled through WorkManager marks a signed-in user online on the
 * server and is cancelled on logout. Before scheduling, the test rebuilds WorkManager, its
 * constraint trackers and PeriodicManager's singleton so they bind to this test's application. It
 * stores a guest session without IM and marks the active network validated, so work that needs a
 * network can run.
 */
package com.dg.newmeet.network;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeriodicManagerTest {

    /**
     * Looks up the unique work named HeartWorker and compares the state of its first entry, giving
     * false while nothing is enqueued. Failures are rethrown unchecked so the method can be used
     * inside await.
     */
    private static boolean heartWork(WorkInfo.State state) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("HeartWorker").get();
            return !infos.isEmpty() && infos.get(0).getState() == state;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void heartbeatReportsOnlineUntilLogout() {
        StubEnv env = new StubEnv();
        // WorkManager is process-wide: start it afresh with this test's app, as a new process would.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Trackers also keep network state from an earlier application, so they are reset along
        // with WorkManager.
        Trackers.setInstance(null);
        // PeriodicManager keeps its own instance, reset so that it schedules through the rebuilt
        // WorkManager.
        ReflectionHelpers.setStaticField(PeriodicManager.class, "instance", null);
        // A session without IM, so only the heartbeat tells the server the user is online.
        UserBean guest = new Gson().fromJson(env.post(null, "api/user").get("result"), UserBean.class);
        UserSessionManager.updateUser(guest);
        // The device's network is up and validated (Robolectric's default network is not validated).
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        PeriodicManager.getInstance().scheduleHeartWork();
        // Both sides must show the heartbeat: the local exit time is no longer -1 and the server
        // reports the guest online. The wait is raised to 10000 ms.
        assertTrue(StubEnv.await(() -> UserSessionManager.getExitTime() != -1
                && "online".equals(env.stub("stub/user", "id", guest.getUserId()).getAsJsonObject().get("status").getAsString()), 10000));

        UserSessionManager.logout();
        // Logout must cancel the unique work itself, not merely stop it from reporting.
        assertTrue(StubEnv.await(() -> heartWork(WorkInfo.State.CANCELLED)));
    }
}
