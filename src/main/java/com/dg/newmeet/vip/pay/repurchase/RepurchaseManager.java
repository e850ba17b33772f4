/*
 * Singleton holding the one-free product LiveData shared by every repurchase dialog. getProducts
 * starts fetchProducts when needed, which first runs BillingManager's currency query and then has
 * RepurchasePrefs load products into that same LiveData. It also offers static eligibility checks,
 * passes dialog display to OldUserRepurchaseDialog, and on purchase completion records the result
 * so later getInstance calls build a new manager with empty LiveData.
 */
package com.dg.newmeet.vip.pay.repurchase;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dg.newmeet.im.helper.CustomDialog.ToggleListener;
import com.dg.newmeet.network.BillingManager;
import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.vip.state.VipStateManager;
import com.dg.newmeet.vip.state.model.VipInfo;

import java.util.List;

public class RepurchaseManager {

    /**
     * Volatile together with the double-checked lock in getInstance, so another thread never sees
     * a partly built instance.
     */
    private volatile static RepurchaseManager instance;

    private MutableLiveData<Resource<List<VipProduct>>> productsLiveData;

    private RepurchaseManager() {
        productsLiveData = new MutableLiveData<>();
    }

    public static RepurchaseManager getInstance() {
        if (instance == null) {
            synchronized (RepurchaseManager.class) {
                if (instance == null) {
                    instance = new RepurchaseManager();
                }
            }
        }
        return instance;
    }

    // 尚无数据或上次加载失败时重新拉取
    public LiveData<Resource<List<VipProduct>>> getProducts() {
        // A SUCCESS value is reused as is; only a missing value or an ERROR starts a new fetch.
        if (productsLiveData.getValue() == null || productsLiveData.getValue().getStatus() == Resource.Status.ERROR) {
            fetchProducts();
        }
        return productsLiveData;
    }

    public void loadProducts() {
        RepurchasePrefs.loadOneFreeProducts(productsLiveData);
    }

    public void fetchProducts() {
        // The response code is not checked, so products are loaded whether or not the currency
        // query succeeded.
        BillingManager.getInstance().queryCurrency(new BillingManager.ResultCallback() {
            @Override
            public void onResult(int responseCode) {
                RepurchasePrefs.loadOneFreeProducts(productsLiveData);
            }
        });
    }

    public static void refreshIfNeeded() {
        boolean shouldShow = RepurchasePrefs.shouldShowRepurchase();
        boolean needAutoShow = RepurchasePrefs.hasShownOnce();
        // Prefetches while either the first repurchase show is still pending or automatic re-show
        // is enabled.
        if (shouldShow||needAutoShow) {
            getInstance().fetchProducts();
        }
    }
    // 尚未完成复购且已开启自动展示
     public static boolean isNewUserEligible(){
         // Unlike the RepurchasePrefs keys, this key has no user id suffix; onPurchaseCompleted
         // sets it to 1.
         boolean isNewUser = ConfigPrefs.getInt("kouronc",0)==0;
         boolean hasShown = RepurchasePrefs.hasShownOnce();
         return isNewUser && hasShown;
     }
    public boolean showRepurchaseDialog(FragmentActivity context, ToggleListener payResultListener,String source) {
        return OldUserRepurchaseDialog.tryShow(context, payResultListener,source);
    }
    public boolean showRepurchaseDialogSimple(FragmentActivity context,String source) {
        return OldUserRepurchaseDialog.tryShowWithLimit(context, null,source);
    }

    public void resetProducts() {
        // Observers on the previous LiveData receive no further values; only later getProducts
        // callers see the new one.
        productsLiveData = new MutableLiveData<>();
    }
    public void onPurchaseCompleted() {
        ConfigPrefs.putInt("kouronc", 1);
        VipInfo userInfo = VipStateManager.getInstance().getVipInfo();
        if (userInfo!=null){
            // The change is saved through VipStateManager so later reads of VipInfo see it.
            userInfo.wemeet599Double=true;
            VipStateManager.getInstance().saveVipInfo(userInfo);
        }

        // 清除单例引用
        instance = null;
    }


}
