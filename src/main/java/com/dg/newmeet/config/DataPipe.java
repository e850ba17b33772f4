/*
 * Stores remotely pushed JSON configs and rebuilds objects from them. register subscribes an id
 * through SdkCore.observe with one shared listener. That listener saves each non-empty payload to
 * ConfigPrefs under its id and forwards it to that id's own listener, if any. load parses the
 * stored JSON with Gson, so callers get the latest payload, or defaults before any has arrived.
 */
package com.dg.newmeet.config;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.utils.Logger;
import com.google.gson.Gson;

import sdk.core.SdkCore;

import java.util.HashMap;
import java.util.Map;

public class DataPipe {

  /**
   * Holds at most one listener per id; a later non-null registration replaces the earlier one.
   */
  private static Map<String, SdkCore.ChangeListener> listeners = new HashMap();

  private static SdkCore.ChangeListener changeListener =
      new SdkCore.ChangeListener() {
        @Override
        public void onChanged(String id, String json) {
          String process = MeetApp.getProcessName(Process.myPid());
          Log.d("datapipe", "processName : " + process);
          // Empty payloads are dropped, so the previously stored config stays in effect.
          if (TextUtils.isEmpty(json)) {
            return;
          }
          // The old value is read before it is overwritten, so a first arrival can be detected
          // below.
          String last = ConfigPrefs.getString(id, null);
          ConfigPrefs.putString(id, json);
          SdkCore.ChangeListener listener = listeners.get(id);
          if (listener != null) {
            listener.onChanged(id, json);
          }
          // Reports only when nothing was stored before for the feature config id and the callback
          // runs in the process named after the package, so other processes don't report it.
          if (TextUtils.isEmpty(last)
              && TextUtils.equals(id, "5e413281e4b01e7351118278")
              && TextUtils.equals(process, MeetApp.getAppContext().getPackageName())) {
            AppsFlyerTracker.report("act_datapipe_succ", new HashMap<String, Object>());
          }
        }
      };

  @FunctionalInterface
  public interface DefaultProvider<T> {
    T provide();
  }

  public static <T> T load(String id, Class<T> clz) {
    String json = ConfigPrefs.getString(id, null);
    // With nothing stored, a fresh instance keeps the class's field initializers. A class with no
    // accessible no-argument constructor yields null instead.
    if (TextUtils.isEmpty(json)) {
      try {
        return clz.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        Logger.debug("datapipe", e.getMessage());
        return null;
      }
    }

    try {
      return new Gson().fromJson(json, clz);
    } catch (Exception e) {
      return null;
    }
  }

  public static <T> T load(String id, Class<T> clz, DefaultProvider<T> provider) {
    Object object = load(id, clz);
    // isInstance is false for null, so both null results from load fall through to the provider.
    if (clz.isInstance(object)) {
      return (T) object;
    }
    return provider.provide();
  }

  public static void register(String id) {
    register(id, null);
  }

  public static void register(String id, SdkCore.ChangeListener listener) {
    if (listener != null) {
      listeners.put(id, listener);
    }
    SdkCore.observe(id, changeListener);
  }

  /**
   * Registers with no per-id listener, so updates are only stored and take effect on the next
   * load.
   */
  public static void registerAll() {
    // feature config
    register("5e413281e4b01e7351118278");
    // charge config
    register("5e9979f3e4b01e73511182b5");
    // vip config
    register("5ebbbf05e4b01e73511182d4");
    // app start ad config
    register("5ecf9623e4b01e73511182d5");
  }
}
