/*
 * Opens the node database used by the data item and asset stores and defines its schema: a data
 * item table and an asset record table, each with an autoincrement id and a unique index over its
 * key columns. Those unique indexes are what make the stores' CONFLICT_REPLACE inserts act as
 * upserts. Any version change wipes both tables and recreates them, so stored items and asset
 * records do not survive an upgrade.
 */
package companion.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NodeDatabaseHelper extends SQLiteOpenHelper {

    // table names
    public static final String DATAITEMRECORD_TABLE = "DataItemRecord";
    public static final String ASSET_RECORDS_TABLE = "assetRecords";

    // common column names
    public static final String PACKAGENAME = "packageName";
    public static final String SIGNATUREDIGEST = "signatureDigest";

    // dataitem column names
    public static final String DATAITEMNAME = "dataItemName";
    public static final String NODEID = "nodeId";
    public static final String CONTENT = "content";

    // assets table column names
    public static final String ASSETDIGEST = "assetDigest";
    public static final String TIMESTAMP = "timestamp";

    private static final String DATABASE_NAME = "node_v1.db";
    /**
     * Raising this runs onUpgrade on existing installs, which deletes all stored data; lowering it
     * makes SQLiteOpenHelper's default onDowngrade throw, as it is not overridden.
     */
    private static final int DATABASE_VERSION = 6;

    public NodeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static void createTables(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + DATAITEMRECORD_TABLE + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NodeDatabaseHelper.PACKAGENAME + " TEXT NOT NULL," +
                NodeDatabaseHelper.SIGNATUREDIGEST + " TEXT NOT NULL," +
                NodeDatabaseHelper.DATAITEMNAME + " TEXT NOT NULL," +
                NodeDatabaseHelper.NODEID + " TEXT NOT NULL," +
                NodeDatabaseHelper.CONTENT + " BLOB NOT NULL" +
                " );";
        db.execSQL(sql);
        // The key is package, signature, item name and node id, so the same path may exist once
        // per app and node.
        sql = "CREATE UNIQUE INDEX " + DATAITEMRECORD_TABLE + "_PackageDataItem ON "
                + DATAITEMRECORD_TABLE
                + " (" + NodeDatabaseHelper.PACKAGENAME + ", " + NodeDatabaseHelper.SIGNATUREDIGEST + ", "
                + NodeDatabaseHelper.DATAITEMNAME + ", " + NodeDatabaseHelper.NODEID + ")";
        db.execSQL(sql);

        sql = "CREATE TABLE " + ASSET_RECORDS_TABLE + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NodeDatabaseHelper.PACKAGENAME + " TEXT NOT NULL," +
                NodeDatabaseHelper.SIGNATUREDIGEST + " TEXT NOT NULL," +
                NodeDatabaseHelper.ASSETDIGEST + " TEXT NOT NULL," +
                NodeDatabaseHelper.TIMESTAMP + " INTEGER NOT NULL" +
                " );";
        db.execSQL(sql);

        // The key is package, signature and asset digest; the timestamp is not part of it, so
        // re-saving a record replaces it with a new time.
        sql = "CREATE UNIQUE INDEX " + ASSET_RECORDS_TABLE + "_PackageDataItem ON "
                + ASSET_RECORDS_TABLE
                + " (" + NodeDatabaseHelper.PACKAGENAME + ", " + NodeDatabaseHelper.SIGNATUREDIGEST
                + ", " + NodeDatabaseHelper.ASSETDIGEST + ")";
        db.execSQL(sql);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops ignore the old version number, so the result is the same from every older
        // schema.
        db.execSQL("DROP TABLE IF EXISTS " + DATAITEMRECORD_TABLE);
        db.execSQL("DROP INDEX IF EXISTS " + DATAITEMRECORD_TABLE + "_PackageDataItem");
        db.execSQL("DROP TABLE IF EXISTS " + ASSET_RECORDS_TABLE);
        db.execSQL("DROP INDEX IF EXISTS " + ASSET_RECORDS_TABLE + "_PackageDataItem");
        createTables(db);
    }
}
