/*
 * Single GET for the shared price configuration, read as DataResponse<PriceConfig> from an
 * Observable.
 */
package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PriceConfig;

import io.reactivex.Observable;
import retrofit2.http.GET;

public interface ConfigApi {

    @GET("api/config/common")
    Observable<DataResponse<PriceConfig>> getCommonConfig();
}
