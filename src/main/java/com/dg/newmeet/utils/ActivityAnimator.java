/*
 * Sets the enter and exit animations of an activity transition through
 * Activity.overridePendingTransition, with one method for each transition style. Every method
 * first logs and returns on a null activity. It then builds a runnable that applies its animation
 * pair, and runs it at once on the main thread or posts it there through MainThreadExecutor from
 * any other thread. A resource id of 0 on either side means that side of the transition has no
 * animation. overridePendingTransition only changes the transition pending from the latest
 * startActivity or finish.
 */
package com.dg.newmeet.utils;

import android.app.Activity;

import com.dg.newmeet.utils.thread.MainThreadExecutor;
import com.videochat.livechat.wemeet.R;

public class ActivityAnimator {
    /**
     * Log tag passed to Logger for the null-activity messages.
     */
    public static final String TAG = "s";

    /**
     * Animation pair for closing a page: meet_page_left_enter for the page being revealed and
     * meet_page_right_leave for the finishing page.
     */
    public static void pageFinish(final Activity activity) {
        if (activity == null) {
            // The new Throwable is never thrown; it only gives the log line a stack trace that
            // shows which caller passed null.
            Logger.infoWithThrowable(TAG, "ERROR: pageFinish null activity with animation", new Throwable());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_left_enter, R.anim.meet_page_right_leave);
            }
        };
        // On the main thread the override applies before this method returns; from any other
        // thread it runs later, whenever the main looper reaches the posted runnable.
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            MainThreadExecutor.runOnUiThread(runnable);
        }
    }

    /**
     * Enter animation 0, so the revealed page appears without animation and only the finishing
     * page animates out.
     */
    public static void pageFinishDown(final Activity activity) {
        if (activity == null) {
            Logger.infoWithThrowable(TAG, "ERROR: pageFinishDown null activity with animation", new Throwable());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(0, R.anim.meet_page_finish_down_leave);
            }
        };
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            MainThreadExecutor.runOnUiThread(runnable);
        }
    }

    /**
     * Same shape as pageFinishDown: no enter animation, and only the finishing page fades out.
     */
    public static void pageFinishFade(final Activity activity) {
        if (activity == null) {
            Logger.infoWithThrowable(TAG, "ERROR: pageFinishFade null activity with animation", new Throwable());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(0, R.anim.meet_page_fade_out);
            }
        };
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            MainThreadExecutor.runOnUiThread(runnable);
        }
    }

    /**
     * No enter animation; the finishing page leaves with meet_page_finish_up_leave.
     */
    public static void pageFinishUp(final Activity activity) {
        if (activity == null) {
            Logger.infoWithThrowable(TAG, "ERROR: pageFinishUp null activity with animation", new Throwable());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(0, R.anim.meet_page_finish_up_leave);
            }
        };
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            MainThreadExecutor.runOnUiThread(runnable);
        }
    }

    /**
     * Animation pair for opening a page: the new page enters with meet_page_right_enter while the
     * current one leaves with meet_page_left_leave.
     */
    public static void pageStart(final Activity activity) {
        if (activity == null) {
            Logger.infoWithThrowable(TAG, "ERROR: pageStart null activity with animation", new Throwable());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_right_enter, R.anim.meet_page_left_leave);
            }
        };
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            MainThreadExecutor.runOnUiThread(runnable);
        }
    }

    /**
     * Exit animation 0, so the current page stays in place while the new page enters with
     * meet_page_down_enter.
     */
    public static void pageStartDown(final Activity activity) {
        if (activity == null) {
            Logger.infoWithThrowable(TAG, "ERROR: pageStartDown null activity with animation", new Throwable());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_down_enter, 0);
            }
        };
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            MainThreadExecutor.runOnUiThread(runnable);
        }
    }

    /**
     * Only the new page animates, fading in over the current page, which gets exit animation 0.
     */
    public static void pageStartFade(final Activity activity) {
        if (activity == null) {
            Logger.infoWithThrowable(TAG, "ERROR: pageFinishFade null activity with animation", new Throwable());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_fade_in, 0);
            }
        };
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            MainThreadExecutor.runOnUiThread(runnable);
        }
    }

    /**
     * Both sides animate here, unlike the other up and down variants, which leave one side at 0.
     */
    public static void pageStartUp(final Activity activity) {
        if (activity == null) {
            Logger.infoWithThrowable(TAG, "ERROR: pageStartUp null activity with animation", new Throwable());
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_up_enter, R.anim.meet_page_up_leave);
            }
        };
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            MainThreadExecutor.runOnUiThread(runnable);
        }
    }
}
