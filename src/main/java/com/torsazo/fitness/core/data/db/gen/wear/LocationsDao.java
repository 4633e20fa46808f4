/*
 * Maps LocationRecord objects to and from rows of the LOCATIONS table, which has eight columns.
 * writeValues binds id, time, itemId, accountId, isSync, lat, lon and acc at indexes 1 to 8. It
 * binds the nullable id, itemId and accountId only when they are present. readRecord rebuilds an
 * entity from a cursor row starting at the given offset, in the same order. readKey reads only the
 * first column. After an insert, updateKeyAfterInsert puts the row id into the entity, and keyOf
 * reads it back.
 */
package com.torsazo.fitness.core.data.db.gen.wear;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import companion.misc.AbstractDao;
import companion.misc.LocationRecord;
import companion.misc.Property2;

/**
 * DAO for table "LOCATIONS".
 */
public class LocationsDao extends AbstractDao<LocationRecord, Long> {

    public static final String TABLENAME = "LOCATIONS";

    /**
     * Properties of entity LocationRecord, used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 lines up with offset + 0 in readKey, and id is the only property marked true.
         */
        public final static Property2 id = new Property2(0, Long.class, "id", true, "_id");
        public final static Property2 time = new Property2(1, long.class, "time", false, "TIME");
        public final static Property2 itemId = new Property2(2, String.class, "itemId", false, "ITEM_ID");
        public final static Property2 accountId = new Property2(3, String.class, "accountId", false, "ACCOUNT_ID");
        public final static Property2 isSync = new Property2(4, boolean.class, "isSync", false, "IS_SYNC");
        /**
         * lat and lon are doubles, while acc is a float.
         */
        public final static Property2 lat = new Property2(5, double.class, "lat", false, "LAT");
        public final static Property2 lon = new Property2(6, double.class, "lon", false, "LON");
        public final static Property2 acc = new Property2(7, float.class, "acc", false, "ACC");
    }

    protected LocationsDao() {
        super(null, null);
    }

    @Override
    protected void writeValues(SQLiteStatement stmt, LocationRecord entity) {
        // Clearing first lets skipped null fields bind as SQL NULL instead of values left from a
        // previous entity on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // time is a primitive long and is always bound, unlike the nullable id above.
        stmt.bindLong(2, entity.getTime());

        String itemId = entity.getItemId();
        if (itemId != null) {
            stmt.bindString(3, itemId);
        }

        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(4, accountId);
        }
        // isSync is stored as 1 or 0, and readRecord reads any nonzero value as true.
        stmt.bindLong(5, entity.getIsSync() ? 1L : 0L);
        stmt.bindDouble(6, entity.getLat());
        stmt.bindDouble(7, entity.getLon());
        // acc is a float widened to double for binding and is read back with getFloat.
        stmt.bindDouble(8, entity.getAcc());
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null: cursor.getLong(offset + 0);
    }

    /**
     * With offset 0, id is read from column 0 and acc from column 7. With offset 4, they are read
     * from columns 4 and 11. The argument order must match the Properties ordinals.
     */
    public LocationRecord readRecord(Cursor cursor, int offset) {
        LocationRecord entity = new LocationRecord(
                cursor.isNull(offset + 0) ? null: cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // time
                cursor.isNull(offset + 2) ? null: cursor.getString(offset + 2), // itemId
                cursor.isNull(offset + 3) ? null: cursor.getString(offset + 3), // accountId
                cursor.getShort(offset + 4) != 0, // isSync
                cursor.getDouble(offset + 5), // lat
                cursor.getDouble(offset + 6), // lon
                cursor.getFloat(offset + 7) // acc
        );
        return entity;
    }

    @Override
    protected Long updateKeyAfterInsert(LocationRecord entity, long rowId) {
        // Writes the insert row id into the entity so that keyOf returns it afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long keyOf(LocationRecord entity) {
        return entity != null ? entity.getId(): null;
    }

}
