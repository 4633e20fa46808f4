/*
 * Persists asset records, one row per app key (package name plus signature) and asset digest, in
 * the asset table of the node database. A single process-wide instance is created by init and read
 * through getInstance. Every method opens the writable database from the helper it was given.
 * Records are read back as AssetKey objects built from the three key columns, written as upserts
 * stamped with the current time, and deleted by matching the same three columns.
 */
package companion.misc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AssetStorage {

    /**
     * Null until init runs, so getInstance returns null before then; calling init again replaces
     * it.
     */
    private static AssetStorage sInstance;

    final NodeDatabaseHelper mNodeDatabase;

    public AssetStorage(NodeDatabaseHelper dbHelper) {
        mNodeDatabase = dbHelper;
    }

    public static void init(NodeDatabaseHelper mNodeDatabase) {
        AssetStorage.sInstance = new AssetStorage(mNodeDatabase);
    }

    public static AssetStorage getInstance() {
        return AssetStorage.sInstance;
    }

    /**
     * Closes the helper's database but keeps the instance, so later calls reopen the database
     * through getWritableDatabase.
     */
    public static void close() {
        if (AssetStorage.sInstance != null) {
            AssetStorage.sInstance.mNodeDatabase.close();
        }
    }

    public List<AssetKey> getAssetRecords() {

        SQLiteDatabase db = mNodeDatabase.getWritableDatabase();

        Cursor cursor = db.query(
                NodeDatabaseHelper.ASSET_RECORDS_TABLE,
                null,
                null,
                null,
                null,
                null,
                null
        );

        // Any failure while reading, such as a missing column, yields an empty list rather than
        // the rows read so far; the cursor is closed either way.
        try {
            List<AssetKey> assetKeys = new ArrayList<>();

            while (cursor.moveToNext()) {
                final String packageName =
                        cursor.getString(cursor.getColumnIndex(NodeDatabaseHelper.PACKAGENAME));
                final String signature =
                        cursor.getString(cursor.getColumnIndex(NodeDatabaseHelper.SIGNATUREDIGEST));
                final String assetDigest =
                        cursor.getString(cursor.getColumnIndex(NodeDatabaseHelper.ASSETDIGEST));

                assetKeys.add(AssetKey.create(AppKey.of(packageName, signature), assetDigest));
            }
            return assetKeys;
        } catch (Exception e) {
            Logger2.log("AssetStorage", "Invalid asset format", e);
            return new ArrayList<>();
        } finally {
            cursor.close();
        }
    }

    public final void saveAssetRecord(AssetKey assetKey) {
        Logger2.log("AssetStorage", "save the record "
                + assetKey.asset.getId());

        ContentValues values = new ContentValues();
        values.put(NodeDatabaseHelper.PACKAGENAME, assetKey.node.packageName);
        values.put(NodeDatabaseHelper.SIGNATUREDIGEST, assetKey.node.signature);
        values.put(NodeDatabaseHelper.ASSETDIGEST, assetKey.asset.getId());
        // With the unique index on package, signature and asset digest, saving the same key again
        // replaces the row, which refreshes this timestamp.
        values.put(NodeDatabaseHelper.TIMESTAMP, new Date().getTime());

        SQLiteDatabase db = mNodeDatabase.getWritableDatabase();
        db.insertWithOnConflict(
                NodeDatabaseHelper.ASSET_RECORDS_TABLE,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    public void deleteAssetRecord(AssetKey assetKey) {
        final SQLiteDatabase db = mNodeDatabase.getWritableDatabase();
        db.delete(
                NodeDatabaseHelper.ASSET_RECORDS_TABLE,
                NodeDatabaseHelper.PACKAGENAME
                        + "=?"
                        + " and "
                        + NodeDatabaseHelper.SIGNATUREDIGEST
                        + "=?"
                        + " and "
                        + NodeDatabaseHelper.ASSETDIGEST
                        + "=?",
                new String[]{
                        assetKey.node.packageName,
                        assetKey.node.signature,
                        assetKey.asset.getId()
                }
        );
    }
}
