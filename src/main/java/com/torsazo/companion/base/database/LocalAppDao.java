/*
 * Maps LocalAppEntity objects to rows of the LOCAL_APP table and back. The greenDAO base class
 * calls the untyped overrides, which cast and forward to typed helpers: bindValues fills a
 * prepared statement, readEntity and readKey rebuild an entity from a cursor, and updateKey stores
 * the new row id after an insert. PACKAGE_NAME and VERSION are declared NOT NULL, and both the
 * binder and the reader treat them as always present. Columns keep one order across createTable,
 * bindValues and readEntity.
 */
package com.torsazo.companion.base.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import mms.DaoSession;
import mms.LocalAppEntity;
import mms.BaseDao;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "LOCAL_APP".
*/
public class LocalAppDao extends BaseDao {

    public static final String TABLENAME = "LOCAL_APP";

    @Override
    public Object getEntityKey(Object entity) {
        // Every override assumes the object is a LocalAppEntity; any other type throws
        // ClassCastException.
        return getKey((LocalAppEntity) entity);
    }

    @Override
    protected Object updateEntityKey(Object entity, long rowId) {
        return updateKey((LocalAppEntity) entity, rowId);
    }

    @Override
    protected void bindEntity(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (LocalAppEntity) entity);
    }

    @Override
    public Object readEntityKey(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object readNewEntity(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public LocalAppDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is also applied to the LIST_ID index created after the table. With true,
        // both statements do nothing if the objects already exist; with false, a repeat call
        // fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'LOCAL_APP' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ONLINE_ID' INTEGER," + // 1: online_id
                "'LIST_ID' INTEGER," + // 2: list_id
                "'COMPANY' TEXT," + // 3: company
                "'NAME' TEXT," + // 4: name
                "'LOGO_URL' TEXT," + // 5: logo_url
                "'DESCRIPTION' TEXT," + // 6: description
                "'DEVELOPER_NAME' TEXT," + // 7: developer_name
                "'PACKAGE_NAME' TEXT NOT NULL ," + // 8: package_name
                "'VERSION' TEXT NOT NULL ," + // 9: version
                "'FILE_SIZE' INTEGER);"); // 10: file_size
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_LOCAL_APP_LIST_ID ON LOCAL_APP" +
                " (LIST_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LOCAL_APP'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, LocalAppEntity entity) {
        // Resets all parameters first, so a null field of this entity is stored as SQL NULL and
        // not as the value left by the previously bound entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement indexes are 1-based, one above the cursor offset: id is 1, online_id 2, up
            // to file_size at 11.
            stmt.bindLong(1, id);
        }
 
        Integer online_id = entity.getOnlineId();
        if (online_id != null) {
            stmt.bindLong(2, online_id);
        }
 
        Integer list_id = entity.getListId();
        if (list_id != null) {
            stmt.bindLong(3, list_id);
        }
 
        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(4, company);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String logo_url = entity.getLogoUrl();
        if (logo_url != null) {
            stmt.bindString(6, logo_url);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(7, description);
        }
 
        String developer_name = entity.getDeveloperName();
        if (developer_name != null) {
            stmt.bindString(8, developer_name);
        }
        // These two are bound without a null check, matching the NOT NULL columns. bindString
        // rejects a null value with IllegalArgumentException, so both getters must return
        // non-null.
        stmt.bindString(9, entity.getPackageName());
        stmt.bindString(10, entity.getVersion());
 
        Long file_size = entity.getFileSize();
        if (file_size != null) {
            stmt.bindLong(11, file_size);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id at offset + 0 returns null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public LocalAppEntity readEntity(Cursor cursor, int offset) {
        // offset is the cursor column holding _id, and table column k is read at offset + k. With
        // offset 0, package_name comes from column 8 and file_size from column 10. Nullable
        // columns are checked with isNull, since getInt and getLong return 0 for NULL.
        LocalAppEntity entity = new LocalAppEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // online_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // list_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // company
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // logo_url
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // description
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // developer_name
            cursor.getString(offset + 8), // package_name
            cursor.getString(offset + 9), // version
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // file_size
        );
        return entity;
    }
    
    protected Long updateKey(LocalAppEntity entity, long rowId) {
        // Copies the row id assigned on insert into the entity so it can be found by key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(LocalAppEntity entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
