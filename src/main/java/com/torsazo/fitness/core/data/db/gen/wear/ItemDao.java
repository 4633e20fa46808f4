/*
 * Maps ItemRecord objects to and from the eighteen columns of the ITEM table. The key is
 * internalId, held in the INTERNALID column at ordinal 0. It is not id, which is a String stored
 * in the "_id" column. writeValues binds fields in ordinal order at one-based indexes, skipping
 * null Long and String values. The primitive numbers and booleans are always bound. readRecord
 * rebuilds an entity from a cursor in the same order. updateKeyAfterInsert and keyOf both work on
 * internalId, so the key path never touches id.
 */
package com.torsazo.fitness.core.data.db.gen.wear;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import companion.misc.AbstractDao;
import companion.misc.ItemRecord;
import companion.misc.Property2;

/**
 * DAO for table "ITEM".
 */
public class ItemDao extends AbstractDao<ItemRecord, Long> {

    public static final String TABLENAME = "ITEM";

    /**
     * Properties of entity ItemRecord, used for referencing column names.
     */
    public static class Properties {
        /**
         * internalId is the only property passed true, and it is the column readKey reads at
         * offset + 0. Its name string is "internalid" as written.
         */
        public final static Property2 internalId = new Property2(0, Long.class, "internalid", true, "INTERNALID");
        /**
         * A String id held in the "_id" column at ordinal 1. It is neither the key that readKey
         * returns nor the field that updateKeyAfterInsert sets.
         */
        public final static Property2 id = new Property2(1, String.class, "id", false, "_id");
        public final static Property2 isSync = new Property2(2, boolean.class, "isSync", false, "IS_SYNC");
        public final static Property2 deleted = new Property2(3, boolean.class, "deleted", false, "DELETED");
        public final static Property2 startTime = new Property2(4, Long.class, "startTime", false, "START_TIME");
        public final static Property2 endTime = new Property2(5, Long.class, "endTime", false, "END_TIME");
        public final static Property2 timestamp = new Property2(6, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property2 kilo = new Property2(7, float.class, "kilo", false, "KILO");
        public final static Property2 speed = new Property2(8, float.class, "speed", false, "SPEED");
        public final static Property2 pace = new Property2(9, float.class, "pace", false, "PACE");
        public final static Property2 calorie = new Property2(10, int.class, "calorie", false, "CALORIE");
        public final static Property2 step = new Property2(11, int.class, "step", false, "STEP");
        public final static Property2 heart = new Property2(12, int.class, "heart", false, "HEART");
        public final static Property2 time = new Property2(13, long.class, "time", false, "TIME");
        public final static Property2 targetValue = new Property2(14, float.class, "targetValue", false, "TARGET_VALUE");
        public final static Property2 targetType = new Property2(15, int.class, "targetType", false, "TARGET_TYPE");
        public final static Property2 exercise = new Property2(16, int.class, "exercise", false, "EXERCISE");
        public final static Property2 accountId = new Property2(17, String.class, "accountId", false, "ACCOUNT_ID");
    }

    protected ItemDao() {
        super(null, null);
    }

    @Override
    protected void writeValues(SQLiteStatement stmt, ItemRecord entity) {
        // Clearing first keeps a skipped null internalId, id, startTime, endTime, timestamp or
        // accountId at SQL NULL on a reused statement.
        stmt.clearBindings();

        Long internalId = entity.getInternalId();
        if (internalId != null) {
            stmt.bindLong(1, internalId);
        }

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(2, id);
        }
        // isSync and deleted are stored as 1 or 0, and readRecord reads any nonzero value as true.
        stmt.bindLong(3, entity.getIsSync() ? 1L : 0L);
        stmt.bindLong(4, entity.getDeleted() ? 1L : 0L);

        // startTime, endTime and timestamp are nullable Long values, left NULL when absent. By
        // contrast, time at index 14 is a primitive long and is always bound.
        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(5, startTime);
        }

        Long endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(6, endTime);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(7, timestamp);
        }
        // kilo, speed, pace and targetValue are floats widened to double for bindDouble, and
        // readRecord narrows them back with getFloat. For example, kilo 2.5f is stored as 2.5 and
        // read as 2.5f.
        stmt.bindDouble(8, entity.getKilo());
        stmt.bindDouble(9, entity.getSpeed());
        stmt.bindDouble(10, entity.getPace());
        // The int fields calorie, step, heart, targetType and exercise widen to long here and are
        // read back with getInt.
        stmt.bindLong(11, entity.getCalorie());
        stmt.bindLong(12, entity.getStep());
        stmt.bindLong(13, entity.getHeart());
        stmt.bindLong(14, entity.getTime());
        stmt.bindDouble(15, entity.getTargetValue());
        stmt.bindLong(16, entity.getTargetType());
        stmt.bindLong(17, entity.getExercise());

        // accountId is the last column, at ordinal 17, so it binds at index 18.
        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(18, accountId);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null: cursor.getLong(offset + 0);
    }

    /**
     * Constructor arguments follow ordinals 0 to 17. With offset 0, internalId comes from column 0
     * and accountId from column 17. With offset 5, they come from columns 5 and 22.
     */
    public ItemRecord readRecord(Cursor cursor, int offset) {
        ItemRecord entity = new ItemRecord(
                cursor.isNull(offset + 0) ? null: cursor.getLong(offset + 0), // internalId
                cursor.isNull(offset + 1) ? null: cursor.getString(offset + 1), // id
                cursor.getShort(offset + 2) != 0, // isSync
                cursor.getShort(offset + 3) != 0, // deleted
                cursor.isNull(offset + 4) ? null: cursor.getLong(offset + 4), // startTime
                cursor.isNull(offset + 5) ? null: cursor.getLong(offset + 5), // endTime
                cursor.isNull(offset + 6) ? null: cursor.getLong(offset + 6), // timestamp
                cursor.getFloat(offset + 7), // kilo
                cursor.getFloat(offset + 8), // speed
                cursor.getFloat(offset + 9), // pace
                cursor.getInt(offset + 10), // calorie
                cursor.getInt(offset + 11), // step
                cursor.getInt(offset + 12), // heart
                cursor.getLong(offset + 13), // time
                cursor.getFloat(offset + 14), // targetValue
                cursor.getInt(offset + 15), // targetType
                cursor.getInt(offset + 16), // exercise
                cursor.isNull(offset + 17) ? null: cursor.getString(offset + 17) // accountId
        );
        return entity;
    }

    @Override
    protected Long updateKeyAfterInsert(ItemRecord entity, long rowId) {
        // The row id goes into internalId, the key column, and the String id is left unchanged.
        entity.setInternalId(rowId);
        return rowId;
    }

    @Override
    public Long keyOf(ItemRecord entity) {
        // Returns null both for a null entity and for one whose internalId has not been set yet.
        return entity != null ? entity.getInternalId(): null;
    }

}
