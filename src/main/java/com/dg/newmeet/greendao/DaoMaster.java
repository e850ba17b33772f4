/*
 * Registers the single RONG_USER_BEAN DAO with greenDAO, creates or drops its table through static
 * helpers, and hands out sessions built from the registered configs. The nested helpers open the
 * database at schema version 6 and create the table in a new file. In the development variant they
 * rebuild it from scratch on upgrade.
 */
package com.dg.newmeet.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, 6);
        // Adds the config that DaoSession later looks up by RongUserBeanDao.class; without it that
        // lookup returns null and the session constructor fails.
        registerDaoClass(RongUserBeanDao.class);//添加表
    }

    public static void createAllTables(Database db, boolean ifNotExists) {
        RongUserBeanDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        RongUserBeanDao.dropTable(db, ifExists);
    }

    public DaoSession newSession() {
        // Session scope means repeated loads of one key within a session return the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, 6);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version 6");
            createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Dropping the table discards every cached row before onCreate rebuilds it.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
