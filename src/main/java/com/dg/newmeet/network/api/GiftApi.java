/*
 * Gift endpoints: the list comes as a Call of a plain GiftListResponse, and sending is an
 * Observable form POST that returns wallet data.
 */
package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.GiftListResponse;
import com.dg.newmeet.network.response.WalletInfo;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface GiftApi {

    @GET("api/gift/list")
    Call<GiftListResponse> getGiftList();

    /**
     * code goes as a decimal form field, and a null toUserId or scene is left out.
     */
    @FormUrlEncoded
    @POST("api/gift/send")
    Observable<DataResponse<WalletInfo>> sendGift(@Field("code") int code, @Field("toUserId") String toUserId, @Field("scene") String source);
}
