/*
 * Maps SportPoint entities to rows of the SPORT_POINT SQLite table for the AbstractDao base class.
 * createTable and dropTable manage the schema, bindValues writes an entity into a prepared
 * statement at 1-based indices, and readEntity and readKey read a row from a cursor at a
 * caller-given column offset. The Properties ordinals, the createTable column order, the bind
 * index minus one and the cursor offset must stay aligned whenever a column changes.
 */
package com.torsazo.health.companion.sport.data.db.v2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import companion.misc.AbstractDao;
import companion.misc.DaoConfig;
import companion.misc.DaoSession;
import companion.misc.Property2;
import companion.misc.SportPoint;

public class DbSportPointDao extends AbstractDao<SportPoint, Long> {

  public static final String TABLENAME = "SPORT_POINT";

  /**
   * Column metadata: each ordinal equals the column's position in createTable, and only id, stored
   * in _id, passes true as the fourth argument.
   */
  public static class Properties {
    public final static Property2 id =
        new Property2(0, Long.class, "id", true, "_id");
    public final static Property2 timestamp =
        new Property2(1, Long.class, "timestamp", false, "timestamp");
    public final static Property2 sportId =
        new Property2(2, String.class, "sportId", false, "sport_id");
    public final static Property2 distance =
        new Property2(3, Long.class, "distance", false, "distance");
    public final static Property2 heart =
        new Property2(4, Long.class, "heart", false, "heart");
    public final static Property2 steps =
        new Property2(5, Long.class, "steps", false, "steps");
    public final static Property2 speed =
        new Property2(6, Double.class, "speed", false, "speed");
    public final static Property2 longitude =
        new Property2(7, Double.class, "longitude", false, "longitude");
    public final static Property2 latitude =
        new Property2(8, Double.class, "latitude", false, "latitude");
    public final static Property2 accuracy =
        new Property2(9, Long.class, "accuracy", false, "accuracy");
  }

  public DbSportPointDao(DaoConfig config, DaoSession daoSession) {
    super(config, daoSession);
  }

  public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
    // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'SPORT_POINT' (...),
    // so a repeated call does nothing instead of failing.
    String constraint = ifNotExists ? "IF NOT EXISTS " : "";
    db.execSQL("CREATE TABLE " + constraint + "\'SPORT_POINT\' (" + "\'_id\' INTEGER PRIMARY KEY AUTOINCREMENT ," + "\'timestamp\' INTEGER," + "\'sport_id\' TEXT," + "\'distance\' INTEGER," + "\'heart\' INTEGER," + "\'steps\' INTEGER," + "\'speed\' REAL," + "\'longitude\' REAL," + "\'latitude\' REAL ," + "\'accuracy\' INTEGER);");
  }

  public static void dropTable(SQLiteDatabase db, boolean ifExists) {
    String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\'" + "SPORT_POINT" + "\'";
    db.execSQL(sql);
  }

  @Override
  protected void bindValues(SQLiteStatement stmt, SportPoint entity) {
    // SQLite keeps earlier bindings on a reused statement until they are cleared; clearing makes a
    // null id leave parameter 1 as NULL rather than the previous entity's id.
    stmt.clearBindings();
    Long id = entity.id;
    // An unbound id stays NULL, so the AUTOINCREMENT primary key assigns a new row id on insert.
    if(entity.id != null) {
      stmt.bindLong(1, id.longValue());
    }

    // Bind index is ordinal plus one, e.g. sportId has ordinal 2 and binds at 3.
    stmt.bindLong(2, entity.timestamp);
    stmt.bindString(3, entity.sportId);
    stmt.bindLong(4, entity.distance);
    stmt.bindLong(5, entity.heart);
    stmt.bindLong(6, entity.steps);
    stmt.bindDouble(7, entity.speed);
    stmt.bindDouble(8, entity.longitude);
    stmt.bindDouble(9, entity.latitude);
    stmt.bindLong(10, entity.accuracy);
  }

  @Override
  public Long readKey(Cursor cursor, int offset) {
    return cursor.isNull(offset + 0)?null:Long.valueOf(cursor.getLong(offset + 0));
  }

  @Override
  public SportPoint readEntity(Cursor cursor, int offset) {
    SportPoint entity = new SportPoint();
    // Cursor column is offset plus ordinal; with offset 3, for example, sportId is read from
    // column 5.
    entity.id = cursor.getLong(offset + 0);
    entity.timestamp = cursor.getLong(offset + 1);
    entity.sportId = cursor.getString(offset + 2);
    entity.distance = cursor.getLong(offset + 3);
    entity.heart = cursor.getLong(offset + 4);
    entity.steps = cursor.getLong(offset + 5);
    entity.speed = cursor.getDouble(offset + 6);
    entity.longitude = cursor.getDouble(offset + 7);
    entity.latitude = cursor.getDouble(offset + 8);
    entity.accuracy = cursor.getLong(offset + 9);
    return entity;
  }

  @Override
  protected Long updateKey(SportPoint entity, long rowId) {
    // Stores the new row id in the entity and returns the same value boxed.
    entity.id = Long.valueOf(rowId);
    return Long.valueOf(rowId);
  }

  @Override
  public Long getKey(SportPoint entity) {
    return entity != null?entity.id:null;
  }
}
