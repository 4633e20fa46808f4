/*
 * Maps SportSession entities to the SPORT_SESSION SQLite table for AbstractDao. createTable and
 * dropTable manage the schema, bindValues writes an entity into a prepared statement at 1-based
 * indices, and readEntity rebuilds one from a cursor at a caller-given offset. Several fields are
 * not stored as they are: type, targetType and currentRunning pass through SportConverter on write
 * and read, pauseTimes goes through the entity's getter and setter as text, and the two booleans
 * become 1 or 0. The Properties ordinals, createTable column order, bind index minus one and
 * cursor offset must stay aligned.
 */
package com.torsazo.health.companion.sport.data.db.v2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import companion.misc.AbstractDao;
import companion.misc.DaoConfig;
import companion.misc.DaoSession;
import companion.misc.Property2;
import companion.misc.SportConverter;
import companion.misc.SportSession;

/**
 * DAO for table SPORT_SESSION.
 */
public class DbSportSessionDao extends AbstractDao<SportSession, Long> {

  public static final String TABLENAME = "SPORT_SESSION";

  /**
   * Column names differ from field names in several places, e.g. type is stored as sport_type,
   * startTimestamp as start_time and heartRate as heart, so raw SQL must use the column names.
   */
  public static class Properties {
    public final static Property2 id =
        new Property2(0, Long.class, "id", true, "_id");
    public final static Property2 timestamp =
        new Property2(1, Long.class, "timestamp", false, "timestamp");
    public final static Property2 type =
        new Property2(2, Integer.class, "type", false, "sport_type");
    public final static Property2 targetValue =
        new Property2(3, Double.class, "targetValue", false, "targetValue");
    public final static Property2 targetType =
        new Property2(4, Integer.class, "targetType", false, "targetType");
    public final static Property2 startTimestamp =
        new Property2(5, Long.class, "startTimestamp", false, "start_time");
    public final static Property2 stopTimestamp =
        new Property2(6, Long.class, "stopTimestamp", false, "end_time");
    public final static Property2 duration =
        new Property2(7, Long.class, "duration", false, "duration");
    public final static Property2 distance =
        new Property2(8, Long.class, "distance", false, "distance");
    public final static Property2 calorie =
        new Property2(9, Long.class, "calorie", false, "calorie");
    public final static Property2 heartRate =
        new Property2(10, Long.class, "heartRate", false, "heart");
    public final static Property2 steps =
        new Property2(11, Long.class, "steps", false, "steps");
    public final static Property2 pauseTimes =
        new Property2(12, String.class, "pauseTimes", false, "pause_times");
    public final static Property2 currentRunning =
        new Property2(13, Integer.class, "currentRunning", false, "current_running");
    public final static Property2 isDeleted =
        new Property2(14, Boolean.class, "isDeleted", false, "is_deleted");
    public final static Property2 accountId =
        new Property2(15, String.class, "accountId", false, "account_id");
    public final static Property2 sportId =
        new Property2(16, String.class, "sportId", false, "sport_id");
    public final static Property2 uploaded =
        new Property2(17, Boolean.class, "uploaded", false, "uploaded");
  }

  public DbSportSessionDao(DaoConfig config, DaoSession daoSession) {
    super(config, daoSession);
  }

