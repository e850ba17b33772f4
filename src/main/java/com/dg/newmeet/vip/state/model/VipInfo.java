/*
 * VIP flags parsed by Gson from the server's JSON; fromCache marks copies read back from prefs.
 */
package com.dg.newmeet.vip.state.model;

import com.dg.newmeet.vip.state.VipStateManager;
import com.google.gson.annotations.SerializedName;

public class VipInfo {
    @SerializedName("wemeetnewer")
    public boolean wemeetNewer = false;
    @SerializedName("wemeet599double")
    public boolean wemeet599Double = false;
    @SerializedName("paid")
    public boolean paid = false;

    public boolean fromCache = false;

    public static boolean isWemeetNewer() {
        // May trigger a VIP fetch through VipStateManager.
        VipInfo vipInfo = VipStateManager.getInstance().getVipInfo();
        return vipInfo != null && vipInfo.wemeetNewer;
    }
}
