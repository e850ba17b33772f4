/*
 * Maps RongUserBean to the RONG_USER_BEAN table for greenDAO: DaoMaster calls the static DDL
 * helpers, bindValues copies an entity's fields into a prepared statement, and readEntity and
 * readKey rebuild them from a cursor. Column positions 0 to 4 are shared by the CREATE TABLE text,
 * both bindValues overloads, both readEntity methods and Properties, so reordering or adding a
 * column means changing all of them together.
 */
package com.dg.newmeet.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RongUserBeanDao extends AbstractDao<RongUserBean, Long> {

    public static final String TABLENAME = "RONG_USER_BEAN";

    public RongUserBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // onCreate passes false, so there the statement fails if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT never reuses ids of deleted rows; timeMills is NOT NULL, matching the
        // primitive long that is read without a null check.
        db.execSQL("CREATE TABLE " + constraint + "\"RONG_USER_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"userId\" TEXT," + // 1: rUserId
                "\"userName\" TEXT," + // 2: rUserName
                "\"userIcon\" TEXT," + // 3: rUserIcon
                "\"timeMills\" INTEGER NOT NULL );"); // 4: rTimeMills
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RONG_USER_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RongUserBean entity) {
        // Statements can be reused, and a null field skips its bind, so without clearing the
        // previous entity's value would stay in that slot. Parameters are one-based: column offset
        // n binds at n + 1.
        stmt.clearBindings();

        Long id = entity.getId();
        // An unbound id goes in as NULL, so on insert SQLite picks the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String rUserId = entity.getUserId();
        if (rUserId != null) {
            stmt.bindString(2, rUserId);
        }

        String rUserName = entity.getUserName();
        if (rUserName != null) {
            stmt.bindString(3, rUserName);
        }

        String rUserIcon = entity.getUserIcon();
        if (rUserIcon != null) {
            stmt.bindString(4, rUserIcon);
        }
        stmt.bindLong(5, entity.getTimeMills());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RongUserBean entity) {
        // Same binding as the DatabaseStatement overload; keep both in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String rUserId = entity.getUserId();
        if (rUserId != null) {
            stmt.bindString(2, rUserId);
        }

        String rUserName = entity.getUserName();
        if (rUserName != null) {
            stmt.bindString(3, rUserName);
        }

        String rUserIcon = entity.getUserIcon();
        if (rUserIcon != null) {
            stmt.bindString(4, rUserIcon);
        }
        stmt.bindLong(5, entity.getTimeMills());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so column 0 of that block
        // is the key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RongUserBean readEntity(Cursor cursor, int offset) {
        RongUserBean entity = new RongUserBean(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // rUserId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // rUserName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // rUserIcon
                cursor.getLong(offset + 4) // rTimeMills
        );
        return entity;
    }

    @Override
    protected final Long updateKeyAfterInsert(RongUserBean entity, long rowId) {
        // Copies the new row id into the entity so later updates and deletes find its row; in an
        // empty new table the first insert gets 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RongUserBean entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public void readEntity(Cursor cursor, RongUserBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTimeMills(cursor.getLong(offset + 4));
    }

    @Override
    public boolean hasKey(RongUserBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    public static class Properties {
        /**
         * Arguments are ordinal, type, property name, primary-key flag and column name; queries
         * such as RUserId.eq filter on the column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RUserId = new Property(1, String.class, "rUserId", false, "userId");
        public final static Property RUserName = new Property(2, String.class, "rUserName", false, "userName");
        public final static Property RUserIcon = new Property(3, String.class, "rUserIcon", false, "userIcon");
        public final static Property RTimeMills = new Property(4, long.class, "rTimeMills", false, "timeMills");
    }


}
