/*
 * Keeps the current user's VIP status in one LiveData, refetched on request or when what it holds
 * is absent, failed or read from cache. Values pushed through updateVipInfo are also saved as JSON
 * in ConfigPrefs under a per-user key, which loadCachedVipInfo reads back.
 */
package com.dg.newmeet.vip.state;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dg.newmeet.network.NetworkOnlyResource;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.vip.state.model.VipInfo;
import com.google.gson.Gson;

public class VipStateRepository {

    private MutableLiveData<Resource<VipInfo>> vipLiveData;

    VipStateRepository() {
    }

    private void cacheVipInfo(final VipInfo vipInfo) {
        // Appending the user id keeps a separate copy per account.
        ConfigPrefs.putString("kubslc" + UserSessionManager.getUserId(), new Gson().toJson(vipInfo));
    }

    private boolean isVipDataStale() {
        return vipLiveData == null || vipLiveData.getValue() == null
                || vipLiveData.getValue().getStatus() == Resource.Status.ERROR
                || (vipLiveData.getValue().getStatus() == Resource.Status.SUCCESS &&
                vipLiveData.getValue().getData().fromCache);
    }

    public LiveData<Resource<VipInfo>> getVipLiveData(boolean refresh) {
        if (refresh || isVipDataStale()) {
            if (TextUtils.isEmpty(UserSessionManager.getUserId())) {
                // With an empty user id no request is made; the error resource stored here counts
                // as stale on the next call.
                return vipLiveData = new MutableLiveData<>(Resource.error(null, ""));
            }
            fetchVipFromServer();
        }
        return vipLiveData;
    }

    public VipInfo loadCachedVipInfo() {
        // A missing entry parses from {} into a VipInfo with every flag false.
        final String json = ConfigPrefs.getString("kubslc" + UserSessionManager.getUserId(), "{}");
        VipInfo vipInfo = new Gson().fromJson(json, VipInfo.class);
        vipInfo.fromCache = true;
        return vipInfo;
    }

    public void updateVipInfo(VipInfo vipInfo) {
        vipLiveData.setValue(Resource.success(vipInfo));
        cacheVipInfo(vipInfo);
    }

    public void fetchVipFromServer() {
        // Each fetch swaps in a new LiveData object, so observers of an earlier one receive
        // nothing from it.
        vipLiveData = NetworkOnlyResource.fetch(UserApi.class, UserApi::isPaid);
    }


}
