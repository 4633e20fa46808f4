/*
 * Maps ControlTimeRecord objects to and from rows of the CONTROL_TIME table. writeValues binds an
 * entity's six fields onto a prepared statement in column order. readRecord rebuilds an entity
 * from a cursor row that starts at a given offset, and readKey reads only the key from that row's
 * first column. After an insert, updateKeyAfterInsert copies the new row id into the entity, and
 * keyOf reads it back. The Properties ordinals, the bind indexes and the cursor offsets all follow
 * one column order, so a column that is added or moved must change all three together.
 */
package com.torsazo.fitness.core.data.db.gen.wear;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import companion.misc.AbstractDao;
import companion.misc.ControlTimeRecord;
import companion.misc.Property2;

/**
 * DAO for table "CONTROL_TIME".
 */
public class ControlTimeDao extends AbstractDao<ControlTimeRecord, Long> {

    public static final String TABLENAME = "CONTROL_TIME";

    /**
     * Properties of entity ControlTimeRecord, used for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 matches offset + 0 in readKey and readRecord, and id is the only property here
         * that passes true.
         */
        public final static Property2 id = new Property2(0, Long.class, "id", true, "_id");
        public final static Property2 time = new Property2(1, long.class, "time", false, "TIME");
        public final static Property2 itemId = new Property2(2, String.class, "itemId", false, "ITEM_ID");
        public final static Property2 accountId = new Property2(3, String.class, "accountId", false, "ACCOUNT_ID");
        public final static Property2 isSync = new Property2(4, boolean.class, "isSync", false, "IS_SYNC");
        public final static Property2 type = new Property2(5, int.class, "type", false, "TYPE");
    }

    protected ControlTimeDao() {
        super(null, null);
    }

    @Override
    protected void writeValues(SQLiteStatement stmt, ControlTimeRecord entity) {
        // Clearing first leaves a skipped null id, itemId or accountId as SQL NULL, rather than a
        // value an earlier entity bound on a reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one-based, so the column at ordinal n binds at n + 1: id at ordinal
            // 0 binds at 1, and type at ordinal 5 binds at 6.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTime());

        String itemId = entity.getItemId();
        if (itemId != null) {
            stmt.bindString(3, itemId);
        }

        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(4, accountId);
        }
        // isSync is stored as 1 or 0, and readRecord treats any nonzero value as true.
        stmt.bindLong(5, entity.getIsSync() ? 1L : 0L);
        stmt.bindLong(6, entity.getType());
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null: cursor.getLong(offset + 0);
    }

    public ControlTimeRecord readRecord(Cursor cursor, int offset) {
        ControlTimeRecord entity = new ControlTimeRecord(
                cursor.isNull(offset + 0) ? null: cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // time
                cursor.isNull(offset + 2) ? null: cursor.getString(offset + 2), // itemId
                cursor.isNull(offset + 3) ? null: cursor.getString(offset + 3), // accountId
                cursor.getShort(offset + 4) != 0, // isSync
                cursor.getInt(offset + 5) // type
        );
        return entity;
    }

    @Override
    protected Long updateKeyAfterInsert(ControlTimeRecord entity, long rowId) {
        entity.setId(rowId);
        // Returns the same row id it stored, boxed as the Long key type.
        return rowId;
    }

    @Override
    public Long keyOf(ControlTimeRecord entity) {
        return entity != null ? entity.getId(): null;
    }

}
