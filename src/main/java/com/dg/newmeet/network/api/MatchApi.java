/*
 * Match endpoints as Observables: fetch uses GET, and like uses a form POST whose babyId goes as a
 * decimal number.
 */
package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.ui.match.MatchedUser;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MatchApi {

    /**
     * fetch match
     */
    @GET("api/match/fetch")
    Observable<DataResponse<MatchedUser>> fetchMatch();

    /**
     * like a match
     */
    @FormUrlEncoded
    @POST("api/match/like")
    Observable<DataResponse> likeMatch(@Field("babyId") long babyId);

}
