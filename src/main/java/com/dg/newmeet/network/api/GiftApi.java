package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.response.GiftListResponse;
import com.dg.newmeet.network.response.WalletInfo;

import f.a.g_2;
import l.y.b_2;
import l.y.d_2;
import l.y.e_2;
import l.y.l_2;

public interface GiftApi {

    /**
     * Returns GiftListResponse directly, not wrapped in DataResponse.
     */
    @e_2("api/gift/list")
    l.b_2<GiftListResponse> getGiftList();

    /**
     * The source argument is sent under the name "scene".
     */
    @d_2
    @l_2("api/gift/send")
    g_2<DataResponse<WalletInfo>> sendGift(@b_2("code") int code, @b_2("toUserId") String toUserId, @b_2("scene") String source);
}
