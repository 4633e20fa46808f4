/*
 * Maps InnerList entities to the INNER_LIST SQLite table for AbstractDao: createTable and
 * dropTable manage the schema, bindValues fills a prepared statement from the entity's getters,
 * and readEntity builds an entity through its six-argument constructor from a cursor at a
 * caller-given offset. Every column is nullable here; bindValues skips null fields and readEntity
 * checks isNull before each read, so a null field comes back as null after a write and read.
 * Constructor argument order, Properties ordinals and createTable column order must match.
 */
package com.torsazo.health.companion.sport.data.db.v2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import companion.misc.AbstractDao;
import companion.misc.DaoConfig;
import companion.misc.DaoSession;
import companion.misc.InnerList;
import companion.misc.Property2;

/**
 * DAO for table INNER_LIST.
 */
public class InnerListDao extends AbstractDao<InnerList, Long> {

    public static final String TABLENAME = "INNER_LIST";

    /**
     * Properties of entity InnerList.
    */
    public static class Properties {
        /**
         * Only id passes true as the fourth argument; the ordinals equal the cursor offsets
         * readEntity adds to its starting offset.
         */
        public final static Property2 id = new Property2(0, Long.class, "id", true, "_id");
        public final static Property2 name = new Property2(1, String.class, "name", false, "NAME");
        public final static Property2 showName = new Property2(2, String.class, "show_name", false, "SHOW_NAME");
        public final static Property2 uid = new Property2(3, Integer.class, "uid", false, "UID");
        public final static Property2 username = new Property2(4, String.class, "username", false, "USERNAME");
        public final static Property2 type = new Property2(5, String.class, "type", false, "TYPE");
    };


    public InnerListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true gives CREATE TABLE IF NOT EXISTS, so calling again on an existing table does
        // nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'INNER_LIST' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'SHOW_NAME' TEXT," + // 2: showName
                "'UID' INTEGER," + // 3: uid
                "'USERNAME' TEXT," + // 4: username
                "'TYPE' TEXT);"); // 5: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INNER_LIST'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, InnerList entity) {
        // Every field is bound only when non-null, so clearing is what resets skipped parameters
        // to NULL on a reused statement; otherwise a null name could insert the previous entity's
        // name.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String showName = entity.getShowName();
        if (showName != null) {
            stmt.bindString(3, showName);
        }
 
        Integer uid = entity.getUid();
        if (uid != null) {
            // uid is an Integer unboxed and widened to long for binding; readEntity reads it back
            // with getInt.
            stmt.bindLong(4, uid);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(5, username);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(6, type);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at the offset as a boxed Long, or null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public InnerList readEntity(Cursor cursor, int offset) {
        InnerList entity = new InnerList( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // showName
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // uid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // username
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // type
        );
        return entity;
    }
    
    @Override
    protected Long updateKey(InnerList entity, long rowId) {
        // Stores the new row id in the entity and returns the same value.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(InnerList entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
