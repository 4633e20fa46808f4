/*
 * Maps DbSportPoint entities to and from rows of the SPORT_POINT table for BaseDao, whose untyped
 * hooks cast and forward to the typed methods here. createTable and dropTable build the schema,
 * bindValues fills a statement, and readKey and readEntity read a cursor row starting at a given
 * offset. The column order (_id, timestamp, sport_id, distance, heart, steps, speed, longitude,
 * latitude, accuracy) is shared by the DDL, the 1-based statement positions and the cursor
 * offsets. A new column must therefore be added in all three and in the Properties class.
 */
package com.torsazo.companion.health.sport.platform.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import mms.DaoSession;
import mms.DbSportPoint;
import mms.BaseDao;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for {@link DbSportPoint}
 */
public class DbSportPointDao extends BaseDao {

    public static final String TABLENAME = "SPORT_POINT";

    /**
     * The BaseDao hook overrides only cast and forward to the typed methods below.
     */
    @Override
    public Object getEntityKey(Object entity) {
        return getKey((DbSportPoint) entity);
    }

    @Override
    protected Object updateEntityKey(Object entity, long rowId) {
        return updateKey((DbSportPoint) entity, rowId);
    }

    @Override
    protected void bindEntity(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (DbSportPoint) entity);
    }

    @Override
    public Object readEntityKey(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object readNewEntity(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public DbSportPointDao(DaoConfig config, DaoSession session) {
        super(config, session);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ifNotExists adds IF NOT EXISTS, so creating a table that already exists does nothing
        // instead of failing.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' ("
                + "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "'timestamp' INTEGER," + // 1: timestamp
                "'sport_id' TEXT," + // 2: sportId
                "'distance' INTEGER," + // 3: distance
                "'heart' INTEGER," + // 4: heartRate
                "'steps' INTEGER," + // 5: steps
                "'speed' REAL," + // 6: speed
                "'longitude' REAL," + // 7: longitude
                "'latitude' REAL ," + // 8: latitude
                "'accuracy' INTEGER);"); // 9: accuracy
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, DbSportPoint entity) {
        // Clearing matters when a statement is reused: with pointId null, position 1 stays NULL
        // and AUTOINCREMENT assigns the id, instead of an earlier entity's key being kept.
        stmt.clearBindings();

        Long id = entity.pointId;
        if (entity.pointId != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.timestamp);
        // SQLiteStatement.bindString rejects null, so sportId must be set before binding.
        stmt.bindString(3, entity.sportId);
        stmt.bindLong(4, entity.distance);
        stmt.bindLong(5, entity.heartRate);
        stmt.bindLong(6, entity.steps);
        stmt.bindDouble(7, entity.speed);
        stmt.bindDouble(8, entity.longitude);
        stmt.bindDouble(9, entity.latitude);
        stmt.bindLong(10, entity.accuracy);
    }

    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public DbSportPoint readEntity(Cursor cursor, int offset) {
        DbSportPoint entity = new DbSportPoint();
        entity.pointId = cursor.getLong(offset + 0);
        entity.timestamp = cursor.getLong(offset + 1);
        entity.sportId = cursor.getString(offset + 2);
        entity.distance = cursor.getLong(offset + 3);
        entity.heartRate = cursor.getLong(offset + 4);
        entity.steps = cursor.getLong(offset + 5);
        entity.speed = cursor.getDouble(offset + 6);
        entity.longitude = cursor.getDouble(offset + 7);
        entity.latitude = cursor.getDouble(offset + 8);
        entity.accuracy = cursor.getLong(offset + 9);
        return entity;
    }

    protected Long updateKey(DbSportPoint entity, long rowId) {
        entity.pointId = rowId;
        return rowId;
    }

    public Long getKey(DbSportPoint entity) {
        if (entity != null) {
            return entity.pointId;
        } else {
            return null;
        }
    }

}