  /**
   * Creates the underlying database table.
   */
  public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
    String constraint = ifNotExists ? "IF NOT EXISTS " : "";
    // ifNotExists true yields CREATE TABLE IF NOT EXISTS, making repeated calls harmless; with
    // false, creating an existing table is an SQL error.
    db.execSQL("CREATE TABLE " + constraint + "\'SPORT_SESSION\' (" + "\'_id\' INTEGER PRIMARY KEY AUTOINCREMENT ," + "\'timestamp\' INTEGER," + "\'sport_type\' INTEGER," + "\'targetValue\' REAL," + "\'targetType\' INTEGER," + "\'start_time\' INTEGER," + "\'end_time\' INTEGER," + "\'duration\' INTEGER," + "\'distance\' INTEGER ," + "\'calorie\' INTEGER ," + "\'heart\' INTEGER ," + "\'steps\' INTEGER ," + "\'pause_times\' TEXT ," + "\'current_running\' INTEGER ," + "\'is_deleted\' INTEGER ," + "\'account_id\' TEXT ," + "\'sport_id\' TEXT ," + "\'uploaded\' INTEGER);");
  }

  /**
   * Drops the underlying database table.
   */
  public static void dropTable(SQLiteDatabase db, boolean ifExists) {
    // ifExists true prefixes IF EXISTS so dropping a missing table does not fail.
    String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\'" + "SPORT_SESSION" + "\'";
    db.execSQL(sql);
  }

  @Override
  protected void bindValues(SQLiteStatement stmt, SportSession entity) {
    // Clearing first matters because parameters 1 and 16 are bound only when non-null; without it
    // a reused statement would keep the previous entity's id or accountId.
    stmt.clearBindings();
    Long id = entity.id;
    if(entity.id != null) {
      stmt.bindLong(1, id.longValue());
    }

    stmt.bindLong(2, entity.timestamp);
    // The entity's type goes through SportConverter.toValue to the integer stored in sport_type;
    // readEntity reverses it with fromValue.
    stmt.bindLong(3, SportConverter.toValue(entity.type));
    stmt.bindDouble(4, entity.targetValue);
    stmt.bindLong(5, SportConverter.toValue(entity.targetType));
    stmt.bindLong(6, entity.startTimestamp);
    stmt.bindLong(7, entity.stopTimestamp);
    stmt.bindLong(8, entity.duration);
    stmt.bindLong(9, entity.distance);
    stmt.bindLong(10, entity.calorie);
    stmt.bindLong(11, entity.heartRate);
    stmt.bindLong(12, entity.steps);
    // pause_times is written from getPauseTimes and read back through setPauseTimes, so the entity
    // decides that text form.
    stmt.bindString(13, entity.getPauseTimes());
    stmt.bindLong(14, SportConverter.toValue(entity.currentRunning));
    // Booleans are stored as 1 or 0; readEntity treats only 1 as true, so a stored 2 would read
    // back false.
    stmt.bindLong(15, entity.isDeleted?1:0);
    String accountId = entity.accountId;
    // A null accountId leaves parameter 16 as NULL instead of being bound.
    if(accountId != null) {
      stmt.bindString(16, accountId);
    }

    stmt.bindString(17, entity.sportId);
    stmt.bindLong(18, entity.uploaded?1L:0L);
  }

  @Override
  public Long readKey(Cursor cursor, int offset) {
    return cursor.isNull(offset + 0)?null:Long.valueOf(cursor.getLong(offset + 0));
  }

  @Override
  public SportSession readEntity(Cursor cursor, int offset) {
    SportSession entity = new SportSession();
    entity.id = cursor.getLong(offset + 0);
    entity.timestamp = cursor.getLong(offset + 1);
    entity.type = SportConverter.fromValue(cursor.getInt(offset + 2));
    entity.targetValue = cursor.getDouble(offset + 3);
    // targetType is read through SportConverter.toInteger, a different method from the toValue
    // used when binding.
    entity.targetType = SportConverter.toInteger(cursor.getInt(offset + 4));
    entity.startTimestamp = cursor.getLong(offset + 5);
    entity.stopTimestamp = cursor.getLong(offset + 6);
    entity.duration = cursor.getLong(offset + 7);
    entity.distance = cursor.getLong(offset + 8);
    entity.calorie = cursor.getLong(offset + 9);
    entity.heartRate = cursor.getLong(offset + 10);
    entity.steps = cursor.getLong(offset + 11);
    entity.setPauseTimes(cursor.getString(offset + 12));
    // currentRunning is read through toCurrentRunning, the read-side partner of toValue at bind
    // time.
    entity.currentRunning = SportConverter.toCurrentRunning(cursor.getInt(offset + 13));
    entity.isDeleted = cursor.getInt(offset + 14) == 1;
    entity.accountId = cursor.getString(offset + 15);
    entity.sportId = cursor.getString(offset + 16);
    entity.uploaded = cursor.getInt(offset + 17) == 1;
    return entity;
  }

  @Override
  protected Long updateKey(SportSession entity, long rowId) {
    // Writes the inserted row id back into the entity's id and returns the same value.
    entity.id = Long.valueOf(rowId);
    return Long.valueOf(rowId);
  }

  @Override
  public Long getKey(SportSession entity) {
    return entity != null?entity.id:null;
  }
}
