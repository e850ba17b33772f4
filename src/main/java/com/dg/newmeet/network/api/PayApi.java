package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PaymentOrder;
import com.dg.newmeet.network.response.PurchaseInfo;
import com.dg.newmeet.network.response.TradeStatus;

import l.y.b_2;
import l.y.d_2;
import l.y.e_2;
import l.y.l_2;
import l.y.q;

/**
 * Payment calls share the appsflyerId field. getCurrencyProduct sends amount as a double.
 */
public interface PayApi {

    /**
     * 获取商品支付参数
     */
    @d_2
    @l_2("api/pay/currency/dp")
    l.b_2<DataResponse<PaymentOrder>> getCurrencyProduct(@b_2("productId") String productId, @b_2("amount") double amount, @b_2("currency") String currency,
                                                          @b_2("appsflyerId") String appsflyerId);

    /**
     * Sends signature and originalJson as given. The body is typed Object, so no payload is
     * mapped.
     */
    @d_2
    @l_2("api/pay/google")
    l.b_2<DataResponse<Object>> verifyGooglePay(@b_2("signature") String signature, @b_2("originalJson") String originalJson, @b_2("appsflyerId") String appsflyerId);


    @e_2("api/pay/google/subscription/current")
    l.b_2<DataResponse<PurchaseInfo>> getSubscriptionCurrent();

    /**
     * Same fields as verifyGooglePay plus gaid.
     */
    @d_2
    @l_2("api/pay/google/subscribe")
    l.b_2<DataResponse<Object>> subscribeGoogle(@b_2("signature") String signature, @b_2("originalJson") String originalJson, @b_2("appsflyerId") String appsflyerId, @b_2("gaid") String gaid);

    /**
     * Looks up a single order by merTransNo.
     */
    @e_2("api/pay/order")
    l.b_2<DataResponse<TradeStatus>> getOrder(@q("merTransNo") String merTransNo);

}
