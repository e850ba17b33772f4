/*
 * Singleton front for VIP status whose instance methods pass through to one VipStateRepository,
 * with getVipInfo falling back to the prefs copy when no live value is held. The static
 * observeFeatureAccess wires pay pages to the home view model: whenever its match flag turns true,
 * each successful VIP result from its match result opens the repurchase or main page.
 */
package com.dg.newmeet.vip.state;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.ui.HomeViewModel;
import com.dg.newmeet.ui.benefit.BenefitRepository;
import com.dg.newmeet.utils.callback.ValueCallback;
import com.dg.newmeet.vip.pay.PayRouter;
import com.dg.newmeet.vip.pay.repurchase.RepurchasePrefs;
import com.dg.newmeet.vip.state.model.VipInfo;

public class VipStateManager {

    private final static VipStateManager INSTANCE = new VipStateManager();
    private final VipStateRepository repository = new VipStateRepository();

    private VipStateManager() {
    }

    public static void observeFeatureAccess(HomeViewModel viewModel, AppCompatActivity lifecycleOwner) {
        // When isBabyUser is true, no observer is attached.
        if (UserSessionManager.isBabyUser()) {
            return;
        }
        if (RepurchasePrefs.hasShownOnce()) {
            viewModel.getMatchFlag().observe(lifecycleOwner, aBoolean -> {
                if (aBoolean) {
                    observeVipData(viewModel, lifecycleOwner, vipInfo -> PayRouter.showRepurchasePage(viewModel, vipInfo, lifecycleOwner));
                }
            });
        }
        if (BenefitRepository.isFirstVisitAnnounced()) {
            viewModel.getMatchFlag().observe(lifecycleOwner, aBoolean -> {
                if (aBoolean) {
                    observeVipData(viewModel, lifecycleOwner, vipInfo -> PayRouter.openMainPage(viewModel, vipInfo, lifecycleOwner));
                }
            });
        }
    }

    private static void observeVipData(HomeViewModel viewModel, AppCompatActivity lifecycleOwner, ValueCallback<VipInfo> callback) {
        LiveData<Resource<VipInfo>> vipLiveData = viewModel.getMatchResult();
        // Clearing this owner's observers first stops each true flag from stacking another result
        // observer; it removes every observer the owner has on this LiveData.
        vipLiveData.removeObservers(lifecycleOwner);
        vipLiveData.observe(lifecycleOwner, vipInfoResource -> {
            // Loading and error results are ignored.
            if (Resource.isSuccess(vipInfoResource)) {
                callback.onValue(vipInfoResource.getData());
            }
        });
    }

    public static VipStateManager getInstance() {
        return INSTANCE;
    }

    public LiveData<Resource<VipInfo>> getVipLiveData() {
        return fetchVipLiveData(false);
    }

    public LiveData<Resource<VipInfo>> fetchVipLiveData(boolean refresh) {
        return repository.getVipLiveData(refresh);
    }

    public void saveVipInfo(VipInfo vipInfo) {
        repository.updateVipInfo(vipInfo);
    }

    public VipInfo getVipInfo() {
        // getVipLiveData may first start a server fetch, when the held value is missing, failed or
        // from cache.
        VipInfo value = Resource.getValue(getVipLiveData());

        // With no live value, the prefs copy, marked fromCache, is returned instead.
        return value == null ? repository.loadCachedVipInfo() : value;
    }

    public void refresh() {
        repository.fetchVipFromServer();
    }
}
