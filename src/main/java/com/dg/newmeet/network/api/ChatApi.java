package com.dg.newmeet.network.api;

import com.dg.newmeet.network.response.CallLimitResponse;
import com.dg.newmeet.network.response.CallStatusResponse;
import com.dg.newmeet.network.response.DataResponse;

import f.a.g_2;
import l.y.b_2;
import l.y.d_2;
import l.y.e_2;
import l.y.l_2;
import l.y.q;

/**
 * Parameter names differ from field names: callChat sends babyId as toId and source as scene, and
 * cancelChat sends usedExchange as isExchange. callChat and acceptChat return their own response
 * types. acceptVideo uses a path under api/user.
 */
public interface ChatApi {

    /**
     * call someone by babyId
     */
    @d_2
    @l_2("api/chat/call")
    g_2<CallStatusResponse> callChat(@b_2("toId") long babyId, @b_2("exchangeId") String exchangeId, @b_2("scene") String source);

    /**
     * accept 接受连接
     */
    @d_2
    @l_2("api/chat/accept")
    g_2<CallLimitResponse> acceptChat(@b_2("chatId") String chatId);

    /**
     * cancel chat
     */
    @d_2
    @l_2("api/chat/cancel")
    g_2<DataResponse> cancelChat(@b_2("chatId") String chatId, @b_2("isExchange") int usedExchange, @b_2("reason") String reason);

    /**
     * rateChat 评价
     */
    @d_2
    @l_2("api/chat/rate")
    g_2<DataResponse> rateChat(@b_2("chatId") String chatId, @b_2("evaluation") String evaluation);

    /**
     * exchange
     */
    @d_2
    @l_2("api/chat/exchange")
    g_2<DataResponse<ExchangeResult>> exchangeChat(@b_2("exchangeId") String exchangeId, @b_2("isForeground") boolean isForeground);

    /**
     * refuse chat
     */
    @d_2
    @l_2("api/chat/refuse")
    g_2<DataResponse> refuseChat(@b_2("chatId") String chatId);

    /**
     * 视频连结
     */
    @e_2("api/user/acceptVideo")
    g_2<DataResponse> acceptVideo(@q("chatId") String chatId, @q("babyId") String babyId);

    /**
     * join chat
     */
    @d_2
    @l_2("api/chat/join")
    g_2<DataResponse> joinChat(@b_2("chatId") String chatId);

    /**
     * 验证通话id
     */
    @e_2("api/chat/validate")
    g_2<DataResponse<Boolean>> validateChat(@q("chatId") String chatId);

}
