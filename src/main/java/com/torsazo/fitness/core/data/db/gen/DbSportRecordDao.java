/*
 * Maps SportRecord entities to rows of the seventeen-column RECORD table. It uses the same layout
 * scheme as the point table: Properties ordinals 0 to 16 follow the CREATE TABLE order, the bind
 * parameters run from 1 to 17 and the cursor offsets from offset + 0 to offset + 16. createTable
 * also indexes HASH. The a(SQLiteStatement, SportRecord) override writes an entity into a
 * statement, and d rebuilds one from a cursor, turning NULL columns into null for every
 * wrapper-typed field. The other a overrides copy a row id into the entity and read its key.
 * Unlike the point DAO, no session is kept or set on entities.
 */
package com.torsazo.fitness.core.data.db.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import companion.misc.DaoSession;
import companion.misc.SportRecord;
import companion.misc.bkg;
import companion.misc.bkl;
import companion.misc.bkp;

public class DbSportRecordDao extends bkg<SportRecord, Long> {

    public static final String TABLENAME = "RECORD";

    /** Properties of entity SportRecord.*/
    public static class Properties {
        /**
         * Fields declared with primitive types (type, synced, deleted, duration) correspond to NOT
         * NULL columns and are always bound; wrapper-typed fields may be NULL.
         */
        public final static bkl id = new bkl(0, Long.class, "id", true, "_id");
        public final static bkl hash = new bkl(1, String.class, "hash", false, "HASH");
        public final static bkl type = new bkl(2, int.class, "type", false, "TYPE");
        public final static bkl targetType = new bkl(3, Integer.class, "targetType", false, "TARGET_TYPE");
        public final static bkl targetValue = new bkl(4, Float.class, "targetValue", false, "TARGET_VALUE");
        public final static bkl accountId = new bkl(5, String.class, "accountId", false, "ACCOUNT_ID");
        public final static bkl synced = new bkl(6, int.class, "synced", false, "SYNCED");
        public final static bkl deleted = new bkl(7, boolean.class, "deleted", false, "DELETED");
        public final static bkl startTime = new bkl(8, Long.class, "startTime", false, "START_TIME");
        public final static bkl endTime = new bkl(9, Long.class, "endTime", false, "END_TIME");
        public final static bkl timestamp = new bkl(10, Long.class, "timestamp", false, "TIMESTAMP");
        public final static bkl duration = new bkl(11, long.class, "duration", false, "DURATION");
        public final static bkl distance = new bkl(12, Integer.class, "distance", false, "DISTANCE");
        public final static bkl calorie = new bkl(13, Float.class, "calorie", false, "CALORIE");
        public final static bkl step = new bkl(14, Integer.class, "step", false, "STEP");
        public final static bkl heart = new bkl(15, Integer.class, "heart", false, "HEART");
        public final static bkl groups = new bkl(16, String.class, "groups", false, "GROUPS");
    }


    public DbSportRecordDao(bkp config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // constraint is reused for both the table and the HASH index, so with ifNotExists true the
        // call can be repeated without error, while with false it fails if the table or index
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // HASH is UNIQUE, so inserting a second row with the same non-null hash fails; SQLite
        // still allows several rows whose hash is NULL.
        db.execSQL("CREATE TABLE " + constraint + "'RECORD' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'HASH' TEXT UNIQUE ," + // 1: hash
                "'TYPE' INTEGER NOT NULL ," + // 2: type
                "'TARGET_TYPE' INTEGER," + // 3: targetType
                "'TARGET_VALUE' REAL," + // 4: targetValue
                "'ACCOUNT_ID' TEXT," + // 5: accountId
                "'SYNCED' INTEGER NOT NULL ," + // 6: synced
                "'DELETED' INTEGER NOT NULL ," + // 7: deleted
                "'START_TIME' INTEGER," + // 8: startTime
                "'END_TIME' INTEGER," + // 9: endTime
                "'TIMESTAMP' INTEGER," + // 10: timestamp
                "'DURATION' INTEGER NOT NULL ," + // 11: duration
                "'DISTANCE' INTEGER," + // 12: distance
                "'CALORIE' REAL," + // 13: calorie
                "'STEP' INTEGER," + // 14: step
                "'HEART' INTEGER," + // 15: heart
                "'GROUPS' TEXT);"); // 16: groups
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_RECORD_HASH ON RECORD" +
                " (HASH);");
    }

    /** @inheritdoc */
    @Override
    protected void a(SQLiteStatement stmt, SportRecord entity) {
        // Needed because every nullable field is skipped when null; clearing leaves those
        // parameters NULL instead of the previous record's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String hash = entity.getHash();
        if (hash != null) {
            // Worked example: hash has ordinal 1, so it binds to parameter 2 and d reads it from
            // offset + 1.
            stmt.bindString(2, hash);
        }
        stmt.bindLong(3, entity.getType());

        Integer targetType = entity.getTargetType();
        if (targetType != null) {
            stmt.bindLong(4, targetType);
        }

        Float targetValue = entity.getTargetValue();
        if (targetValue != null) {
            stmt.bindDouble(5, targetValue);
        }
 
        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(6, accountId);
        }
        stmt.bindLong(7, entity.getSynced());
        // deleted is always written as 1 or 0; d reads it back with getShort(offset + 7) != 0, so
        // 1 gives true and 0 gives false.
        stmt.bindLong(8, entity.getDeleted() ? 1L: 0L);

        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(9, startTime);
        }

        Long endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(10, endTime);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(11, timestamp);
        }
        // duration binds to parameter 12 because its ordinal is 11, and the long is bound whole
        // with no narrowing.
        stmt.bindLong(12, entity.getDuration());

        Integer distance = entity.getDistance();
        if (distance != null) {
            stmt.bindLong(13, distance);
        }

        Float calorie = entity.getCalorie();
        if (calorie != null) {
            stmt.bindDouble(14, calorie);
        }

        Integer step = entity.getStep();
        if (step != null) {
            stmt.bindLong(15, step);
        }

        Integer heart = entity.getHeart();
        if (heart != null) {
            stmt.bindLong(16, heart);
        }
 
        String groups = entity.getGroups();
        if (groups != null) {
            // groups is the last column, ordinal 16, hence parameter 17.
            stmt.bindString(17, groups);
        }
    }

    /** @inheritdoc */
    @Override
    public Long c(Cursor cursor, int offset) {
        // Reads only the key column at offset, returning null when it holds NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SportRecord d(Cursor cursor, int offset) {
        // The arguments follow column order exactly, so offset + n here always matches ordinal n
        // in Properties.
        SportRecord entity = new SportRecord(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // hash
                cursor.getInt(offset + 2), // type
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // targetType
                cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // targetValue
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // accountId
                cursor.getInt(offset + 6), // synced
                cursor.getShort(offset+ 7) != 0, // deleted
                cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // startTime
                cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // endTime
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timestamp
                cursor.getLong(offset + 11), // duration
                cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // distance
                cursor.isNull(offset + 13) ? null : cursor.getFloat(offset + 13), // calorie
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // step
                cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // heart
                cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // groups
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected Long a(SportRecord entity, long rowId) {
        // Makes the entity carry the given row id and returns that same value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long a(SportRecord entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

}
