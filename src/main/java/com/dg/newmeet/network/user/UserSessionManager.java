/*
 * Keeps the signed-in user and per-user settings in preferences through the inherited static
 * get/put helpers, and also holds the parsed UserBean in a static field so most reads skip JSON
 * parsing. Login results enter through updateUser or setUserBean, and both funnel into
 * saveUserBean. Logout clears the bean and resets VIP expiry, balance and the boost-me timestamp,
 * then disconnects RongIMClient and cancels the periodic heartbeat work. Other helpers derive
 * state from stored values: VIP from an expiry time, a quiet period from four hour/minute
 * settings, and a show counter that restarts each calendar day.
 */
package com.dg.newmeet.network.user;

import android.text.TextUtils;

import com.dg.newmeet.config.VipConfig;
import com.dg.newmeet.network.PeriodicManager;
import com.dg.newmeet.prefs.ConfigPrefs;
import com.dg.newmeet.utils.DateUtils;
import com.dg.newmeet.utils.GsonUtils;
import com.dg.newmeet.utils.Logger;
import com.dg.newmeet.utils.PreferenceDefaults;
import com.dg.newmeet.vip.state.VipStateManager;

import io.rong.imlib.RongIMClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionManager extends ConfigPrefs {

    private static final String MEET_KEY_USER_INFO = "meet_key_user_bean";
    private static final String MEET_KEY_SHOW_GUIDE = "meet_key_show_guide";
    private static final String MEET_KEY_EXIT_TIME = "meet_key_exit_time";
    private static final String MEET_KEY_USER_IS_VIP = "MEET_KEY_USER_IS_VIP";
    private static final String MEET_KEY_SET_TIME_DURATION = "meet_key_set_time_duration";
    private static final String MEET_KEY_ORDER_TIME_START_HOUR = "MEET_KEY_ORDER_TIME_START_HOUR";
    private static final String MEET_KEY_ORDER_TIME_START_MINUTE = "MEET_KEY_ORDER_TIME_START_MINUTE";
    private static final String MEET_KEY_ORDER_TIME_END_HOUR = "MEET_KEY_ORDER_TIME_END_HOUR";
    private static final String MEET_KEY_ORDER_TIME_END_MINUTE = "MEET_KEY_ORDER_TIME_END_MINUTE";
    private static final String K_MATCH_VIDEO_DATE = "k_match_video_count_perday";
    private static final String K_SHOW_COUNT_DATE = "k_show_count_date";
    private static final String K_SHOW_COUNT = "k_show_count";
    private static final String k_balance = "k_balance";
    private static final String boom_me_show_time = "k_bo_m_t";
    private static final String baby_is_boosting = "k_b_i_b";
    private static final String STORE_USER_ID = "k_s_u_id";
    private static final String STORE_PASSWORD = "k_s_u_p";

    /**
     * Shared by every static method; null means either not yet loaded from preferences or no user,
     * and saveUserBean keeps it in step with the stored JSON.
     */
    private static UserBean cachedUser = null;

    // True for VIP users, or once the configured number of hours has passed since the recorded boost-me time
    public static boolean isBoostMeShowTime() {
        // A stored 0 means no time was ever recorded, so diff is the whole epoch offset and the
        // check passes.
        long boomMeTime = getLong(boom_me_show_time, 0L);
        long diff = System.currentTimeMillis() - boomMeTime;

        int boostMeShowTime = VipConfig.load().boostMeTime;
        Logger.debug("NewMeet", "-- boostMeShowTime = " + boostMeShowTime + ", interval:" + diff);

        // boostMeTime is in hours; with 24 the threshold is 24*60*60*1000 = 86,400,000 ms.
        return isVip() || (diff > boostMeShowTime * 60 * 60 * 1000);
    }

    public static boolean hasAuthKey() {
        return getUserBean() != null && !TextUtils.isEmpty(getAuthKey());
    }

    public static boolean isVersionOld() {
        return PreferenceDefaults.getFirstInstallVersion() < 467L;
    }

    // Returns false while the current time lies inside the configured start-end period, true otherwise
    public static boolean isInOrderTime() {
        if (!isTimeDurationEnabled()) return true;

        int startHour = getOrderTimeStartHour();
        int startMinute = getOrderTimeStartMinute();
        int endHour = getOrderTimeEndHour();
        int endMinute = getOrderTimeEndMinute();

        int currHour = DateUtils.getHourOfDay(new Date());
        int currMinute = DateUtils.getMinuteOfHour(new Date());

        // Compare as minutes of the day so hour and minute are checked together
        int start = startHour * 60 + startMinute;
        int end = endHour * 60 + endMinute;
        int curr = currHour * 60 + currMinute;

        // Same-day period, e.g. 09:00-17:00 gives start 540 and end 1020; curr 600 returns false,
        // while the exact boundary minutes return true.
        if (end >= start) {
            return curr <= start || curr >= end;
        } else
            return !(curr >= start || curr <= end);


    }

    public static void markGuideShown() {
        putBoolean(MEET_KEY_SHOW_GUIDE, true);
    }

    public static void logout() {
        final UserBean user = getUserBean();
        if (user != null) {
            // Only accounts that are neither baby users nor linked to Facebook or Google have
            // their id and password copied to separate keys, and those keys survive the user bean
            // being cleared.
            if (!isBabyUser() && !hasThirdPartyLogin()) {
                putString(STORE_USER_ID, user.getUserId());
                putString(STORE_PASSWORD, user.getPassword());
            }
        }
        // updateUser(null) stores an empty string and refreshes VIP state, and it also calls
        // recordBoostMeTime, which may write the current time, so the reset to 0 below must come
        // after it.
        updateUser(null);
        setVipExpireTime(-1L);
        setBalance(0L);
        putLong(boom_me_show_time, 0L);
        RongIMClient.getInstance().disconnect();
        PeriodicManager.getInstance().cancelHeartWork();
    }

    public static void setOrderTimeEndMinute(int minute) {
        putInt(MEET_KEY_ORDER_TIME_END_MINUTE, minute);
    }

    private static void saveUserBean(UserBean info) {
        // The static cache is replaced before writing, so later getUserBean calls return this
        // instance without reparsing.
        cachedUser = info;
        if (cachedUser != null) {
            cachedUser.sex = cachedUser.isBaby() ? 1 : 0;
        }
        // A null user is stored as an empty string, which getUserBean reads back as no user.
        String json = cachedUser != null ? GsonUtils.toJson(cachedUser) : "";
        putString(MEET_KEY_USER_INFO, json);
    }

    public static void setUserBean(UserBean user, boolean silently) {
        // When not silent, the auth key and chat token of the currently stored user are copied
        // into the incoming bean, replacing whatever it carried; with no stored user both become
        // empty strings.
        if (!silently && user != null) {
            user.setAuthKey(getAuthKey());
            user.setRongCloudTk(getRongCloudToken());
        }
        saveUserBean(user);
    }

    public static void setOrderTimeEndHour(int hour) {
        putInt(MEET_KEY_ORDER_TIME_END_HOUR, hour);
    }

    public static void updateUser(UserBean userBean) {
        // Stored silently, so the bean's own auth key and token are kept exactly as received.
        setUserBean(userBean, true);
        recordBoostMeTime();
        VipStateManager.getInstance().refresh();
    }

    public static void setTimeDurationEnabled(boolean enabled) {
        putBoolean(MEET_KEY_SET_TIME_DURATION, enabled);
    }

    public static void setOrderTimeStartHour(int hour) {
        putInt(MEET_KEY_ORDER_TIME_START_HOUR, hour);
    }

    public static String getAuthKey() {
        String authKey = null;
        final UserBean info = getUserBean();
        if (info != null) authKey = info.getAuthKey();

        // Never returns null: no user or no key gives an empty string, which hasAuthKey treats as
        // signed out.
        if (authKey == null) authKey = "";

        Logger.debug("NewMeet", "-- getAuthKey, empty = " + authKey.isEmpty());
        return authKey;
    }

    public static void setOrderTimeStartMinute(int minute) {
        putInt(MEET_KEY_ORDER_TIME_START_MINUTE, minute);
    }

    public static void setBalance(long balance) {
        putLong(k_balance, balance);
    }

    public static void setExitTime(long timestamp) {
        putLong(MEET_KEY_EXIT_TIME, timestamp);
    }

    public static long getBalance() {
        return getLong(k_balance, 0L);
    }

    public static void setVipExpireTime(long time) {
        putLong(MEET_KEY_USER_IS_VIP, time);
    }

    private static String formatToday() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static long getExitTime() {
        return getLong(MEET_KEY_EXIT_TIME, -1L);
    }

    public static boolean isTimeDurationEnabled() {
        return getBoolean(MEET_KEY_SET_TIME_DURATION, false);
    }

    public static boolean isGuideShown() {
        return getBoolean(MEET_KEY_SHOW_GUIDE, false);
    }

    public static boolean isVip() {
        long expireTime = getVipExpireTime();
        if (expireTime != -1L) {
            return DateUtils.isFuture(expireTime);
        }
        return false;
    }

    private static JSONObject loadDailyCounter() {
        try {
            final String json = getString(K_MATCH_VIDEO_DATE, "{}");

            final String today = formatToday();
            final JSONObject jsonObject = new JSONObject(json);
            // A missing date defaults to today, so an object without one is treated as current.
            final String date = jsonObject.optString(K_SHOW_COUNT_DATE, today);

            // A stored date other than today yields an empty object, which is how the count
            // restarts each day; unparsable JSON also yields an empty object.
            if (!today.equals(date)) {
                return new JSONObject();
            }
            return jsonObject;
        } catch (JSONException e) {
        }
        return new JSONObject();
    }

    public static int getOrderTimeEndHour() {
        return getInt(MEET_KEY_ORDER_TIME_END_HOUR, 8);
    }

    public static int getOrderTimeEndMinute() {
        return getInt(MEET_KEY_ORDER_TIME_END_MINUTE, 0);
    }

    public static int getOrderTimeStartHour() {
        return getInt(MEET_KEY_ORDER_TIME_START_HOUR, 21);
    }

    public static int getOrderTimeStartMinute() {
        return getInt(MEET_KEY_ORDER_TIME_START_MINUTE, 0);
    }

    public static String getRongCloudToken() {
        String result = null;
        final UserBean info = getUserBean();
        if (info != null) result = info.getRongCloudTk();
        return result == null ? "" : result;
    }

    public static UserBean getUserBean() {
        // The stored JSON is parsed only while the cache is empty; after that the same instance is
        // returned, so edits to it reach every caller but are persisted only on the next save.
        if (cachedUser != null) {
            return cachedUser;
        } else {
            final String temp = getString(MEET_KEY_USER_INFO, "");
            if (TextUtils.isEmpty(temp)) {
                return null;
            } else {


                cachedUser = GsonUtils.fromJson(temp, UserBean.class);
                return cachedUser;
            }
        }
    }


    public static String getUserId() {
        String result = null;
        final UserBean userBean = getUserBean();
        if (userBean != null) result = userBean.getUserId();

        return result == null ? "" : result;
    }


    public static int getShowCount() {
        return loadDailyCounter().optInt(K_SHOW_COUNT);
    }


    public static long getVipExpireTime() {
        return getLong(MEET_KEY_USER_IS_VIP, -1L);
    }

    public static void incrementShowCount() {
        try {
            // Starting from today's object, or an empty one on a new day, the date is rewritten to
            // today and the count raised; e.g. a count of 2 from today becomes 3, while a count
            // from yesterday becomes 1.
            final JSONObject jsonObject = loadDailyCounter();
            final int count = jsonObject.optInt(K_SHOW_COUNT);
            jsonObject.put(K_SHOW_COUNT_DATE, formatToday());
            jsonObject.put(K_SHOW_COUNT, count + 1);
            putString(K_MATCH_VIDEO_DATE, jsonObject.toString());
        } catch (JSONException ignored) {
        }
    }

    public static void recordBoostMeTime() {
        long boomMeTime = getLong(boom_me_show_time, 0L);
        // Only the first call after the timestamp was reset to 0 writes the time; later calls keep
        // the original value.
        if (boomMeTime <= 0L) {
            putLong(boom_me_show_time, System.currentTimeMillis());
        }
    }

    public static boolean isBabyUser() {
        UserBean userBean = getUserBean();
        return userBean != null && userBean.isBaby();
    }


    public static boolean isBabyBoostActive() {
        UserBean userBean = getUserBean();
        // The boost flag matters only for baby users, so for everyone else this is always false
        // whatever is stored.
        return userBean != null && userBean.isBaby() && getBoolean(baby_is_boosting, false);
    }

    public static boolean hasThirdPartyLogin() {
        UserBean userBean = getUserBean();
        return userBean != null && (!TextUtils.isEmpty(userBean.getFacebook()) || !TextUtils.isEmpty(userBean.getGoogle()));
    }
}
