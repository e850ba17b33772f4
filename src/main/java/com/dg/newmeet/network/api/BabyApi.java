/*
 * Declares the baby and user endpoints as a Retrofit interface, each path relative to ApiClient's
 * base URL and each result wrapped in DataResponse. Observable methods run when subscribed, Call
 * methods when executed or enqueued.
 */
package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.BlackStatus;
import com.dg.newmeet.network.response.CallRecord;
import com.dg.newmeet.network.response.CallTimeRecord;
import com.dg.newmeet.network.response.CoinRecord;
import com.dg.newmeet.network.response.CoinTransaction;
import com.dg.newmeet.network.response.ContactInfo;
import com.dg.newmeet.network.response.DailyCoins;
import com.dg.newmeet.network.response.DailyDuration;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.UserProfile;
import com.dg.newmeet.network.response.UserSummary;
import com.dg.newmeet.network.response.UserWallet;
import com.dg.newmeet.network.response.VideoQuota;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Endpoints return either Observable or Call. Changing one changes how every caller must consume it.
 */
public interface BabyApi {

    @GET("api/baby/getDurationList")
    Observable<DataResponse<List<CallTimeRecord>>> getDurationList();

    /**
     * The day value is sent as given, so its format is set by the caller.
     */
    @GET("api/baby/getWeekGiftDetail")
    Observable<DataResponse<List<CoinRecord>>> getWeekGiftDetail(@Query("day") String date);

    /**
     * Method and path differ in spelling, and the path string is what reaches the server.
     */
    @GET("api/baby/isHightQuality")
    Observable<DataResponse<Boolean>> isHighQuality();

    @GET("api/baby/getWeekDurationDetail")
    Observable<DataResponse<List<CallRecord>>> getWeekDurationDetail(@Query("day") String date);

    @GET("api/baby/getWeekDurationList")
    Observable<DataResponse<List<DailyDuration>>> getWeekDurationList();

    @GET("api/baby/info")
    Call<DataResponse<UserProfile>> getBabyInfo(@Query("userId") String userId);

    @GET("api/baby/like")
    Call<DataResponse<List<ContactInfo>>> likeBaby();

    /**
     * The state string is sent as a form field, and a null value is left out of the body.
     */
    @FormUrlEncoded
    @POST("api/baby/model/switch")
    Call<DataResponse<Object>> switchModel(@Field("state") String state);

    @GET("api/baby/getWeekGiftList")
    Observable<DataResponse<List<DailyCoins>>> getWeekGiftList();

    /**
     * Sits under api/user although every other path here is under api/baby.
     */
    @GET("api/user/rich")
    Observable<DataResponse<List<UserWallet>>> getRichList();

    @GET("api/baby/list")
    Call<DataResponse<List<UserSummary>>> getBabyList();

    @GET("api/baby/getGiftList")
    Observable<DataResponse<List<CoinTransaction>>> getGiftList();

    @GET("api/baby/isBlack")
    Call<DataResponse<BlackStatus>> isBlack();

    @GET("api/baby/index")
    Call<DataResponse<VideoQuota>> getBabyIndex();

}
