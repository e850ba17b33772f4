/*
 * Gives each session its own RongUserBean DAO, built from a per-session copy of the master's
 * config with the requested identity scope, and registers it so generic session calls for that
 * entity reach it.
 */
package com.dg.newmeet.greendao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final RongUserBeanDao rongUserBeanDao;//添加Dao类
    private final DaoConfig rongUserBeanDaoConfig;

    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        //添加实体对应的Dao类的config文件
        rongUserBeanDaoConfig = daoConfigMap.get(RongUserBeanDao.class).clone();//克隆
        rongUserBeanDaoConfig.initIdentityScope(identityScopeType);
        //初始化实体类Dao
        rongUserBeanDao = new RongUserBeanDao(rongUserBeanDaoConfig, this);
        //注册
        registerDao(RongUserBean.class, rongUserBeanDao);
    }

    //提供给外部获取到实体对应的Dao类对象
    public RongUserBeanDao getRongUserBeanDao() {
        return rongUserBeanDao;
    }
}
