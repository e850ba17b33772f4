/*
 * Declares the call-flow endpoints of a chat as Retrofit methods: call, accept, refuse, join,
 * cancel, rate, exchange and validate, plus acceptVideo under api/user. All but acceptVideo and
 * validateChat are form POSTs.
 */
package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.CallLimitResponse;
import com.dg.newmeet.network.response.CallStatusResponse;
import com.dg.newmeet.network.response.DataResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Every method returns an Observable, so nothing is sent until it is subscribed. Field values are
 * written in string form: babyId as a decimal number, isExchange as an int and isForeground as
 * true or false. Null String fields are left out of the form body.
 */
public interface ChatApi {

    /**
     * call someone by babyId
     */
    @FormUrlEncoded
    @POST("api/chat/call")
    Observable<CallStatusResponse> callChat(@Field("toId") long babyId, @Field("exchangeId") String exchangeId, @Field("scene") String source);

    /**
     * accept 接受连接
     */
    @FormUrlEncoded
    @POST("api/chat/accept")
    Observable<CallLimitResponse> acceptChat(@Field("chatId") String chatId);

    /**
     * cancel chat
     */
    @FormUrlEncoded
    @POST("api/chat/cancel")
    Observable<DataResponse> cancelChat(@Field("chatId") String chatId, @Field("isExchange") int usedExchange, @Field("reason") String reason);

    /**
     * rateChat 评价
     */
    @FormUrlEncoded
    @POST("api/chat/rate")
    Observable<DataResponse> rateChat(@Field("chatId") String chatId, @Field("evaluation") String evaluation);

    /**
     * exchange
     */
    @FormUrlEncoded
    @POST("api/chat/exchange")
    Observable<DataResponse<ExchangeUser>> exchangeChat(@Field("exchangeId") String exchangeId, @Field("isForeground") boolean isForeground);

    /**
     * refuse chat
     */
    @FormUrlEncoded
    @POST("api/chat/refuse")
    Observable<DataResponse> refuseChat(@Field("chatId") String chatId);

    /**
     * 视频连结
     */
    @GET("api/user/acceptVideo")
    Observable<DataResponse> acceptVideo(@Query("chatId") String chatId, @Query("babyId") String babyId);

    /**
     * join chat
     */
    @FormUrlEncoded
    @POST("api/chat/join")
    Observable<DataResponse> joinChat(@Field("chatId") String chatId);

    /**
     * 验证通话id
     */
    @GET("api/chat/validate")
    Observable<DataResponse<Boolean>> validateChat(@Query("chatId") String chatId);

}
