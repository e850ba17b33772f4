package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.ui.match.MatchedUser;

import f.a.g_2;
import l.y.b_2;
import l.y.d_2;
import l.y.e_2;
import l.y.l_2;

/**
 * likeMatch returns a raw DataResponse, so any payload is untyped. babyId is sent as a long.
 */
public interface MatchApi {

    /**
     * fetch match
     */
    @e_2("api/match/fetch")
    g_2<DataResponse<MatchedUser>> fetchMatch();

    /**
     * like a match
     */
    @d_2
    @l_2("api/match/like")
    g_2<DataResponse> likeMatch(@b_2("babyId") long babyId);

}
