/*
 * Keeps the repurchase dialog's per-user state in ConfigPrefs under keys ending with the current
 * user id, so each account has its own show count, last-show time and two 0/1 flags. The mark
 * methods set the flags to 1, and the boolean getters compare them against their default of 0. It
 * also loads the one-free product list from UserApi into a caller's LiveData and reads display
 * limits and the on/off switch from AppStartAdConfig.
 */
package com.dg.newmeet.vip.pay.repurchase;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.dg.newmeet.config.AppStartAdConfig;
import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.NoOpObserver;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * 复购弹窗的按用户存储的状态（展示次数、上次展示时间等）与商品拉取。
 */
public class RepurchasePrefs {

    public static void saveRepurchaseCount(int count) {
        ConfigPrefs.putInt("koudscoas" + UserSessionManager.getUserId(), count);
    }

    /**
     * Requests the "GETONEFREE" scene in the stored currency on an io thread and delivers results
     * on the main thread, where LiveData.setValue must be called. A null, failed or data-less
     * response is routed to onError, so the LiveData holds either SUCCESS or ERROR and never
     * LOADING.
     */
    public static void loadOneFreeProducts(MutableLiveData<Resource<List<VipProduct>>> liveData) {
        UserApi userApi = ApiClient.createService(UserApi.class);
        String currency = ConfigPrefs.getGpCurrency();
        userApi.getCurrencyByScene("GETONEFREE", currency)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpObserver<DataResponse<List<VipProduct>>>() {
                    @Override
                    public void onNext(DataResponse<List<VipProduct>> response) {
                        if (response == null || !response.isSuccess() || response.data == null) {
                            onError(new Throwable("response is no success ！"));
                            return;
                        }
                        liveData.setValue(Resource.success(response.data));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        liveData.setValue(Resource.error(null, error.getMessage()));
                    }
                });
    }

    public static void saveLastShowTime() {
        long now = System.currentTimeMillis();
        // Wall-clock milliseconds, compared in tryShowWithLimit against the configured interval in
        // hours.
        ConfigPrefs.putLong("koudstoas" + UserSessionManager.getUserId(), now);
    }

    public static boolean hasShownOnce() {
        // False until markAutoShowEnabled writes 1 for this user.
        return ConfigPrefs.getInt("koursoas" + UserSessionManager.getUserId(), 0) == 1;
    }

    public static int getShowCount() {
        return ConfigPrefs.getInt("koudscoas" + UserSessionManager.getUserId(), 0);
    }
    public static boolean shouldShowRepurchase() {
        // A user id with nothing stored reads 0, so each new account starts eligible for the first
        // show.
        return ConfigPrefs.getInt("koursoncdc"+UserSessionManager.getUserId(),0)==0;
    }
    public static void markFirstShownDone() {
        ConfigPrefs.putInt("koursoncdc"+UserSessionManager.getUserId(), 1);
    }
    public static long getLastShowTime() {
        // Defaults to 0, so a user with no recorded show passes the interval check at once.
        return ConfigPrefs.getLong("koudstoas" + UserSessionManager.getUserId(), 0L);
    }

    public static void markAutoShowEnabled() {
        ConfigPrefs.putInt("koursoas" + UserSessionManager.getUserId(), 1);
    }

    public static AppStartAdConfig getPayConfig() {
        // Loads the config again on every call; nothing is cached here.
        return AppStartAdConfig.load();
    }

    public static boolean isRepurchaseEnabled() {
        return getPayConfig().enabled;
    }
}
