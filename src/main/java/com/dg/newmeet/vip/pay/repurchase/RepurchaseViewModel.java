/*
 * A fragment-scoped view model that returns RepurchaseManager's shared product LiveData; each call
 * may start a fetch if no successful result is stored.
 */
package com.dg.newmeet.vip.pay.repurchase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dg.newmeet.network.Resource;
import com.dg.newmeet.network.response.VipProduct;

import java.util.List;

public class RepurchaseViewModel extends ViewModel {
    public LiveData<Resource<List<VipProduct>>> getOneFreeProducts() {
        return RepurchaseManager.getInstance().getProducts();
    }
}
