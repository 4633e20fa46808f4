/*
 * Stores raw message byte arrays in one SQLite table and reads them back with their row ids. A
 * single process-wide instance is created lazily with double-checked locking and owns a helper
 * that counts opens. Each public method opens the database through that helper and calls close in
 * a finally block, so the connection is released only when every open has been matched. Rows
 * inserted by saveMessage come back from loadMessages carrying the id that deleteMessage takes.
 */
package companion.misc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsazo.android.push.PushUserManager;

import java.util.ArrayList;
import java.util.List;

public class MessageStore {
    private final MessageDbHelper helper;

    /**
     * Volatile, so a thread passing the unlocked null check in getInstance sees a fully
     * constructed store.
     */
    private volatile static MessageStore instance;
    private MessageStore(Context context) {
        // The helper holds the application context, not the context the caller passed in.
        helper = new MessageDbHelper(context.getApplicationContext());
    }
    /**
     * The context matters only on the call that creates the instance; later calls ignore it.
     */
    public static MessageStore getInstance(Context context) {
        if (null == instance) {
            // Locks on PushUserManager's class object, the same monitor PushIdStore.getInstance
            // uses, so creating either singleton is serialized with the other.
            synchronized (PushUserManager.class) {
                if (null == instance) {
                    instance = new MessageStore(context);
                }
            }
        }
        return instance;
    }
    /**
     * Returns true when the insert produced a row id, because insert reports failure as -1; a null
     * array throws before any database access.
     */
    public boolean saveMessage(byte[] message) {
        if (null == message) {
            throw new IllegalArgumentException();
        }
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("message", message);
            long result = database.insert("messages", null, values);
            return result != -1;
        } finally {
            // Balances the open above; the real close happens only if no other open is
            // outstanding.
            helper.close();
        }
    }

    public void deleteMessage(int id) {
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.delete("messages", "_id=?", new String[]{String.valueOf(id)});
        } finally {
            helper.close();
        }
    }

    /**
     * Returns every row with no ordering clause and an empty list for an empty table; the cursor
     * closes in the inner finally before the helper closes in the outer one, so it never outlives
     * its connection.
     */
    public List<StoredMessage> loadMessages() {
        try {
            List<StoredMessage> messageList = new ArrayList<>();
            Cursor cursor = null;
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                cursor = db.query("messages",
                        new String[]{"_id", "message"},
                        null, null, null, null, null);
                while (cursor.moveToNext()) {
                    // Column indexes 0 and 1 follow the order of the projection passed to query.
                    int id = cursor.getInt(0);
                    byte[] data = cursor.getBlob(1);
                    messageList.add(new StoredMessage(id, data));
                }
                return messageList;
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        } finally {
            helper.close();
        }
    }

    /**
     * openCount is static, so the count is shared by every instance of this helper class.
     */
    static class MessageDbHelper extends SQLiteOpenHelper {

        // Shared open count; the database is only really closed when it drops back to zero.
        private static volatile int openCount = 0;

        public MessageDbHelper(Context context) {
            super(context, "mms_push_messages.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists messages("
                    + "_id integer  primary key autoincrement,"
                    + "message blob not null"
                    + ");");
        }

        /**
         * An upgrade drops the table with all stored messages and recreates it empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists messages");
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
         * Returns at zero so extra closes never push the count negative; only the call that moves
         * the count from 1 to 0 closes the database. Example: two opens make it 2, the first close
         * leaves 1 and keeps the connection, the second reaches 0 and closes.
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

    /**
     * id is the row's autoincrement _id, and data is the blob read from the cursor.
     */
    public static class StoredMessage {

        public StoredMessage(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }

        public int id;
        public byte[] data;
    }
}
