/*
 * Schedules work on the main thread through one shared Handler bound to the main looper, and runs
 * background work on one cached thread pool shared by the whole app. runOnUiThread runs inline
 * when already on the main thread. post and postDelayed always queue, so their work runs only
 * after the current main-thread task finishes.
 */
package com.dg.newmeet.utils.thread;

import android.os.Handler;
import android.os.Looper;

import com.dg.newmeet.utils.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread through one Handler, and background work on a shared pool.
 */
public class MainThreadExecutor {

    /**
     * Bound to the main looper when the class loads, so posting works from any thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads as tasks arrive and reuses idle ones, so runAsync never waits
     * behind a fixed number of workers.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    /**
     * Runs at once when already on the main thread, otherwise posts.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (ThreadUtils.isMainThread()) {
            // Running inline means this work happens before anything already queued on the main
            // looper, unlike post.
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // Handler delays are measured on the uptime clock, so time the device spends in deep sleep
        // does not count.
        handler.postDelayed(runnable, delayMillis);
    }

    public static void runAsync(Runnable runnable) {
        background.execute(runnable);
    }
}
