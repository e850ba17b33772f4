/*
 * Handles pay dialog events for a coin pack card. Each pay type choice and a successful payment
 * are reported with the fragment's fromKey. On success it also opens LoginActivity and sets
 * skipResume, so the wallet's next close skips PayRouter. Failures do nothing.
 */
package com.dg.newmeet.ui.my;

import com.dg.newmeet.analytics.StatReporter;
import com.dg.newmeet.ui.login.LoginActivity;

import java.util.HashMap;

class WalletPayCallback implements PayTypeDialog.PayCallback {

    /**
     * The fragment is reached through the holder's fragment field, for fromKey, container and
     * setSkipResume.
     */
    final MyWalletFragment.CardViewHolder holder;

    WalletPayCallback(MyWalletFragment.CardViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onPaymentReady() {
        MyPageUtils.bindFooter(this);
    }

    @Override
    public void onPaytmSelected() {
        HashMap<String, String> params = new HashMap<>();
        params.put("key_from", holder.fragment.fromKey);
        params.put("paytype", "paytm");
        StatReporter.reportClick("m_wallet", "btn_paytype", params);
    }

    @Override
    public void onGooglePaySelected() {
        HashMap<String, String> params = new HashMap<>();
        params.put("key_from", holder.fragment.fromKey);
        params.put("paytype", "gppay");
        StatReporter.reportClick("m_wallet", "btn_paytype", params);
    }

    @Override
    public void onFailed(int code) {

    }

    @Override
    public void onSuccess() {
        HashMap<String, String> params = new HashMap<>();
        params.put("key_from", holder.fragment.fromKey);
        StatReporter.reportAction("m_wallet", "paysuccess", params);
        LoginActivity.start(holder.fragment.container);
        // Setting this makes prepareContainer skip its PayRouter check and close the page normally
        // on the next back tap.
        holder.fragment.setSkipResume(true);
    }
}
