/*
 * Process-wide holder of a trial state with weakly held listeners. update takes a positive number,
 * stores it with the current time in ConfigPrefs under kstr, swaps in a disabled state and
 * notifies listeners on the main thread. The first state is always enabled, so within one process
 * only the first valid update takes effect and later calls return at once.
 */
package com.dg.newmeet.network;

import android.text.TextUtils;

import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.utils.thread.MainThreadExecutor;

import java.util.WeakHashMap;

public class TrialManager {
    private volatile TrialState state = new TrialState();

    /**
     * Keys are held weakly, so a listener nothing else references drops out. notifyListeners walks
     * the keys on the main thread.
     */
    private WeakHashMap<StateListener, Object> listeners = new WeakHashMap<>();

    private TrialManager() {
    }

    public static TrialManager getInstance() {
        return Holder.INSTANCE;
    }

    private void notifyListeners() {
        for (StateListener listener : listeners.keySet()) {
            if (listener != null) listener.onChanged(state);
        }
    }

    public void update(String kstr) {
        if (!state.enabled) return;
        long k = 0;
        try {
            k = Long.parseLong(kstr);
        } catch (Exception ignored) {}
        // Parse failures leave k at 0, so "abc", "0" and "-5" are all ignored.
        if (k<=0) return;
        state = new TrialState(k, System.currentTimeMillis());
        MainThreadExecutor.runOnUiThread(this::notifyListeners);
    }

    private static class TrialState {
        private boolean enabled = true;

        TrialState() {
            String s = ConfigPrefs.getString("kstr", null);
            if (!TextUtils.isEmpty(s)) {
                String[] splits = s.split(",");
                if (splits.length == 2) {
                    try {
                        Long.parseLong(splits[0]);
                        Long.parseLong(splits[1]);
                        return;
                    } catch (Exception ignored) {
                    }

                }
            }
            System.currentTimeMillis();
        }

        TrialState(long k, long v) {
            ConfigPrefs.putString("kstr", k + "," + v);
            enabled = false;
        }

    }

    public interface StateListener {
        void onChanged(TrialManager.TrialState state);
    }

    private static class Holder {
        private final static TrialManager INSTANCE = new TrialManager();

    }

}
