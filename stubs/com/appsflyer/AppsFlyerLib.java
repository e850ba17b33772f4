// Stand-in for AppsFlyer's AppsFlyerLib (com.appsflyer:af-android-sdk 5.x, an attribution/ad service):
// keeps its settings and the tracked events in memory and logs them; nothing leaves the machine.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    /**
     * A new random id on each process start. The library keeps its id across launches.
     */
    private final String uid = UUID.randomUUID().toString();
    private final List<String> events = new ArrayList<>();
    private boolean debugLog;
    private String customerUserId;
    private String devKey;
    private boolean tracking;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    /**
     * Ignores the flag, which the library uses to allow IMEI collection.
     */
    public void setCollectIMEI(boolean collect) {
    }

    /**
     * The listener is dropped, so no conversion data ever reaches it as it would in the library.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void startTracking(Application application) {
        tracking = devKey != null;
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!tracking) {
            return;
        }
        events.add(eventName + " " + new HashMap<>(eventValues == null ? new HashMap<>() : eventValues));
        if (debugLog) {
            Log.d("AppsFlyer", "event " + eventName + " " + eventValues + " user " + customerUserId);
        }
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }

    /** Events tracked so far, each as "name {values}", oldest first. */
    public synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(events);
    }
}
