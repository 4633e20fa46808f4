/*
 * Maps SportPoint entities to rows of the POINT table. createTable defines the twelve columns, the
 * a(SQLiteStatement, SportPoint) override binds an entity's fields into a statement, and d
 * rebuilds an entity from cursor columns. One column order is shared by the Properties ordinals,
 * the CREATE TABLE list, the bind indexes (ordinal + 1, since SQLite parameters start at 1) and
 * the cursor offsets, so a new column must take the same position in all four. The other a
 * overrides copy a row id into an entity and read its key back, and b attaches this DAO's session
 * to an entity.
 */
package com.torsazo.fitness.core.data.db.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import companion.misc.DaoSession;
import companion.misc.SportPoint;
import companion.misc.bkg;
import companion.misc.bkl;
import companion.misc.bkp;

public class DbSportPointDao extends bkg<SportPoint, Long> {

    public static final String TABLENAME = "POINT";

    /** Properties of entity SportPoint.*/
    public static class Properties {
        /**
         * The id property maps to the "_id" column rather than "ID", matching the primary key in
         * createTable.
         */
        public final static bkl id = new bkl(0, Long.class, "id", true, "_id");
        public final static bkl time = new bkl(1, long.class, "time", false, "TIME");
        public final static bkl heart = new bkl(2, Integer.class, "heart", false, "HEART");
        public final static bkl step = new bkl(3, Integer.class, "step", false, "STEP");
        public final static bkl lat = new bkl(4, double.class, "lat", false, "LAT");
        public final static bkl lon = new bkl(5, double.class, "lon", false, "LON");
        public final static bkl acc = new bkl(6, float.class, "acc", false, "ACC");
        public final static bkl distance = new bkl(7, Integer.class, "distance", false, "DISTANCE");
        public final static bkl speed = new bkl(8, Float.class, "speed", false, "SPEED");
        public final static bkl calorie = new bkl(9, Float.class, "calorie", false, "CALORIE");
        public final static bkl recordId = new bkl(10, Long.class, "recordId", false, "RECORD_ID");
        public final static bkl resume = new bkl(11, Boolean.class, "resume", false, "RESUME");
    }

    /**
     * Kept so that b can hand it to each entity it receives.
     */
    private DaoSession session;


    public DbSportPointDao(bkp config, DaoSession daoSession) {
        super(config, daoSession);
        this.session = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, calling this on a database that already has POINT fails inside
        // execSQL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'POINT' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TIME' INTEGER NOT NULL ," + // 1: time
                "'HEART' INTEGER," + // 2: heart
                "'STEP' INTEGER," + // 3: step
                "'LAT' REAL NOT NULL ," + // 4: lat
                "'LON' REAL NOT NULL ," + // 5: lon
                "'ACC' REAL NOT NULL ," + // 6: acc
                "'DISTANCE' INTEGER," + // 7: distance
                "'SPEED' REAL," + // 8: speed
                "'CALORIE' REAL," + // 9: calorie
                "'RECORD_ID' INTEGER," + // 10: recordId
                "'RESUME' INTEGER);"); // 11: resume
    }

    /** @inheritdoc */
    @Override
    protected void a(SQLiteStatement stmt, SportPoint entity) {
        // Clearing first matters because null fields are skipped: without it, a reused statement
        // would keep the previous entity's value in that slot instead of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, which lets the INTEGER PRIMARY KEY column assign
            // the next row id.
            stmt.bindLong(1, id);
        }
        // The primitive fields (time, lat, lon, acc) are bound unconditionally, matching their NOT
        // NULL columns.
        stmt.bindLong(2, entity.getTime());

        Integer heart = entity.getHeart();
        if (heart != null) {
            // Worked example of the index scheme: heart has ordinal 2, so it binds to parameter 3
            // and is read back from offset + 2.
            stmt.bindLong(3, heart);
        }

        Integer step = entity.getStep();
        if (step != null) {
            stmt.bindLong(4, step);
        }
        stmt.bindDouble(5, entity.getLat());
        stmt.bindDouble(6, entity.getLon());
        stmt.bindDouble(7, entity.getAcc());

        Integer distance = entity.getDistance();
        if (distance != null) {
            stmt.bindLong(8, distance);
        }

        Float speed = entity.getSpeed();
        if (speed != null) {
            stmt.bindDouble(9, speed);
        }

        Float calorie = entity.getCalorie();
        if (calorie != null) {
            stmt.bindDouble(10, calorie);
        }

        Long recordId = entity.getRecordId();
        if (recordId != null) {
            stmt.bindLong(11, recordId);
        }

        Boolean resume = entity.getResume();
        if (resume != null) {
            // true is stored as 1 and false as 0; d turns any non-zero value back into true and
            // keeps NULL as null.
            stmt.bindLong(12, resume ? 1L: 0L);
        }
    }

    @Override
    protected void b(SportPoint entity) {
        // The base behaviour runs first, then the entity receives the session stored by the
        // constructor.
        super.b(entity);
        entity.setDaoSession(session);
    }

    /** @inheritdoc */
    @Override
    public Long c(Cursor cursor, int offset) {
        // offset lets the entity's columns start anywhere in the cursor row; the key is the first
        // of them and may be NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SportPoint d(Cursor cursor, int offset) {
        SportPoint entity = new SportPoint(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // time
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // heart
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // step
                cursor.getDouble(offset + 4), // lat
                cursor.getDouble(offset + 5), // lon
                cursor.getFloat(offset + 6), // acc
                cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // distance
                cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // speed
                cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9), // calorie
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // recordId
                cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0 // resume
        );
        return entity;
    }
    
    /** @inheritdoc */
    @Override
    protected Long a(SportPoint entity, long rowId) {
        // Sets the entity's id to the given row id, so the object matches its stored row, and
        // returns the same value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long a(SportPoint entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

}
