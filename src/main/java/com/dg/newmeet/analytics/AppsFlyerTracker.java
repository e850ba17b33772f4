/*
 * Sends events to the AppsFlyer SDK. init configures and starts tracking at most once per process.
 * report forwards named events only after init has run, adding the app version pair and the
 * current user id to each one.
 */
package com.dg.newmeet.analytics;

import com.appsflyer.AppsFlyerLib;
import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.utils.Logger;

import sdk.core.SdkCore;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {
  private static boolean initialized;

  public static void init() {
    if (initialized) {
      return;
    }
    // The flag is set before the SDK calls, so a later init returns early even if this one threw
    // partway through.
    initialized = true;
    AppsFlyerLib af = AppsFlyerLib.getInstance();
    af.setDebugLog(false);
    af.setCustomerUserId(SdkCore.getCustomerId(MeetApp.getAppContext()));
    af.setCollectIMEI(false);
    af.init("YOUR_APPSFLYER_DEV_KEY", null, MeetApp.getAppContext());
    af.startTracking(MeetApp.getApp());
  }

  public static void report(String key, Map<String, Object> data) {
    if (!initialized) {
      return;
    }
    if (data == null) {
      data = new HashMap();
    }
    // These keys are written into the caller's map itself, replacing any entries with the same
    // names.
    data.put("key_vername", "1.1.4");
    data.put("key_vercode", 467);
    data.put("k_us", UserSessionManager.getUserId());
    AppsFlyerLib.getInstance().trackEvent(MeetApp.getAppContext(), key, data);
    Logger.info("AppsFlyerHelper", "report af event, key: " + key + ", data: " + data);
  }
}
