/*
 * Maps LocalApp entities to the LOCAL_APP SQLite table for AbstractDao. createTable builds the
 * table plus an index on LIST_ID, dropTable removes the table, bindValues copies the entity's
 * getters into a prepared statement at 1-based indices, and readEntity builds an entity through
 * its eleven-argument constructor from a cursor at a caller-given offset. Nullable columns are
 * skipped on bind and checked with isNull on read, while PACKAGE_NAME and VERSION are NOT NULL and
 * handled without those checks. Properties ordinals, createTable column order and constructor
 * argument order must stay aligned.
 */
package com.torsazo.health.companion.sport.data.db.v2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import companion.misc.AbstractDao;
import companion.misc.DaoConfig;
import companion.misc.DaoSession;
import companion.misc.LocalApp;
import companion.misc.Property2;

/**
 * DAO for table LOCAL_APP.
 */
public class LocalAppDao extends AbstractDao<LocalApp, Long> {

  public static final String TABLENAME = "LOCAL_APP";

  /**
   * Properties of entity LocalApp.
   */
  public static class Properties {
    /**
     * Ordinals run 0 to 10 in createTable order and only id passes true as the fourth argument;
     * the third argument is snake_case such as online_id while the column is ONLINE_ID.
     */
    public final static Property2 id =
            new Property2(0, Long.class, "id", true, "_id");
    public final static Property2 onlineId =
            new Property2(1, Integer.class, "online_id", false, "ONLINE_ID");
    public final static Property2 listId =
            new Property2(2, Integer.class, "list_id", false, "LIST_ID");
    public final static Property2 company =
            new Property2(3, String.class, "company", false, "COMPANY");
    public final static Property2 name =
            new Property2(4, String.class, "name", false, "NAME");
    public final static Property2 logoUrl =
            new Property2(5, String.class, "logo_url", false, "LOGO_URL");
    public final static Property2 description =
            new Property2(6, String.class, "description", false, "DESCRIPTION");
    public final static Property2 developerName =
            new Property2(7, String.class, "developer_name", false, "DEVELOPER_NAME");
    public final static Property2 packageName =
            new Property2(8, String.class, "package_name", false, "PACKAGE_NAME");
    public final static Property2 version =
            new Property2(9, String.class, "version", false, "VERSION");
    public final static Property2 fileSize =
            new Property2(10, Long.class, "file_size", false, "FILE_SIZE");
  }

  public LocalAppDao(DaoConfig config, DaoSession daoSession) {
    super(config, daoSession);
  }

  /** Creates the underlying database table. */
  public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
    // The same prefix is applied to the index statement, so with ifNotExists true a repeated call
    // skips both the table and IDX_LOCAL_APP_LIST_ID instead of failing on the index.
    String constraint = ifNotExists? "IF NOT EXISTS ": "";
    db.execSQL("CREATE TABLE " + constraint + "'LOCAL_APP' (" + //
            "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
            "'ONLINE_ID' INTEGER," + // 1: onlineId
            "'LIST_ID' INTEGER," + // 2: listId
            "'COMPANY' TEXT," + // 3: company
            "'NAME' TEXT," + // 4: name
            "'LOGO_URL' TEXT," + // 5: logoUrl
            "'DESCRIPTION' TEXT," + // 6: description
            "'DEVELOPER_NAME' TEXT," + // 7: developerName
            "'PACKAGE_NAME' TEXT NOT NULL ," + // 8: packageName
            "'VERSION' TEXT NOT NULL ," + // 9: version
            "'FILE_SIZE' INTEGER);"); // 10: fileSize
    // Add Indexes
    db.execSQL("CREATE INDEX " + constraint + "IDX_LOCAL_APP_LIST_ID ON LOCAL_APP"
            + " (LIST_ID);");
  }

  /** Drops the underlying database table. */
  public static void dropTable(SQLiteDatabase db, boolean ifExists) {
    // Only the table is named; SQLite drops its indexes with it, including IDX_LOCAL_APP_LIST_ID.
    String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LOCAL_APP'";
    db.execSQL(sql);
  }

  @Override
  protected void bindValues(SQLiteStatement stmt, LocalApp entity) {
    // Clearing resets any parameter left unbound below to NULL, so on a reused statement a null
    // field does not inherit the previous entity's value.
    stmt.clearBindings();

    Long id = entity.getId();
    if (id != null) {
      stmt.bindLong(1, id);
    }

    Integer onlineId = entity.getOnlineId();
    if (onlineId != null) {
      // Integer values are unboxed and widened to long for bindLong.
      stmt.bindLong(2, onlineId);
    }

    Integer listId = entity.getListId();
    if (listId != null) {
      stmt.bindLong(3, listId);
    }

    String company = entity.getCompany();
    if (company != null) {
      stmt.bindString(4, company);
    }

    String name = entity.getName();
    if (name != null) {
      stmt.bindString(5, name);
    }

    String logoUrl = entity.getLogoUrl();
    if (logoUrl != null) {
      stmt.bindString(6, logoUrl);
    }

    String description = entity.getDescription();
    if (description != null) {
      stmt.bindString(7, description);
    }

    String developerName = entity.getDeveloperName();
    if (developerName != null) {
      stmt.bindString(8, developerName);
    }

    // Package name and version are bound without a null check, matching their NOT NULL columns, at
    // indices 9 and 10.
    stmt.bindString(9, entity.getPackageName());
    stmt.bindString(10, entity.getVersion());

    Long fileSize = entity.getFileSize();
    if (fileSize != null) {
      // fileSize is index 11, the last column; readEntity reads it at offset plus 10.
      stmt.bindLong(11, fileSize);
    }
  }

  @Override
  public Long readKey(Cursor cursor, int offset) {
    // Returns the _id value boxed, or null when that column is NULL.
    return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
  }

  @Override
  public LocalApp readEntity(Cursor cursor, int offset) {
    // Arguments follow column order; with offset 2, for example, packageName comes from cursor
    // column 10.
    LocalApp entity = new LocalApp( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // onlineId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // listId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // company
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // logoUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // description
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // developerName
            cursor.getString(offset + 8), // packageName
            cursor.getString(offset + 9), // version
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // fileSize
    );
    return entity;
  }

  @Override
  protected Long updateKey(LocalApp entity, long rowId) {
    // Writes the inserted row id into the entity and returns it.
    entity.setId(rowId);
    return rowId;
  }

  @Override
  public Long getKey(LocalApp entity) {
    if(entity != null) {
      return entity.getId();
    } else {
      return null;
    }
  }

}
