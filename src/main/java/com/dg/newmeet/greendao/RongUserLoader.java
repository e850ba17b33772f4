/*
 * Delivers a user's profile to a callback from a local cache table, refreshing it from the server
 * when needed. A cached row is reported at once; unless it is unexpired and forceLoad is true, a
 * request is then queued, and its result updates or inserts the row and is reported again. A
 * caller can therefore get onLoaded twice, or onLoaded then onError. DatabaseManager.init must
 * have run first.
 */
package com.dg.newmeet.greendao;

import android.text.TextUtils;

import com.dg.newmeet.network.ApiClient;
import com.dg.newmeet.network.response.DataResponse;
import com.dg.newmeet.network.user.UserApi;
import com.dg.newmeet.network.user.UserBean;

import org.greenrobot.greendao.query.QueryBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RongUserLoader {

    public static void loadRongUser(String userId, boolean forceLoad, LoadCallback callback) {
        // A missing callback or empty id returns without any callback.
        if (callback == null || TextUtils.isEmpty(userId)) {
            return;
        }

        RongUserBean rongUserBean;
        QueryBuilder<RongUserBean> queryBuilder = DatabaseManager.getDaoSession().getRongUserBeanDao().queryBuilder();
        queryBuilder.where(RongUserBeanDao.Properties.RUserId.eq(userId));
        queryBuilder.limit(1);
        // Runs on the calling thread; unique gives null on no match, and limit(1) keeps duplicate
        // userId rows from making it throw.
        rongUserBean = queryBuilder.unique();
        if (rongUserBean != null) {
            callback.onLoaded(rongUserBean);
        }
        //如果用户缓存有数据，并且距离上次同步时间不超过36小时，而且forceLoad为true，则使用本地旧的数据
        if (rongUserBean != null && !rongUserBean.isExpired() && forceLoad) {
            return;
        }
        //走到这里说明，需要同步用户信息了(之前没有缓存/即是缓存了但是缓存超时了/forceLoad为false)
        final RongUserBean cached = rongUserBean;
        ApiClient.createService(UserApi.class).loadUserById(userId).enqueue(new Callback<DataResponse<UserBean>>() {
            @Override
            public void onResponse(Call<DataResponse<UserBean>> call, Response<DataResponse<UserBean>> response) {
                UserBean user = null;
                if (response.body() != null) {
                    user = response.body().data;
                }
                if (user == null) {//如果获取到的用户信息为空，则算错误，不更新缓存
                    // A body without data is reported through the same onError as a network
                    // failure and leaves the cache untouched.
                    onFailure(call, new Throwable(""));
                    return;
                }
                RongUserBean target = cached;
                if (target == null) {
                    target = new RongUserBean();
                }
                // Stamping the current time restarts the 36-hour expiry window.
                target.setTimeMills(System.currentTimeMillis());
                target.setUserId(user.getUserId());
                target.setUserName(user.getNickName());
                target.setUserIcon(user.getAvatar());
                if (cached != null) {
                    DatabaseManager.getDaoSession().getRongUserBeanDao().update(target);
                } else {
                    DatabaseManager.getDaoSession().getRongUserBeanDao().insert(target);
                }
                callback.onLoaded(target);
            }

            @Override
            public void onFailure(Call<DataResponse<UserBean>> call, Throwable throwable) {
                callback.onError();
            }
        });
    }

    public interface LoadCallback {
        void onLoaded(RongUserBean rongUserBean);

        void onError();
    }
}
