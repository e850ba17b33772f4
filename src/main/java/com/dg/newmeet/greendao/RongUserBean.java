/*
 * Cached user profile row with an id assigned on insert, the user's id, name and icon, and the
 * time it was cached, which isExpired compares with the current clock.
 */
package com.dg.newmeet.greendao;

public class RongUserBean {
    /**
     * Stays null until insert, when RongUserBeanDao writes the row id back.
     */
    private Long id;//主键id
    private String userId;//融云用户id
    private String userName;//融云用户名
    private String userIcon;//融云用户头像
    private long timeMills;//缓存的时间

    public RongUserBean() {

    }

    public RongUserBean(Long id, String userId, String userName, String userIcon, long timeMills) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
        this.timeMills = timeMills;
    }

    public Long getId() {
        return id;
    }

    public void setTimeMills(long timeMills) {
        this.timeMills = timeMills;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public long getTimeMills() {
        return timeMills;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isExpired() {        //时间超过36小时返回true
        // Example: cached at 1,000,000 and checked at 130,600,001 gives 129,600,001, just over the
        // 129,600,000 ms limit (36 × 3,600,000), so true; a timeMills later than now gives a
        // negative interval and false.
        long intervalTime = System.currentTimeMillis() - timeMills;
        final long expiredTime = 129600000L;
        return intervalTime > expiredTime;
    }
}
