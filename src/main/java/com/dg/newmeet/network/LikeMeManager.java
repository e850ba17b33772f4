/*
 * Keeps the list and unread count of users who liked the current user, loads them from the server
 * in updateLikeMe and posts events when they change. The first successful call always requests;
 * after that a request goes out only when the VIP state differs from the one stored with the last
 * result. For non-VIP users each entry gets a random position from 0 to 19.
 */
package com.dg.newmeet.network;

import com.dg.newmeet.im.helper.EventPoster;
import com.dg.newmeet.network.response.StrangerInfo;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.ui.BaseActivity;
import com.dg.newmeet.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LikeMeManager {
    private static LikeMeManager INSTANCE = new LikeMeManager();

    public static LikeMeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stays true until a request succeeds, so a failed call leaves the next one unthrottled.
     */
    private boolean firstRequest = true;
    private LikeMeManager() {

    }


    private List<StrangerInfo> likeMeList;
    private int likeMeCount = 0;

    private Random random = new Random();
    /**
     * Positions 0 to 19 not yet handed out for the current result.
     */
    private ArrayList<Integer> idPool = new ArrayList<>();

    private void refillIdPool() {
        idPool.clear();
        for (int i = 0; i < 20; ++i) {
            idPool.add(i);
        }
    }

    public List<StrangerInfo> getLikeMeList() {
        return likeMeList;
    }

    public void setLikeMeCount(int count) {
        likeMeCount = count;
        EventPoster.postInteger(2);
    }

    /**
     * Negative counts occur when the locally stored count exceeds the server list, and they are
     * clamped to 0; for example, 5 likes with 7 stored reads as 0.
     */
    public int getLikeMeCount() {
        if (likeMeCount < 0) {
            likeMeCount = 0;
        }
        return likeMeCount;
    }


    public void updateLikeMe() {
        if (UserSessionManager.isBabyUser()) {
            likeMeCount = 0;
            likeMeList = null;
            Logger.debug("LikeMe", "is baby, no request");
            return;
        }
        // VIP state saved with the last successful result.
        boolean oldVipStatus = ConfigPrefs.getBoolean("k_l_q_l_s", false);
        boolean canMatch = ConfigPrefs.getBoolean("k_c_m_a", false) || UserSessionManager.isVersionOld();
        boolean newVipStatus = UserSessionManager.isVip();
        //刚过期了，更新一下过期时间
        if (oldVipStatus && !newVipStatus) {
            ConfigPrefs.putBoolean("k_l_q_l_s", newVipStatus);
            ConfigPrefs.putLong("k_bo_m_t", System.currentTimeMillis());
        }

        if (!canMatch) {
            Logger.debug("LikeMe", "no lick btn_match or is not old user");
            return;
        }
        // After the first success, an unchanged VIP state returns early, whether both are true or
        // both are false.
        if (!firstRequest) {
            if (oldVipStatus && newVipStatus) {
                Logger.debug("LikeMe", "上次请求likeme的状态和本次请求的状态一致，都是vip，本次不请求");
                return;
            }
            if (!oldVipStatus && !newVipStatus) {
                Logger.debug("LikeMe", "上次请求likeme的状态和本次请求的状态一致，都不是vip，本次不请求");
                return;
            }
        }

        Logger.debug("LikeMe", "update who like me");
        BaseActivity.enqueueRequest(ApiClient.createService(UserApi.class).getWhoLikeMe(), new ResponseCallback<List<StrangerInfo>>() {
            @Override
            public void onSuccess(List<StrangerInfo> infoList) {

                ConfigPrefs.putBoolean("k_l_q_l_s", UserSessionManager.isVip());
                firstRequest = false;
                // A null or empty list still updates the stored VIP state and firstRequest, but
                // leaves the list and count as they were.
                if (infoList != null && infoList.size() > 0) {
                    // Positions are unique for the first 20 entries; once the pool is empty,
                    // further entries get a random position that may repeat. Example: three
                    // entries get three distinct values in 0..19.
                    if (!UserSessionManager.isVip()) {
                        refillIdPool();
                        for (StrangerInfo info : infoList) {
                            int position;
                            if (idPool.size() <= 0) {
                                position = random.nextInt(20);
                            } else {
                                int realIndex = random.nextInt(idPool.size());
                                position = idPool.remove(realIndex);
                            }

                            info.position = position;
                        }
                    }
                    likeMeList = infoList;
                    // The unread count is the list size minus the locally stored count.
                    int localCount = ConfigPrefs.getInt("k_l_m_c", 0);
                    setLikeMeCount(infoList.size() - localCount);
                    EventPoster.postInteger(9);
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
            }
        });
    }


}
