/*
 * Checks that the session is kept in prefs and how logout treats it. A guest's id, keys and VIP
 * state are read back after the in-memory user is dropped. A user saved without keys keeps the
 * session's keys. Logout clears the session but keeps a guest's id and password under k_s_u_id and
 * k_s_u_p. For a host or an account bound to a third-party login, logout keeps neither.
 */
package com.dg.newmeet.network.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {

    /**
     * Clears only the in-memory cachedUser, so the next read must come from prefs, as it would
     * after a process restart.
     */
    private static void restart() {
        ReflectionHelpers.setStaticField(UserSessionManager.class, "cachedUser", null);
    }

    @Test
    public void sessionKeptInPrefsAndLogoutKeepsGuestLogin() {
        StubEnv env = new StubEnv();
        UserBean guest = env.signInGuest();
        // Its string form, as a log would print it, carries no credentials.
        assertFalse(guest.toString().contains(guest.getPassword()) || guest.toString().contains(guest.getAuthKey()));
        restart();
        assertEquals(guest.getUserId(), UserSessionManager.getUserId());
        assertEquals(guest.getAuthKey(), UserSessionManager.getAuthKey());
        assertEquals(guest.getRongCloudTk(), UserSessionManager.getRongCloudToken());
        UserSessionManager.setBalance(500);
        UserSessionManager.setVipExpireTime(System.currentTimeMillis() + 60_000);
        // An expiry one minute ahead counts as VIP.
        assertTrue(UserSessionManager.isVip());

        // A user saved without keys (a profile answer) keeps the session's keys.
        UserBean edited = new Gson().fromJson(new Gson().toJson(guest), UserBean.class);
        edited.setAuthKey(null);
        edited.setRongCloudTk(null);
        UserSessionManager.setUserBean(edited, false);
        restart();
        assertEquals(guest.getAuthKey(), UserSessionManager.getAuthKey());
        assertEquals(guest.getRongCloudTk(), UserSessionManager.getRongCloudToken());

        UserSessionManager.logout();
        restart();
        assertNull(UserSessionManager.getUserBean());
        assertFalse(UserSessionManager.hasAuthKey());
        assertFalse(UserSessionManager.isVip());
        // The balance and VIP expiry set above do not outlive logout.
        assertEquals(0, UserSessionManager.getBalance());
        // Unlike the session, the guest's id and password survive logout in prefs.
        assertEquals(guest.getUserId(), ConfigPrefs.getString("k_s_u_id", ""));
        assertEquals(guest.getPassword(), ConfigPrefs.getString("k_s_u_p", ""));
    }

    @Test
    public void logoutKeepsNoLoginForHostsOrBoundAccounts() throws Exception {
        StubEnv env = new StubEnv();
        env.signIn("10001");
        // User 10001 signs in as a host, and logout keeps no login for such accounts.
        assertTrue(UserSessionManager.isBabyUser());
        UserSessionManager.logout();
        assertEquals("", ConfigPrefs.getString("k_s_u_id", ""));

        env.signInGuest();
        // Binding a GOOGLE account returns the updated user. Once it is stored, hasThirdPartyLogin
        // is true, and logout then clears both kept values.
        UserBean bound = ApiClient.createService(UserApi.class).bindThirdParty("GOOGLE", "g-7", "token").execute().body().data;
        UserSessionManager.updateUser(bound);
        assertTrue(UserSessionManager.hasThirdPartyLogin());
        UserSessionManager.logout();
        assertEquals("", ConfigPrefs.getString("k_s_u_id", ""));
        assertEquals("", ConfigPrefs.getString("k_s_u_p", ""));
    }
}
