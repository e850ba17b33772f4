/*
 * Holds one process-wide DAO session over meet.db; getDaoSession returns null until init has run.
 */
package com.dg.newmeet.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static DaoMaster daoMaster;
    private static DaoSession daoSession;

    public static DaoSession getDaoSession() {
        return daoSession;
    }

    public static void init(Context context) {
        // getWritableDatabase opens or creates the file here, running onCreate or the
        // table-dropping onUpgrade when needed.
        SQLiteOpenHelper helper = new DaoMaster.DevOpenHelper(context, "meet.db");//创建SQLite数据库的SQLiteOpenHelper对象
        //创建一个管理数据库的对象
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        //创建一个获取数据库操作对象的会话对象
        daoSession = daoMaster.newSession();//这个是实际调用到里面相关的数据库的操作方法之类的，都会对接到这个里面
    }
}
