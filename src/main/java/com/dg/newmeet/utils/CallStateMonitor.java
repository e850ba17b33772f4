/*
 * Watches phone call state through a PhoneStateListener registered with TelephonyManager. The
 * listener keeps flags that tell an incoming call from an outgoing one and records when the latest
 * ringing or offhook state began. Ringing posts an integer event through EventPoster. A return to
 * idle builds a bundle with the number and the elapsed time, then resets the flags for the next
 * call.
 */
package com.dg.newmeet.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.im.helper.EventPoster;

public class CallStateMonitor {
    private CallStateListener listener;

    public CallStateMonitor(Context context) {
    }

    public void startListening() {
        TelephonyManager telephonyManager = (TelephonyManager) MeetApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service nothing is registered and listener stays null.
        if (telephonyManager == null) {
            return;
        }
        this.listener = new CallStateListener();
        telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private class CallStateListener extends PhoneStateListener {
        /**
         * In SystemClock.elapsedRealtime milliseconds; 0 until the first ringing or offhook state.
         */
        private long callStartTime = 0;
        private boolean isAnswered = false;
        private boolean isIncoming = false;
        private boolean isOutgoingPending = false;

        private CallStateListener() {
        }

        private void reportRinging() {
            EventPoster.postInteger(7);
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Offhook after ringing marks an answered incoming call, and offhook without ringing is
            // treated as outgoing.
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                if (state != TelephonyManager.CALL_STATE_RINGING) {
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (this.isIncoming) {
                            this.callStartTime = SystemClock.elapsedRealtime();
                            this.isAnswered = true;
                            this.isIncoming = false;
                        } else {
                            this.callStartTime = SystemClock.elapsedRealtime();
                            this.isOutgoingPending = true;
                        }
                    }
                } else {
                    this.isIncoming = true;
                    this.callStartTime = SystemClock.elapsedRealtime();
                    reportRinging();
                }
            } else {
                // Example: ringing at 10000 ms and idle at 25000 ms gives CALL_TIME 15000; an idle
                // with no earlier state measures from a start time of 0.
                long duration = SystemClock.elapsedRealtime() - this.callStartTime;
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    bundle.putString("phone_num", phoneNumber);
                }
                bundle.putLong("CALL_TIME", duration);
                // An incoming call, answered or missed, clears both incoming flags; otherwise a
                // pending outgoing call clears its own flag.
                if (this.isAnswered || this.isIncoming) {
                    this.isIncoming = false;
                    this.isAnswered = false;
                } else if (this.isOutgoingPending) {
                    this.isOutgoingPending = false;
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        bundle.putString("phone_num", phoneNumber);
                    }
                }
            }
        }
    }
}
