package com.dg.newmeet.greendao;

import android.text.TextUtils;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;

import j.a.a.k.f_2;

import l.b_2;
import l.d_2;
import l.r;

public class RongUserLoader {

    /**
     * Nothing happens, with no callback, for a null callback or an empty userId. A cached row is
     * delivered first and a network result may follow, so onLoaded can run twice.
     */
    public static void loadRongUser(String userId, boolean forceLoad, LoadCallback callback) {
        if (callback == null || TextUtils.isEmpty(userId)) {
            return;
        }

        RongUserBean rongUserBean;
        f_2<RongUserBean> queryBuilder = DatabaseManager.getDaoSession().getRongUserBeanDao().f();
        queryBuilder.a(RongUserBeanDao.Properties.RUserId.a(userId));
        // Limited to one row, so if duplicates exist for the same userId only one is used.
        queryBuilder.a(1);
        rongUserBean = queryBuilder.b();
        if (rongUserBean != null) {
            callback.onLoaded(rongUserBean);
        }
        //如果用户缓存有数据，并且距离上次同步时间不超过36小时，而且forceLoad为true，则使用本地旧的数据
        if (rongUserBean != null && !rongUserBean.isExpired() && forceLoad) {
            return;
        }
        //走到这里说明，需要同步用户信息了(之前没有缓存/即是缓存了但是缓存超时了/forceLoad为false)
        final RongUserBean cached = rongUserBean;
        ApiClient.createService(UserApi.class).loadUserById(userId).a(new d_2<DataResponse<UserBean>>() {
            @Override
            public void a(b_2<DataResponse<UserBean>> call, r<DataResponse<UserBean>> response) {
                UserBean user = null;
                if (response.a() != null) {
                    user = response.a().data;
                }
                if (user == null) {//如果获取到的用户信息为空，则算错误，不更新缓存
                    a(call, new Throwable(""));
                    return;
                }
                // Reuses the cached row so the update keeps its id. A fresh bean has a null id and
                // gets one on insert.
                RongUserBean target = cached;
                if (target == null) {
                    target = new RongUserBean();
                }
                target.setTimeMills(System.currentTimeMillis());
                target.setUserId(user.getUserId());
                target.setUserName(user.getNickName());
                target.setUserIcon(user.getAvatar());
                if (cached != null) {
                    DatabaseManager.getDaoSession().getRongUserBeanDao().d(target);
                } else {
                    DatabaseManager.getDaoSession().getRongUserBeanDao().c(target);
                }
                callback.onLoaded(target);
            }

            @Override
            public void a(b_2<DataResponse<UserBean>> call, Throwable throwable) {
                // Can run after the cached row was already delivered, so callers may see onLoaded
                // followed by onError.
                callback.onError();
            }
        });
    }

    public interface LoadCallback {
        void onLoaded(RongUserBean rongUserBean);

        void onError();
    }
}
