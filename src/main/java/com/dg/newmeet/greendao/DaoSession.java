package com.dg.newmeet.greendao;

import java.util.Map;

public class DaoSession extends j.a.a.c_2 {

    private final RongUserBeanDao rongUserBeanDao;//添加Dao类
    private final j.a.a.j.a_2 rongUserBeanDaoConfig;

    public DaoSession(j.a.a.h.a_2 db, j.a.a.i.d_2 identityScopeType, Map<Class<? extends j.a.a.a_2<?, ?>>, j.a.a.j.a_2> daoConfigMap) {
        super(db);
        //添加实体对应的Dao类的config文件
        rongUserBeanDaoConfig = daoConfigMap.get(RongUserBeanDao.class).clone();//克隆
        rongUserBeanDaoConfig.a(identityScopeType);
        //初始化实体类Dao
        rongUserBeanDao = new RongUserBeanDao(rongUserBeanDaoConfig, this);
        //注册
        a(RongUserBean.class, rongUserBeanDao);
    }

    //提供给外部获取到实体对应的Dao类对象
    public RongUserBeanDao getRongUserBeanDao() {
        return rongUserBeanDao;
    }
}
