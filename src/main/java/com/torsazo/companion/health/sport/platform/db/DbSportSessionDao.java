/*
 * Maps DbSportSession entities to and from the SPORT_SESSION table for BaseDao, with the same
 * layout as the point DAO. Its untyped hooks forward to typed methods, and the DDL, the 1-based
 * bind positions and the cursor offsets share one column order. Three enum fields are stored as
 * ordinals with -1 for null, two booleans as 0 or 1, and pause times as text through getPauseTimes
 * and setPauseTimes. bindValues and readEntity must therefore stay exact inverses.
 */
package com.torsazo.companion.health.sport.platform.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.companion.health.sport.data.pojo.SportRunningState;
import com.torsazo.companion.health.sport.data.pojo.SportType;

import mms.DaoSession;
import mms.DbSportSession;
import mms.BaseDao;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for {@link DbSportSession}
 */
public class DbSportSessionDao extends BaseDao {

    public static final String TABLENAME = "SPORT_SESSION";

    /**
     * The BaseDao hook overrides only cast and forward to the typed methods below.
     */
    @Override
    public Object getEntityKey(Object entity) {
        return getKey((DbSportSession) entity);
    }

    @Override
    protected Object updateEntityKey(Object entity, long rowId) {
        return updateKey((DbSportSession) entity, rowId);
    }

    @Override
    protected void bindEntity(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (DbSportSession) entity);
    }

    @Override
    public Object readEntityKey(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object readNewEntity(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public DbSportSessionDao(DaoConfig config, DaoSession session) {
        super(config, session);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Each trailing number is the Properties ordinal, which is the cursor offset in readEntity
        // and one less than the bind position.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' ("
                + "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "'timestamp' INTEGER," + // 1: timestamp
                "'sport_type' INTEGER," + // 2: type
                "'targetValue' REAL," + // 3: targetValue
                "'targetType' INTEGER," + // 4: targetType
                "'start_time' INTEGER," + // 5: startTimestamp
                "'end_time' INTEGER," + // 6: stopTimestamp
                "'duration' INTEGER," + // 7: duration
                "'distance' INTEGER ," + // 8: distance
                "'calorie' INTEGER ," + // 9: calorie
                "'heart' INTEGER ," + // 10: heartRate
                "'steps' INTEGER ," + // 11: steps
                "'pause_times' TEXT ," + // 12: pauseTimes
                "'current_running' INTEGER ," + // 13: currentRunning
                "'is_deleted' INTEGER ," + // 14: isDeleted
                "'account_id' TEXT ," + // 15: accountId
                "'sport_id' TEXT ," + // 16: sportId
                "'uploaded' INTEGER);"); // 17: uploaded
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" +
                TABLENAME +
                "'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, DbSportSession entity) {
        // Clearing lets an unset sessionId or accountId stay NULL when a statement is reused,
        // instead of keeping an earlier entity's value.
        stmt.clearBindings();

        Long id = entity.sessionId;
        if (entity.sessionId != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.timestamp);
        // Stored ordinals depend on enum declaration order, so reordering or inserting SportType,
        // SportDataType or SportRunningState constants changes what existing rows mean. An ordinal
        // past the end makes values()[...] throw ArrayIndexOutOfBoundsException on read.
        stmt.bindLong(3, entity.sportType == null ? -1 : entity.sportType.ordinal());
        stmt.bindDouble(4, entity.targetValue);
        stmt.bindLong(5, entity.targetType == null ? -1 : entity.targetType.ordinal());
        stmt.bindLong(6, entity.startTime);
        stmt.bindLong(7, entity.endTime);
        stmt.bindLong(8, entity.duration);
        stmt.bindLong(9, entity.distance);
        stmt.bindLong(10, entity.calorie);
        stmt.bindLong(11, entity.heartRate);
        stmt.bindLong(12, entity.steps);
        // Pause times are written in the entity's string form, and bindString rejects null here as
        // it does for sportId below.
        stmt.bindString(13, entity.getPauseTimes());
        stmt.bindLong(14,
                entity.currentRunning == null ? -1 : entity.currentRunning.ordinal());
        stmt.bindLong(15, entity.isDeleted ? 1L : 0L);

        // Besides _id, accountId is the only column that may be left NULL.
        String accountId = entity.accountId;
        if (accountId != null) {
            stmt.bindString(16, accountId);
        }
        stmt.bindString(17, entity.sportId);
        stmt.bindLong(18, entity.uploaded ? 1L : 0L);
    }

    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    public DbSportSession readEntity(Cursor cursor, int offset) {
        DbSportSession entity = new DbSportSession();
        entity.sessionId = cursor.getLong(offset + 0);
        entity.timestamp = cursor.getLong(offset + 1);
        // Enum columns store the ordinal, -1 stands for no value
        int sportType = cursor.getInt(offset + 2);
        entity.sportType = sportType == -1 ? null : SportType.values()[sportType];
        entity.targetValue = cursor.getDouble(offset + 3);
        int targetType = cursor.getInt(offset + 4);
        entity.targetType = targetType == -1 ? null : SportDataType.values()[targetType];
        entity.startTime = cursor.getLong(offset + 5);
        entity.endTime = cursor.getLong(offset + 6);
        entity.duration = cursor.getLong(offset + 7);
        entity.distance = cursor.getLong(offset + 8);
        entity.calorie = cursor.getLong(offset + 9);
        entity.heartRate = cursor.getLong(offset + 10);
        entity.steps = cursor.getLong(offset + 11);
        entity.setPauseTimes(cursor.getString(offset + 12));
        int currentRunning = cursor.getInt(offset + 13);
        entity.currentRunning = currentRunning != -1 ? SportRunningState.values()[currentRunning] : null;
        // Only a stored 1 reads as true, matching the 1 or 0 that bindValues writes; uploaded
        // follows the same rule.
        entity.isDeleted = cursor.getInt(offset + 14) == 1;
        entity.accountId = cursor.getString(offset + 15);
        entity.sportId = cursor.getString(offset + 16);
        entity.uploaded = cursor.getInt(offset + 17) == 1;
        return entity;
    }

    protected Long updateKey(DbSportSession entity, long rowId) {
        entity.sessionId = rowId;
        return rowId;
    }

    public Long getKey(DbSportSession entity) {
        if (entity != null) {
            return entity.sessionId;
        } else {
            return null;
        }
    }

}
