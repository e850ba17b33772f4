package com.dg.newmeet.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DaoMaster extends j.a.a.b_2 {
    public DaoMaster(SQLiteDatabase db) {
        this(new j.a.a.h.d_2(db));
    }

    public DaoMaster(j.a.a.h.a_2 db) {
        // Schema version 6 must match the value in OpenHelper. Raising both makes DevOpenHelper
        // drop and recreate every table.
        super(db, 6);
        // Any DAO registered here also needs entries in createAllTables and dropAllTables.
        a(RongUserBeanDao.class);//添加表
    }

    public static void createAllTables(j.a.a.h.a_2 db, boolean ifNotExists) {
        RongUserBeanDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(j.a.a.h.a_2 db, boolean ifExists) {
        RongUserBeanDao.dropTable(db, ifExists);
    }

    public DaoSession newSession() {
        return new DaoSession(a, j.a.a.i.d_2.Session, b);
    }

    public static abstract class OpenHelper extends j.a.a.h.b_2 {
        public OpenHelper(Context context, String name) {
            super(context, name, 6);
        }

        @Override
        public void a(j.a.a.h.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version 6");
            createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void a(j.a.a.h.a_2 db, int oldVersion, int newVersion) {
            // Every cached row is lost on upgrade. The tables are then recreated empty at the
            // current schema.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            a(db);
        }
    }
}
