package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.PriceConfig;

import f.a.g_2;
import l.y.e_2;

/**
 * Single endpoint. It takes no parameters beyond the fields ApiClient adds to every request.
 */
public interface ConfigApi {

    @e_2("api/config/common")
    g_2<DataResponse<PriceConfig>> getCommonConfig();
}
