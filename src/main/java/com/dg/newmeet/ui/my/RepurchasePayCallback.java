/*
 * Handles pay dialog events for the repurchase card. It reports analytics for each pay type
 * choice. On success it tells RepurchaseManager, clears the fragment's repurchaseProduct, removes
 * the card at its bound position, opens LoginActivity and reports the payment. Failures do
 * nothing.
 */
package com.dg.newmeet.ui.my;

import com.dg.newmeet.ui.login.LoginActivity;
import com.dg.newmeet.vip.pay.PayAnalytics;
import com.dg.newmeet.vip.pay.repurchase.RepurchaseManager;

class RepurchasePayCallback implements PayTypeDialog.PayCallback {

    final MyWalletFragment.RepurchaseViewHolder holder;
    /**
     * The row index captured when the card was bound. onSuccess removes exactly this index, so it
     * must still point at the repurchase card at that time.
     */
    final int position;

    RepurchasePayCallback(MyWalletFragment.RepurchaseViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onPaymentReady() {
        MyPageUtils.bindFooter(this);
    }

    @Override
    public void onPaytmSelected() {
        PayAnalytics.trackPaytmTypeClick("m_freeone_benefit", "m_wallet");
    }

    @Override
    public void onGooglePaySelected() {
        PayAnalytics.trackGpPayTypeClick("m_freeone_benefit", "m_wallet");
    }

    @Override
    public void onFailed(int code) {

    }

    @Override
    public void onSuccess() {
        RepurchaseManager.getInstance().onPurchaseCompleted();
        // 移除列表中的重复购买商品
        holder.fragment.repurchaseProduct = null;
        holder.fragment.walletItems.remove(position);
        // A single-item removal lets the grid animate the card away; the rows after it shift up by
        // one position.
        holder.fragment.adapter.notifyItemRemoved(position);
        LoginActivity.start(holder.fragment.container);
        PayAnalytics.trackPaySuccess("m_freeone_benefit", "m_wallet");
        PayAnalytics.trackPayEvent("freeone_pay_success", "m_wallet");
    }
}
