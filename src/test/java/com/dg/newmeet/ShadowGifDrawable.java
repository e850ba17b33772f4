/*
 * Robolectric shadows that let GifDrawable run on the JVM host. The native library load is
 * skipped, every GIF reports one 1x1 frame lasting DURATION_MS, and start() schedules completion
 * on the main looper. Completion is posted with a delay, so it fires only when a test moves the
 * main looper's clock past one second, for example through StubEnv.await.
 */
package com.dg.newmeet;

import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

/**
 * The GIF library decodes in native code, which the JVM host can't load: this shadow stands in
 * for the decoder. A GIF is 1x1 and plays for one second; start() ends its loop then, telling the
 * drawable's animation listeners.
 */
@Implements(value = GifDrawable.class, isInAndroidSdk = false)
public class ShadowGifDrawable extends ShadowDrawable {
    /**
     * Used both by getDuration and by the delay in start(), so the reported length and the
     * completion time agree.
     */
    static final int DURATION_MS = 1000;

    /**
     * Robolectric injects the GifDrawable this shadow belongs to; start() reads its listeners from
     * it.
     */
    @RealObject
    private GifDrawable real;

    @Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
    public static class ShadowLibraryLoader {
        /**
         * The empty body replaces the library load, so no native code is loaded.
         */
        @Implementation
        protected static void loadLibrary() {
        }
    }

    @Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
    public static class ShadowGifInfoHandle {
        /**
         * Accepts the descriptor and keeps nothing from it, so no file is read.
         */
        @Implementation
        protected void __constructor__(AssetFileDescriptor afd) {
        }

        @Implementation
        protected int getWidth() {
            return 1;
        }

        @Implementation
        protected int getHeight() {
            return 1;
        }

        @Implementation
        protected int getDuration() {
            return DURATION_MS;
        }

        @Implementation
        protected int getNumberOfFrames() {
            return 1;
        }
    }

    @Implementation
    protected void start() {
        // Each call posts its own completion, so starting twice notifies the listeners twice.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The drawable keeps its listeners in the private mListeners field, read by reflection
            // when the completion fires. Listeners added after start() but before the second is up
            // are therefore told too.
            Collection<AnimationListener> listeners = ReflectionHelpers.getField(real, "mListeners");
            for (AnimationListener listener : listeners) {
                // Passes 0 as the loop number.
                listener.onAnimationCompleted(0);
            }
        }, DURATION_MS);
    }

    @Implementation
    protected void stop() {
    }

    @Implementation
    protected void recycle() {
    }
}
