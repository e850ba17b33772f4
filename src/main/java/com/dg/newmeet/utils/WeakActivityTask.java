/*
 * Offers a Runnable base class that holds its activity only weakly, so a delayed post does not
 * keep a closed screen in memory. The subclass work runs only while that activity is still alive
 * and not finishing.
 */
package com.dg.newmeet.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Delayed work bound to an activity without keeping it alive.
 */
public class WeakActivityTask {

    public abstract static class ActivityRunnable<A extends Activity> implements Runnable {
        /**
         * The weak reference lets the activity be collected while the runnable still waits in a
         * queue.
         */
        private final WeakReference<A> activityRef;

        public ActivityRunnable(A activity) {
            activityRef = new WeakReference<>(activity);
        }

        public A getActivity() {
            return activityRef.get();
        }

        /**
         * Skipped once the activity is gone or finishing.
         */
        @Override
        public final void run() {
            // Reading the reference once into a local keeps the activity strongly reachable for
            // the check and for all of runOnActivity, so it cannot be cleared halfway through.
            A activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                runOnActivity();
            }
        }

        /**
         * Runs on whichever thread calls run(); implementations reach the activity through
         * getActivity().
         */
        public abstract void runOnActivity();
    }
}
