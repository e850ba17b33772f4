/*
 * Tracks app-wide activity state through one ActivityLifecycleCallbacks that register() installs
 * on MeetApp. It keeps a list of created, not yet destroyed activities, a count of started
 * activities, and a weak reference to the resumed one. Start and stop move foregroundCount.
 * Listeners hear true when it goes from 0 to 1 and false when it goes from 1 to 0, so moving
 * between the app's own activities causes no notification. Until register() runs, the counts stay
 * at zero and isInForeground returns false.
 */
package com.dg.newmeet.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dg.newmeet.MeetApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ForegroundChecker {
    private static final String TAG = "ForegroundChecker";
    /**
     * Notified in list order; null entries are skipped.
     */
    private static List<ForegroundListener> listeners = new ArrayList<>();
    /**
     * Holds strong references until each activity's onActivityDestroyed removes it.
     */
    private static List<Activity> activities = new ArrayList();
    /**
     * Activities created minus activities destroyed.
     */
    private static int aliveCount = 0;
    /**
     * Activities started minus activities stopped; greater than zero means the app is in the
     * foreground.
     */
    private static int foregroundCount = 0;
    /**
     * Weak, so a reference held here does not keep an activity alive; set on resume and cleared
     * when that same activity pauses.
     */
    public static WeakReference<Activity> foregroundActivity = null;

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    private static void notifyListeners(boolean foreground) {
        for (ForegroundListener listener : listeners) {
            if (listener != null) {
                listener.onForegroundChanged(foreground);
            }
        }
    }
    private static void logLifecycle(String event, Activity activity) {
    }
    static void onForegroundEntered() {
        incrementForeground();
    }
    static void onForegroundExited() {
        decrementForeground();
    }
    public static Activity getForegroundActivity() {
        WeakReference<Activity> weakReference = foregroundActivity;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }
    /**
     * Example: going from 1 to 0 notifies listeners with false; going from 0 to -1 means a stop
     * arrived without a matching start and is logged as an error.
     */
    private static void decrementForeground() {
        int previous = foregroundCount;
        foregroundCount = previous - 1;
        if (previous == 1) {
            notifyListeners(false);
        }
        if (foregroundCount <= -1) {
            Logger.error(TAG, "ERROR: foreground is negative(" + foregroundCount + ")!");
        }
    }
    public static void finishAllActivities() {
        // finish() only requests destruction; removal from the list happens later in
        // onActivityDestroyed, so the list does not shrink during this loop.
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
    private static void incrementForeground() {
        int previous = foregroundCount;
        foregroundCount = previous + 1;
        if (previous == 0) {
            notifyListeners(true);
        }
    }
    public static void register() {
        MeetApp.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                ForegroundChecker.activities.add(activity);
                ForegroundChecker.logLifecycle("onActivityCreated", activity);
                ForegroundChecker.aliveCount = ForegroundChecker.aliveCount + 1;
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
                ForegroundChecker.logLifecycle("onActivityDestroyed", activity);
                ForegroundChecker.aliveCount = ForegroundChecker.aliveCount - 1;
                ForegroundChecker.activities.remove(activity);
            }
            @Override
            public void onActivityPaused(Activity activity) {
                ForegroundChecker.logLifecycle("onActivityPaused", activity);
                // Clears only when the paused activity is the one recorded, so a pause never wipes
                // a reference set by another activity's resume.
                if (ForegroundChecker.foregroundActivity != null && activity.equals(ForegroundChecker.foregroundActivity.get())) {
                    ForegroundChecker.foregroundActivity = null;
                }
            }
            @Override
            public void onActivityResumed(Activity activity) {
                ForegroundChecker.logLifecycle("onActivityResumed", activity);
                ForegroundChecker.foregroundActivity = new WeakReference<>(activity);
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                ForegroundChecker.logLifecycle("onActivitySaveInstanceState", activity);
            }
            @Override
            public void onActivityStarted(Activity activity) {
                ForegroundChecker.onForegroundEntered();
                ForegroundChecker.logLifecycle("onActivityStarted", activity);
            }
            @Override
            public void onActivityStopped(Activity activity) {
                ForegroundChecker.onForegroundExited();
                ForegroundChecker.logLifecycle("onActivityStopped", activity);
            }
        });
    }
    /**
     * True while at least one activity is between onStart and onStop.
     */
    public static boolean isInForeground() {
        return foregroundCount > 0;
    }
}
