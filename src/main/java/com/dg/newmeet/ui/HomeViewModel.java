/*
 * Holds the home screen's paused and blocked flags and exposes match-related LiveData:
 * getMatchResult hands out the shared VIP state from the VipStateManager singleton, and
 * getMatchFlag exposes the private mutable flag only as read-only LiveData.
 */
package com.dg.newmeet.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dg.newmeet.network.Resource;
import com.dg.newmeet.vip.state.MutableBoolLiveData;
import com.dg.newmeet.vip.state.VipStateManager;
import com.dg.newmeet.vip.state.model.VipInfo;

public class HomeViewModel extends ViewModel {

    private MutableBoolLiveData matchFlag = new MutableBoolLiveData();

    private boolean paused = false;
    private boolean blocked = false;

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Both getters return the inverse of their stored flag; both flags start false, so a new
     * instance reports running and unblocked.
     */
    public boolean isRunning() {
        return !paused;
    }

    public boolean isUnblocked() {
        return !blocked;
    }

    public LiveData<Resource<VipInfo>> getMatchResult() {
        return VipStateManager.getInstance().getVipLiveData();
    }

    public LiveData<Boolean> getMatchFlag() {
        return matchFlag;
    }
}
