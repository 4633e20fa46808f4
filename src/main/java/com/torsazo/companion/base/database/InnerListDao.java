/*
 * Maps InnerListEntity objects to rows of the INNER_LIST table and back. The greenDAO base class
 * calls the untyped overrides, which cast and forward to the typed helpers: bindValues writes an
 * entity's fields into a prepared statement, readEntity and readKey rebuild it from a cursor, and
 * updateKey copies the new row id into the entity after an insert. Column order is the same in
 * createTable, bindValues and readEntity, and must stay so.
 */
package com.torsazo.companion.base.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import mms.DaoSession;
import mms.InnerListEntity;
import mms.BaseDao;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "INNER_LIST".
*/
public class InnerListDao extends BaseDao {

    public static final String TABLENAME = "INNER_LIST";

    @Override
    public Object getEntityKey(Object entity) {
        // Every override assumes the object is an InnerListEntity; any other type throws
        // ClassCastException.
        return getKey((InnerListEntity) entity);
    }

    @Override
    protected Object updateEntityKey(Object entity, long rowId) {
        return updateKey((InnerListEntity) entity, rowId);
    }

    @Override
    protected void bindEntity(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (InnerListEntity) entity);
    }

    @Override
    public Object readEntityKey(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object readNewEntity(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public InnerListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true, a repeat call does nothing. With false, creating a table that already exists
        // makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'INNER_LIST' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'SHOW_NAME' TEXT," + // 2: show_name
                "'UID' INTEGER," + // 3: uid
                "'USERNAME' TEXT," + // 4: username
                "'TYPE' TEXT);"); // 5: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'INNER_LIST'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, InnerListEntity entity) {
        // Clears the previous entity's values first. Any field that is null here then stays
        // unbound and is stored as SQL NULL instead of an earlier value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based and sit one above each column's cursor offset: id
            // goes to 1, name to 2, up to type at 6.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String show_name = entity.getShowName();
        if (show_name != null) {
            stmt.bindString(3, show_name);
        }
 
        Integer uid = entity.getUid();
        if (uid != null) {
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

    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. A NULL _id at offset + 0
        // gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public InnerListEntity readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull because getLong or getInt would turn NULL into 0. For
        // example, a NULL UID at offset + 3 gives a null uid, not 0.
        InnerListEntity entity = new InnerListEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // show_name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // uid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // username
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // type
        );
        return entity;
    }
    
    protected Long updateKey(InnerListEntity entity, long rowId) {
        // Writes the row id assigned on insert back into the entity, so later updates and deletes
        // can find it by key.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(InnerListEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
