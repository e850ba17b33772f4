/*
 * Writes to logcat under the single tag "NewMeet", prefixing each message with the thread name and
 * the caller's tag. The enabled flag starts false, so until setEnabled(true) only error() produces
 * output.
 */
package com.dg.newmeet.utils;

import android.util.Log;

/**
 * Log Printing Tool Class
 */
public class Logger {
    private static boolean enabled = false;

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d("NewMeet", buildMessage(tag, message));
        }
    }
    public static void error(String tag, String message) {
        Log.e("NewMeet", buildMessage(tag, message));
    }
    public static void info(String tag, String message) {
        if (enabled) {
            Log.i("NewMeet", buildMessage(tag, message));
        }
    }

    /**
     * Writes the message and then walks the cause chain, printing each throwable's message and
     * every stack frame as a separate error line; it does nothing while disabled, unlike error().
     */
    public static void logException(String tag, String message, Throwable throwable) {
        if (enabled) {
            error(tag, message);
            while (throwable != null) {
                error(tag, throwable.getMessage());
                StackTraceElement[] stackTrace = throwable.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTrace) {
                    error(tag, "\t" + stackTraceElement.toString());
                }
                throwable = throwable.getCause();
            }
        }
    }
    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
    public static void infoWithThrowable(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.i("NewMeet", buildMessage(tag, message), throwable);
        }
    }
    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w("NewMeet", buildMessage(tag, message));
        }
    }
    private static String buildMessage(String tag, String message) {
        // Example: thread main, tag Net and message x give "{main}[Net] x".
        return "{" + Thread.currentThread().getName() + "}[" + tag + "] " + message;
    }
}
