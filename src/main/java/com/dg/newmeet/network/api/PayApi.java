/*
 * Payment endpoints as Calls, run blocking or async: create an order for a product, check a
 * purchase or subscription, read the current subscription and look up an order by its number. The
 * amount double is written with String.valueOf, so 5 is sent as 5.0.
 */
package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PaymentOrder;
import com.dg.newmeet.network.response.PurchaseInfo;
import com.dg.newmeet.network.response.TradeStatus;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PayApi {

    /**
     * 获取商品支付参数
     */
    @FormUrlEncoded
    @POST("api/pay/currency/dp")
    Call<DataResponse<PaymentOrder>> getCurrencyProduct(@Field("productId") String productId, @Field("amount") double amount, @Field("currency") String currency,
                                                          @Field("appsflyerId") String appsflyerId);

    /**
     * The signature and the original JSON are passed as separate form fields, and a null
     * appsflyerId is left out.
     */
    @FormUrlEncoded
    @POST("api/pay/google")
    Call<DataResponse<Object>> verifyGooglePay(@Field("signature") String signature, @Field("originalJson") String originalJson, @Field("appsflyerId") String appsflyerId);


    @GET("api/pay/google/subscription/current")
    Call<DataResponse<PurchaseInfo>> getSubscriptionCurrent();

    @FormUrlEncoded
    @POST("api/pay/google/subscribe")
    Call<DataResponse<Object>> subscribeGoogle(@Field("signature") String signature, @Field("originalJson") String originalJson, @Field("appsflyerId") String appsflyerId, @Field("gaid") String gaid);

    /**
     * merTransNo is sent as a query parameter, and a null value drops it from the URL.
     */
    @GET("api/pay/order")
    Call<DataResponse<TradeStatus>> getOrder(@Query("merTransNo") String merTransNo);

}
