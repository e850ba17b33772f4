/*
 * Schedules a periodic WorkManager job that reports the user as online to the server. The
 * singleton initializes WorkManager with a default configuration. scheduleHeartWork enqueues
 * HeartWorker as unique work named "HeartWorker", and cancelHeartWork cancels it by that name.
 * Each run of HeartWorker starts a Timer that sends up to seven status updates. Each update tells
 * the server whether it falls on a different day than the stored exit time.
 */
package com.dg.newmeet.network;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.utils.DateUtils;
import com.dg.newmeet.utils.Logger;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PeriodicManager {

    private static volatile PeriodicManager instance;

    /**
     * Uses double-checked locking, and the volatile field keeps other threads from seeing a partly
     * built instance.
     */
    public static PeriodicManager getInstance(){
        if (instance == null){
            synchronized (PeriodicManager.class){
                if (instance == null){
                    instance = new PeriodicManager();
                }
            }
        }
        return instance;
    }

    private PeriodicManager() {
        // Errors are swallowed, such as WorkManager having been initialized already.
        try {
            WorkManager.initialize(MeetApp.getAppContext(),
                    new Configuration.Builder().build());
        } catch (Exception e) {
        }
    }

    public void cancelHeartWork(){
        try {
            WorkManager.getInstance(MeetApp.getAppContext()).cancelUniqueWork("HeartWorker");
        } catch (Exception e){
        }
    }
    public void scheduleHeartWork() {
        try {
            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = builder.build();
            // Runs at the library's minimum periodic interval and only with a connected network.
            // With REPLACE, a new call replaces any pending schedule of the same name.
            PeriodicWorkRequest.Builder workRequestBuilder = new PeriodicWorkRequest.Builder(HeartWorker.class,
                    PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            workRequestBuilder.setConstraints(constraints);
            PeriodicWorkRequest workRequest = workRequestBuilder.build();
            WorkManager.getInstance(MeetApp.getAppContext()).enqueueUniquePeriodicWork("HeartWorker", ExistingPeriodicWorkPolicy.REPLACE,workRequest);
        } catch (Exception e){
        }
    }

    public static class HeartWorker extends Worker {
        private Timer timer = new Timer();
        /**
         * Shared between timer ticks, which all run on the Timer's single thread.
         */
        private int reportCount = 0;

        public HeartWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public ListenableWorker.Result doWork() {
            Logger.info("PeriodicManager", "HeartWorker doWork");
            try {
                // Ticks start at once and repeat at a fixed rate on the Timer's thread. doWork
                // returns success as soon as the timer is scheduled, without waiting for any tick.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        reportHeartbeat();
                    }
                }, 0, 128571);
            } catch (Exception e) {
                return ListenableWorker.Result.failure();
            }
            return ListenableWorker.Result.success();
        }

        private void reportHeartbeat() {
            // After seven counted ticks, the next tick stops the timer, so one run makes at most
            // seven reports.
            if (reportCount >= 7) {
                if (timer != null) {
                    timer.cancel();
                }
                return;
            }
            // With no stored exit time (-1), every report counts as a new day.
            boolean isCrossDay = true;
            long latestTime = UserSessionManager.getExitTime();
            if (latestTime != -1L) {
                Calendar calendarExit = Calendar.getInstance();
                calendarExit.setTimeInMillis(latestTime);
                Calendar calendar = Calendar.getInstance();
                isCrossDay = !DateUtils.isSameDay(calendarExit, calendar);
            }
            // This tick counts toward the seven too, so the timer still ends.
            if (TextUtils.isEmpty(UserSessionManager.getAuthKey())) {
                Logger.info("HeartWorker", "auth is null, start report heart");
                reportCount++;
                return;
            }
            Logger.info("HeartWorker", "start report heart");
            // isCrossDay is reassigned above, so the callback needs this final copy.
            boolean changed = isCrossDay;
            ApiClient.createService(UserApi.class)
                    .updateUserStatus("online", isCrossDay)
                    .enqueue(new Callback<DataResponse>() {
                        @Override
                        public void onResponse(Call<DataResponse> call, Response<DataResponse> response) {
                            // The exit time is refreshed only when a report flagged as a new day
                            // gets any HTTP response, so later same-day reports send false. A
                            // failed call leaves it unchanged, and the next tick flags the day
                            // again.
                            if (changed) {
                                UserSessionManager.setExitTime(System.currentTimeMillis());
                            }
                        }

                        @Override
                        public void onFailure(Call<DataResponse> call, Throwable t) {

                        }
                    });
            // Counted right after enqueueing, whatever the call's outcome.
            reportCount++;
        }
    }

}
