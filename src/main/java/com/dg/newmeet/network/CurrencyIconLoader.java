/*
 * Keeps the stored currency icon in preferences in step with the configured payment currency. The
 * icon is fetched from the pay config endpoint through BaseActivity's request queue.
 */
package com.dg.newmeet.network;

import android.text.TextUtils;

import com.dg.newmeet.network.response.IconInfo;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseActivity;

public class CurrencyIconLoader  {


    /**
     * With no currency, the stored icon is cleared and no request is made.
     */
    public static void loadCurrencyIcon() {
        if (TextUtils.isEmpty(ConfigPrefs.getGpCurrency())) {
            ConfigPrefs.putString("k_currency_icon", "");
            return;
        }
        BaseActivity.enqueueRequest(ApiClient.createService(UserApi.class).getPayConfig(ConfigPrefs.getGpCurrency()),
                new ResponseCallback<IconInfo>() {
                    @Override
                    public void onSuccess(IconInfo response) {
                        // An empty or missing icon leaves any earlier stored value untouched, and
                        // a failed request changes nothing either.
                        if (response != null && !TextUtils.isEmpty(response.icon)) {
                            ConfigPrefs.putString("k_currency_icon", response.icon);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
    }
}
