/*
 * Checks what ApiClient services send and how their answers are handled. Covered are the device
 * locale fields, the session's authKey header, a device id read when the client is built, and a
 * failure on non-2xx answers. It also covers the forced return to login when the account signs in
 * on another device. The class runs under a French locale, so the country and language a new guest
 * gets can be traced back to the request. One test resets ApiClient's static instance and service
 * cache, because a client keeps the device values it was built with.
 */
package com.dg.newmeet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.dg.newmeet.StubEnv;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.vip.state.VipStateManager;
import com.videochat.livechat.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The fr-rFR qualifier makes the device locale French, and the new guest comes back with country
 * FR and language fr.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class ApiClientTest {

    /**
     * A service for a path the stub server does not serve, so calling it gets a non-2xx answer.
     */
    interface Unserved {
        @GET("api/unserved")
        Call<DataResponse<Object>> get();
    }

    @Test
    public void deviceFieldsAndAuthKeyReachServer() throws IOException {
        new StubEnv();
        UserApi api = ApiClient.createService(UserApi.class);
        // A new guest takes its country and language from the request's lc and lang fields.
        UserBean guest = api.getUser().execute().body().data;
        assertEquals("FR", guest.getCountry());
        assertEquals("fr", guest.getLang());
        // The guest is not yet stored as the session, so no authKey is sent, and the remaining
        // call answers error code 1001 instead of success.
        assertEquals(1001, api.getRemaining().execute().body().getErrorCode());

        // With the session kept, the authKey header signs the same account in.
        UserSessionManager.updateUser(guest);
        assertEquals(guest.getUserId(), api.getUser().execute().body().data.getUserId());
        assertTrue(api.getRemaining().execute().body().isSuccess());

        try {
            ApiClient.createService(Unserved.class).get().execute();
            fail("a non-2xx answer must fail the call");
        } catch (IOException expected) {
            // The message prefix tells this failure apart from other IOExceptions, such as a
            // failed connection.
            assertTrue(expected.getMessage().startsWith("Unexpected response"));
        }
    }

    @Test
    public void deviceIdIsSent() throws IOException {
        new StubEnv();
        Application app = RuntimeEnvironment.getApplication();
        // Only the pass-through is checked: whatever id is stored must reach the server unchanged
        // as the DEVICE_ID query parameter.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The client is built afresh, as at the start of a process on this device.
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
        // Cached services hold the old client, so they are cleared as well. Otherwise
        // createService could hand back a service built before the id was set.
        ReflectionHelpers.<Map<?, ?>>getStaticField(ApiClient.class, "services").clear();
        HttpUrl sent = ApiClient.createService(UserApi.class).getUser().execute().raw().request().url();
        assertEquals("9774d56d682e549c", sent.queryParameter("DEVICE_ID"));
    }

    @Test
    public void signedInElsewhereAsksToLogInAgain() throws IOException {
        StubEnv env = new StubEnv();
        env.signIn("10003");
        // Waits until the VIP state loaded after sign-in reports success before the session is
        // made stale.
        assertTrue(StubEnv.await(() -> Resource.isSuccess(VipStateManager.getInstance().getVipLiveData().getValue())));
        // The same account signs in on another device.
        env.post(null, "api/user/login", "userId", "10003", "password", "host10003");

        // The stored authKey no longer matches the account's current login, so the server answers
        // 1005 and the client drops the stored user.
        assertEquals(1005, ApiClient.createService(UserApi.class).getRemaining().execute().body().getErrorCode());
        assertNull(UserSessionManager.getUserBean());
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(StubEnv.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.login_need_re_login_text), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Once the session is gone, later expired answers open nothing more.
        ApiClient.createService(UserApi.class).getRemaining().execute();
        // Polling a condition that is never true acts as a plain 200 ms wait, giving a late
        // handler time to start an activity if it were going to.
        StubEnv.await(() -> false, 200);
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
