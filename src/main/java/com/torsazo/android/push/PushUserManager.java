/*
 * Stores push registration records (package name, user name, state) in a SQLite table keyed by
 * package name, behind one lazily created manager per process. Each public operation opens a
 * database from the nested helper and calls close in its finally block. The helper counts opens
 * and only really closes when that count returns to zero, so calls that overlap do not close a
 * connection another call still uses. Failures are logged and reported as false, null or an empty
 * list rather than thrown. States are saved as enum names and rebuilt with valueOf.
 */
package com.torsazo.android.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import companion.misc.Logger2;
import companion.misc.PushUserRecord;

public class PushUserManager {
    private final UserDatabaseHelper dbHelper;
    /**
     * Volatile so that a thread reading a non-null value here also sees the fully built manager
     * under double-checked locking.
     */
    private static volatile PushUserManager instance;

    private PushUserManager(Context context) {
        this.dbHelper = new UserDatabaseHelper(context);
    }

    /**
     * The first null check skips locking once the manager exists; the second stops two threads
     * that both saw null from each building a manager. Only the context from the first call is
     * kept, and later contexts are ignored.
     */
    public static PushUserManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PushUserManager.class) {
                if (instance == null) {
                    instance = new PushUserManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * A second insert for an existing package name breaks the primary key, so insert returns -1
     * and this returns false. A null state throws inside the try and also yields false.
     */
    public boolean insertUser(PushUserRecord user) {
        boolean res = false;
        try {
            SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("package_name", user.getPackageName());
            contentValues.put("user_name", user.getUserName());
            contentValues.put("state", user.getState().name());

            long id = dbWriter.insert("users", null, contentValues);
            if (id != -1) {
                res = true;
            }
        } catch (Exception e) {
            Logger2.error("PushUserManager", "insert user failed", e);
        } finally {
            // Gives back the open taken by getWritableDatabase above. The real close happens only
            // if no other call still holds the database.
            dbHelper.close();
        }

        return res;
    }

    /**
     * package_name is the primary key, so at most one row can match. A package that is not stored
     * deletes 0 rows and returns false.
     */
    public boolean deleteByPackageName(String key) {
        boolean result = true;
        try {
            SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
            int rows = dbWriter.delete("users", "package_name=?", new String[] {key});
            result = (rows == 1);

        } catch (Exception e) {
            Logger2.error("PushUserManager", "deleteByPackageName failed", e);
            result = false;
        } finally {
            dbHelper.close();
        }
        return result;
    }

    /**
     * The row is matched by the record's own package name, so a record cannot be renamed this way.
     * A package that is not stored updates 0 rows and returns false, with no insert.
     */
    public boolean updateUser(PushUserRecord record) {
        boolean result = true;
        try {
            SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("package_name", record.getPackageName());
            values.put("user_name", record.getUserName());
            values.put("state", record.getState().name());

            int rows = dbWriter.update("users", values,
                    "package_name=?", new String[] {record.getPackageName()});
            result = (rows == 1);

        } catch (Exception e) {
            Logger2.error("PushUserManager", "update user failed", e);
            result = false;
        } finally {
            dbHelper.close();
        }

        return result;
    }

    /**
     * Returns null both when nothing matches and when the query or state parsing fails, so callers
     * cannot tell "absent" from "error".
     */
    public PushUserRecord findByPackageName(String packageName) {
        Cursor cursor = null;
        try {
            SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
            cursor = dbReader.query("users", null, "package_name=?", new String[] {packageName}, null, null, null);
            if (cursor.moveToFirst()) {
                PushUserRecord record = new PushUserRecord();
                String userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                String state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
                record.setPackageName(packageName);
                record.setUserName(userName);
                // valueOf throws for a stored name that is not a State constant; the catch below
                // turns that into null.
                record.setState(State.valueOf(state));
                return record;
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger2.error("PushUserManager", "findByPackageName failed", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
    }

    /**
     * A row with an unknown state stops the loop at that row, and the rows already read are still
     * returned as a partial list.
     */
    public synchronized List<PushUserRecord> findAll() {
        List<PushUserRecord> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
            cursor = dbReader.query("users", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                PushUserRecord record = new PushUserRecord();
                String packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
                String userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                String state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
                record.setPackageName(packageName);
                record.setUserName(userName);
                record.setState(State.valueOf(state));
                result.add(record);
            }
        } catch (Exception e) {
            Logger2.error("PushUserManager", "findAll failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return result;
    }

    /**
     * Every get call must be paired with one close call, or the count never reaches zero and the
     * connection stays open.
     */
    static class UserDatabaseHelper extends SQLiteOpenHelper {

        // Number of callers currently holding a database; the helper is only closed when it drops to zero.
        private static volatile int openCount = 0;

        public UserDatabaseHelper(Context context) {
            // Opens the file "users.db" at schema version 2; a database created at another version
            // triggers onUpgrade.
            super(context, "users.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table users(package_name varchar(255) primary key,user_name varchar(255) not null,state varchar(255) not null)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, so all stored registrations are lost and the
            // table starts empty.
            db.execSQL("drop table if exists users");
            onCreate(db);
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            openCount++;
            return super.getReadableDatabase();
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            openCount++;
            return super.getWritableDatabase();
        }

        /**
         * Example: two overlapping calls raise the count to 2. The first close leaves 1 and keeps
         * the connection open, and the second close reaches 0 and closes it. A close at 0 does
         * nothing.
         */
        @Override
        public synchronized void close() {
            if (openCount != 0) {
                --openCount;
                if (openCount == 0) {
                    super.close();
                }
            }
        }
    }

    /**
     * Rows store these names as text, so renaming a constant makes existing rows fail valueOf when
     * read.
     */
    public enum State {
        REGISTER_OFFLINE,
        REGISTER_ONLINE,
        UNREGISTER_OFFLINE,
        UNREGISTER_ONLINE
    }
}
