/*
 * Keeps the last price config fetched from the server in one static field, and adds a device
 * memory check. loadPriceConfig requests the common config on an IO thread and handles the answer
 * on the main thread. It stores the data only when the answer is successful and carries data, then
 * reports to an optional callback; refreshConfig is the same load with no callback. getPriceConfig
 * returns whatever the last successful load stored, so callers must allow for null until then.
 */
package com.dg.newmeet.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.ResponseCallback;
import com.dg.newmeet.network.ServerException;
import com.dg.newmeet.network.api.ConfigApi;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PriceConfig;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds the server's common config (api/config/common), which carries the video call price. It
 * stays null until the first successful load.
 */
public final class CommonConfigUtil {

    /**
     * Only the observer below writes this, on the main thread; a failed load leaves the previous
     * value in place.
     */
    private static PriceConfig priceConfig;

    public static PriceConfig getPriceConfig() {
        return priceConfig;
    }

    public static void refreshConfig() {
        loadPriceConfig(null);
    }

    /**
     * The callback, if any, runs on the main thread; the held config changes only on success.
     */
    public static void loadPriceConfig(ResponseCallback<PriceConfig> callback) {
        // Each call starts its own request; when two loads overlap, both write the field and the
        // answer handled last wins.
        ApiClient.createService(ConfigApi.class).getCommonConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse<PriceConfig>>() {
                    @Override
                    public void onNext(DataResponse<PriceConfig> response) {
                        // All three checks must pass; a successful answer whose data is null
                        // counts as a failure and leaves the field unchanged.
                        if (response != null && response.isSuccess() && response.data != null) {
                            priceConfig = response.data;
                            if (callback != null) {
                                callback.onSuccess(priceConfig);
                            }
                        } else if (callback != null) {
                            // A null answer becomes a ServerException with code -1 and the message
                            // "empty response"; otherwise the server's own code and message are
                            // passed on.
                            callback.onFailure(new ServerException(response != null ? response.getErrorCode() : -1,
                                    response != null ? response.getErrorMessage() : "empty response"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport and parsing errors reach the callback unchanged; with no
                        // callback they are dropped.
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                });
    }

    /**
     * True unless the device reports itself as low on memory.
     */
    public static boolean isGradeFine() {
        ActivityManager manager = (ActivityManager) MeetApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as fine, so only a device that reports low RAM gives
        // false.
        return manager == null || !manager.isLowRamDevice();
    }
}
