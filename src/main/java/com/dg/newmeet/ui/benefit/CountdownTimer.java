/*
 * Counts down a fixed duration by posting a repeating message to a Handler, calling onTick with
 * the time left and onFinish once the end is reached. The end is fixed as an elapsedRealtime value
 * at start, so each tick recomputes the time left instead of adding up delays, and time spent
 * asleep still counts. Callbacks run on the given looper, or on a dedicated thread when none is
 * given. start, cancel and each message handling lock the timer, so a callback never overlaps a
 * cancel.
 */
package com.dg.newmeet.ui.benefit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Schedule a countdown until a time in the future, with
 * regular notifications on intervals along the way.
 *
 * Example of showing a 30 second countdown in a text field:
 *
 * <pre class="prettyprint">
 * new CountdownTimer(30000, 1000) {
 *
 *     public void onTick(long millisUntilFinished) {
 *         mTextField.setText("seconds remaining: " + millisUntilFinished / 1000);
 *     }
 *
 *     public void onFinish() {
 *         mTextField.setText("Completed");
 *     }
 * }.start();
 * </pre>
 *
 * The calls to {@link #onTick(long)} are synchronized to this object so that
 * one call to {@link #onTick(long)} won't ever occur before the previous
 * callback is complete.  This is only relevant when the implementation of
 * {@link #onTick(long)} takes an amount of time to execute that is significant
 * compared to the countdown interval.
 */
public abstract class CountdownTimer {

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long countdownInterval;
    /**
     * Duration in millis from {@link #start()} until the countdown is done.
     */
    private final long millisInFuture;
    /**
     * boolean representing if the timer was cancelled
     */
    private volatile boolean cancelled = false;
    /**
     * Created in the constructor, so cancel works even before start.
     */
    private final Handler handler;
    /**
     * The thread started for this timer when no looper was given; cancel() ends it.
     */
    private HandlerThread ownThread;
    /**
     * elapsedRealtime in millis when the countdown should stop.
     */
    private long stopTimeInFuture;

    public CountdownTimer(long millisInFuture, long countdownInterval) {
        this(millisInFuture, countdownInterval, null);
    }

    /**
     * @param millisInFuture    The number of millis in the future from the call
     *   to {@link #start()} until the countdown is done and {@link #onFinish()}
     *   is called.
     * @param countdownInterval The interval along the way to receive
     *   {@link #onTick(long)} callbacks.
     * @param looper            Looper to run the callbacks on; a new background
     *   thread is started when null, and cancel() ends it.
     */
    public CountdownTimer(long millisInFuture, long countdownInterval, Looper looper) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countdownInterval;
        Looper sub = null;
        if (looper == null) {
            ownThread = new HandlerThread("CountdownSubThread");
            ownThread.start();
            sub = ownThread.getLooper();
        } else {
            sub = looper;
        }
        handler = new Handler(sub) {

            @Override
            public void handleMessage(Message msg) {

                // Checked under the lock, so a message already taken from the queue does nothing
                // after cancel.
                synchronized (CountdownTimer.this) {
                    if (cancelled) {
                        return;
                    }

                    final long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0) {
                        onFinish();
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;
                        long delay;

                        // For the last partial interval, the next message is timed to the end: 100
                        // ms left and a 10 ms tick give a 90 ms delay, and the next handling sees
                        // 0 or less and calls onFinish.
                        if(millisLeft < countdownInterval) {
                            delay = millisLeft - lastTickDuration;
                            if (delay < 0) delay = 0;
                        } else {
                            // With a 250 ms interval, a 30 ms tick gives a 220 ms delay; a 600 ms
                            // tick gives -350, which adding the interval twice raises to 150,
                            // keeping ticks on interval boundaries.
                            delay = countdownInterval - lastTickDuration;
                            // special case: user's onTick took more than interval to
                            // complete, skip to next interval
                            while (delay < 0) delay += countdownInterval;
                        }

                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            }
        };
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        // Removes pending tick messages and quits the thread this timer started; quitSafely still
        // runs messages already due, which then see cancelled and return.
        cancelled = true;
        handler.removeMessages(1);
        if (ownThread != null) {
            ownThread.quitSafely();
        }
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    /**
     * Start the countdown.
     */
    public final synchronized CountdownTimer start() {
        cancelled = false;
        // A zero or negative duration calls onFinish at once on the calling thread, with no tick.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        // The first tick is immediate; handleMessage schedules the later ones.
        handler.sendMessage(handler.obtainMessage(1));
        return this;
    }


}
