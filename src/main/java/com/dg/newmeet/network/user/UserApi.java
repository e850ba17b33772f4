/*
 * Declares the Retrofit endpoints for the account, status, feedback, VIP and payment calls, each
 * relative to the client's base URL. Methods that return Call run only when the caller executes or
 * enqueues them, while the Observable ones (isPaid, getCurrencyByScene) emit once subscribed.
 * Every reply is parsed into a DataResponse or BaseResponse wrapper whose payload type is given
 * here.
 */
package com.dg.newmeet.network.user;

import com.dg.newmeet.network.response.BaseResponse;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.IconInfo;
import com.dg.newmeet.network.response.StrangerInfo;
import com.dg.newmeet.network.response.UserBrief;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.network.response.VipProduct;
import com.dg.newmeet.network.response.VipStatus;

import com.dg.newmeet.vip.state.model.VipInfo;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Field;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface UserApi {

    /**
     * The three values are sent as form fields in the POST body, and the reply carries the updated
     * UserBean.
     */
    @FormUrlEncoded
    @POST("api/user/bind")
    Call<DataResponse<UserBean>> bindThirdParty(@Field("loginType") String loginType, @Field("thirdPlatformUserId") String thirdPlatformUserId, @Field
            ("verifyToken") String verifyToken);

    /**
     * uids is sent as one form field, so several ids must already be joined into a single string;
     * the reply maps string keys to string values.
     */
    @FormUrlEncoded
    @POST("api/user/statusById")
    Call<DataResponse<HashMap<String, String>>> getUsersStatusById(@Field("uids") String uids);

    /**
     * With encoded set to false, Retrofit percent-encodes the userId itself before writing the
     * form body.
     */
    @FormUrlEncoded
    @POST("api/user/loadById")
    Call<DataResponse<UserBean>> loadUserById(@Field(encoded = false, value = "userId") String userId);

    @FormUrlEncoded
    @POST("api/user/login")
    Call<DataResponse<UserBean>> login(@Field(encoded = false, value = "userId") String userId, @Field("password") String password);

    @FormUrlEncoded
    @POST("api/user/status")
    Call<DataResponse> updateUserStatus(@Field("userStatus") String status, @Field("isFirst") boolean isFirst);

    @FormUrlEncoded
    @PUT("api/user")
    Call<DataResponse<UserBean>> updateProfile(@Field("avatar") String avatar, @Field("nickName") String nickName);

    @FormUrlEncoded
    @POST("api/user/feedback")
    Call<BaseResponse> sendFeedback(@Field("email") String email, @Field("content") String content);

    /**
     * This is a POST with no body or fields, so it carries no FormUrlEncoded annotation.
     */
    @POST("api/user")
    Call<DataResponse<UserBean>> getUser();

    @GET("api/user/remaining")
    Call<DataResponse<VipStatus>> getRemaining();

    @GET("api/user/whoLikeMe")
    Call<DataResponse<List<StrangerInfo>>> getWhoLikeMe();

    @GET("api/user/getUserChatbabys")
    Call<DataResponse<List<UserSummary>>> getChatBabies();

    @GET("api/user/isPaid")
    Observable<DataResponse<VipInfo>> isPaid();

    @POST("api/user/signOut")
    Call<BaseResponse> signOut();

    /**
     * Both values go into the query string, and a null argument drops that parameter.
     */
    @GET("api/pay/currency/list")
    Call<DataResponse<List<VipProduct
            >>> getCurrencyList(@Query("payType") String payType, @Query("currency") String currency);

    @GET("api/pay/currency/payScene")
    Observable<DataResponse<List<VipProduct>>> getCurrencyByScene(@Query("payScene") String payScene, @Query("currency") String currency);


    @GET("api/pay/config")
    Call<DataResponse<IconInfo>> getPayConfig(@Query("currency") String currency);


    @GET("api/user/getBoostMeList")
    Call<DataResponse<List<UserBrief
            >>> getBoostMeList();
}
