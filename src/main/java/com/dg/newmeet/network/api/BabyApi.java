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

import f.a.g_2;
import l.y.b_2;
import l.y.d_2;
import l.y.e_2;
import l.y.l_2;
import l.y.q;

/**
 * Endpoints return either g_2 or l.b_2. Changing one changes how every caller must consume it.
 */
public interface BabyApi {

    @e_2("api/baby/getDurationList")
    g_2<DataResponse<List<CallTimeRecord>>> getDurationList();

    /**
     * The date string is sent under the name "day", in whatever format callers pass.
     */
    @e_2("api/baby/getWeekGiftDetail")
    g_2<DataResponse<List<CoinRecord>>> getWeekGiftDetail(@q("day") String date);

    /**
     * The path spells "isHightQuality" and must match the server as written. The method name
     * differs.
     */
    @e_2("api/baby/isHightQuality")
    g_2<DataResponse<Boolean>> isHighQuality();

    /**
     * Same "day" field as getWeekGiftDetail.
     */
    @e_2("api/baby/getWeekDurationDetail")
    g_2<DataResponse<List<CallRecord>>> getWeekDurationDetail(@q("day") String date);

    @e_2("api/baby/getWeekDurationList")
    g_2<DataResponse<List<DailyDuration>>> getWeekDurationList();

    @e_2("api/baby/info")
    l.b_2<DataResponse<UserProfile>> getBabyInfo(@q("userId") String userId);

    @e_2("api/baby/like")
    l.b_2<DataResponse<List<ContactInfo>>> likeBaby();

    /**
     * state is a String, sent under the name "state".
     */
    @d_2
    @l_2("api/baby/model/switch")
    l.b_2<DataResponse<Object>> switchModel(@b_2("state") String state);

    @e_2("api/baby/getWeekGiftList")
    g_2<DataResponse<List<DailyCoins>>> getWeekGiftList();

    /**
     * Path lives under api/user even though it is declared here.
     */
    @e_2("api/user/rich")
    g_2<DataResponse<List<UserWallet>>> getRichList();

    @e_2("api/baby/list")
    l.b_2<DataResponse<List<UserSummary>>> getBabyList();

    @e_2("api/baby/getGiftList")
    g_2<DataResponse<List<CoinTransaction>>> getGiftList();

    @e_2("api/baby/isBlack")
    l.b_2<DataResponse<BlackStatus>> isBlack();

    @e_2("api/baby/index")
    l.b_2<DataResponse<VideoQuota>> getBabyIndex();

}
