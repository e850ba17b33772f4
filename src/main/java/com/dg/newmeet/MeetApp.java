/*
 * Boots the process. On creation the app stores itself as the static instance that getInstance,
 * getApp, getAppContext and getContext all return. It then sets up, in a fixed order, image
 * loading, install preferences, the database, foreground tracking, analytics, config pipes, IM,
 * call and order listeners, and benefits. The periodic heartbeat is scheduled only when a session
 * auth key already exists.
 */
package com.dg.newmeet;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.config.DataPipe;
import com.dg.newmeet.greendao.DatabaseManager;
import com.dg.newmeet.im.ImClient;
import com.dg.newmeet.im.VideoChatController;
import com.dg.newmeet.network.PeriodicManager;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.baby.OrderNotifier;
import com.dg.newmeet.ui.benefit.BenefitRepository;
import com.dg.newmeet.utils.CallStateMonitor;
import com.dg.newmeet.utils.ForegroundChecker;
import com.dg.newmeet.utils.PreferenceDefaults;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The application: holds the process-wide context and starts the parts that nothing else starts.
 */
public class MeetApp extends Application {

    /**
     * Null until onCreate runs, so every static getter and getProcessName return or use null
     * before then.
     */
    private static MeetApp instance;

    public static MeetApp getInstance() {
        return instance;
    }

    public static Application getApp() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Name of the process with the given pid, or null when it is not one of this app's.
     */
    public static String getProcessName(int pid) {
        // Scans the running process list for a matching pid. Because it goes through instance, it
        // can only be called after onCreate.
        ActivityManager am = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any initializer below runs, so that code can already reach the context
        // through the static getters.
        instance = this;
        // Java memory chunks and transcoder, native code off, so the pipeline needs no native libraries.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).experiment().setNativeCodeDisabled(true).build());
        PreferenceDefaults.initFirstInstallVersion();
        DatabaseManager.init(this);
        ForegroundChecker.register();
        AppsFlyerTracker.init();
        StatReporter.reportStart(this);
        DataPipe.registerAll();
        // Without an auth key no heartbeat work is scheduled here, so a logged-out launch runs
        // none.
        if (UserSessionManager.hasAuthKey()) {
            PeriodicManager.getInstance().scheduleHeartWork();
        }
        ImClient.init(this);
        VideoChatController.listenVideoChatMessages();
        VideoChatController.checkCancelOrEndCall();
        OrderNotifier.registerOrderListener();
        new CallStateMonitor(this).startListening();
        BenefitRepository.checkAndLoad();
    }
}
