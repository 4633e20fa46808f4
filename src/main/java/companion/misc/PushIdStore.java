/*
 * Records push message ids with the time each was stored, so callers can test whether an id was
 * seen and prune old entries. As in MessageStore, one lazily created instance owns a helper that
 * counts opens. Every method pairs its open with a close in finally, so the connection closes only
 * when the last open is balanced. containsPushId and recordPushId work on single ids, and
 * deleteOlderThan removes rows by age.
 */
package companion.misc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsazo.android.push.PushUserManager;

public class PushIdStore {

    private final PushIdDbHelper dbHelper;

    private volatile static PushIdStore instance;
    private PushIdStore(Context context) {
        // The context is passed to the helper as given, without taking the application context.
        dbHelper = new PushIdDbHelper(context);
    }
    public static PushIdStore getInstance(Context context) {
        if (null == instance) {
            synchronized (PushUserManager.class) {
                if (null == instance) {
                    instance = new PushIdStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * Binds the id as a selection argument rather than building it into the SQL, and returns true
     * when a matching row exists.
     */
    public boolean containsPushId(String pushMsgId) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            cursor = database.query("push_msg_ids",
                    new String[] {"push_msg_id"},
                    "push_msg_id=?",
                    new String[] {pushMsgId},
                    null, null, null);
            // Because push_msg_id is the primary key, moveToNext finds at most one row, and it is
            // true only when that row exists.
            return null != cursor && cursor.moveToNext();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            // database is non-null only after the open returned, so this close balances that open.
            if (null != database) {
                dbHelper.close();
            }
        }
    }

    /**
     * A duplicate id violates the primary key, so the insert returns -1, which is ignored here,
     * and the first timestamp stays.
     */
    public void recordPushId(String pushMsgId) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("push_msg_id", pushMsgId);
            values.put("notified_timestamp", System.currentTimeMillis());
            database.insert("push_msg_ids", null, values);
        } finally {
            if (null != database) {
                dbHelper.close();
            }
        }
    }

    /**
     * Deletes rows recorded more than duration milliseconds before now. Example: now 10000 and
     * duration 3000 give cutoff 7000, so a row stamped 6999 goes and one stamped 7000 stays. The
     * column's declared type gives it numeric affinity, so SQLite compares the string cutoff as a
     * number.
     */
    public void deleteOlderThan(long duration) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getReadableDatabase();
            database.delete("push_msg_ids",
                    "notified_timestamp<?",
                    new String[] {String.valueOf(System.currentTimeMillis() - duration)});
        } finally {
            if (null != database) {
                dbHelper.close();
            }
        }
    }

    static class PushIdDbHelper extends SQLiteOpenHelper {

        // Shared open count; the database is only really closed when it drops back to zero.
        private static volatile int openCount = 0;

        public PushIdDbHelper(Context context) {
            super(context, "push_msg_ids.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key on push_msg_id keeps each id at most once.
            db.execSQL("create table if not exists push_msg_ids("
                    + "push_msg_id varchar(255)  primary key,"
                    + "notified_timestamp long not null"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all recorded ids.
            db.execSQL("drop table if exists push_msg_ids");
            onCreate(db);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            openCount ++;
            return super.getWritableDatabase();
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            openCount ++;
            return super.getReadableDatabase();
        }

        /**
         * Same counted close as MessageStore's helper: a no-op at zero, and the database closes
         * when the count returns to zero.
         */
        @Override
        public synchronized void close() {
            if (openCount == 0) {
                return;
            }
            openCount --;
            if (openCount == 0) {
                super.close();
            }
        }
    }
}
