package companion.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind SmsContentProvider: the quick-reply presets.
 */
public class SmsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sms.db";
    private static final int DATABASE_VERSION = 1;

    public SmsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE quickmessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "quickmessage_message TEXT, quickmessage_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
