/*
 * Stores data items in the data item table, one row per app key, item path and node id, with the
 * whole item encoded by DataItemCodec in the content column. Apps that AppWhitelist treats as
 * system apps are all stored and looked up under one fixed package/signature pair, so save and
 * every keyed query apply the same substitution. Deletion keeps the row: an item saved with its
 * deleted flag set is still returned by getAll, and the keyed queries filter it out. Each method
 * catches its own exceptions, logs them, and returns null or an empty list.
 */
package companion.misc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * DataItem storage
 */
public class DataItemStorage {

    /**
     * Every call asks this helper for the writable database, including read-only queries.
     */
    private final NodeDatabaseHelper database;

    public DataItemStorage(NodeDatabaseHelper database) {
        this.database = database;
    }

    /**
     * Get all stored dataItems.
     */
    public List<DataItem2> getAll() {
        // Declared before the try so finally can close it; it stays null if opening the database
        // or the query fails.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = database.getWritableDatabase();

            cursor = db.query(
                    NodeDatabaseHelper.DATAITEMRECORD_TABLE,
                    null,

                    null,
                    null,
                    null,
                    null,
                    null
            );

            List<DataItem2> dataList = new ArrayList<>();
            // getColumnIndex returns -1 if the column is missing, in which case getBlob throws and
            // the whole result becomes an empty list.
            int dataItemContentColumn = cursor.getColumnIndex(NodeDatabaseHelper.CONTENT);

            while (cursor.moveToNext()) {
                // Unparseable blobs come back as null from fromBytes and are skipped.
                DataItem2 dataItem = DataItemCodec.fromBytes(cursor.getBlob(dataItemContentColumn));
                if (dataItem != null) dataList.add(dataItem);
            }
            // Unlike the keyed queries, rows whose item is marked deleted are returned too.
            return dataList;
        } catch (Exception e) {
            Logger2.log("DataItemStorage", "Invalid dataItem format", e);
            return new ArrayList<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Insert and update the dataItem record with NodeInfo, path, and nodeId as primary key.
     */
    public final void save(DataItem2 dataItemRecord) {
        try {
            Logger2.log("DataItemStorage", "save the record "
                    + dataItemRecord.seqId);
            ContentValues values = new ContentValues();
            // Must match the substitution in get, getByName and getForPackage, or saved system
            // items would not be found again.
            if (!AppWhitelist.isSystemApp(dataItemRecord.appKey)) {
                values.put(NodeDatabaseHelper.PACKAGENAME, dataItemRecord.appKey.packageName);
                values.put(NodeDatabaseHelper.SIGNATUREDIGEST, dataItemRecord.appKey.signature);
            } else {
                values.put(NodeDatabaseHelper.PACKAGENAME,
                        "system");
                values.put(NodeDatabaseHelper.SIGNATUREDIGEST,
                        "metsys");
            }
            values.put(NodeDatabaseHelper.DATAITEMNAME, dataItemRecord.content.getPath());
            values.put(NodeDatabaseHelper.NODEID, dataItemRecord.nodeId);
            values.put(NodeDatabaseHelper.CONTENT, DataItemCodec.toBytes(dataItemRecord));
            SQLiteDatabase db = database.getWritableDatabase();
            // The unique index on package, signature, item name and node id turns this into an
            // upsert: saving the same path for the same app and node replaces the earlier row and
            // its content.
            db.insertWithOnConflict(
                    NodeDatabaseHelper.DATAITEMRECORD_TABLE,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
        } catch (Exception e) {
            // Failures, including encoding errors, are only logged; the caller is not told the
            // item was not stored.
            Logger2.log("DataItemStorage", "insert dataItem failed.", e);
        }
    }

    /**
     * Looks up one item by app key, path and node id, returning null when no row matches, when the
     * stored item is marked deleted, or when any step fails. Only the first row is read; the
     * unique index allows at most one.
     */
    public DataItem2 get(AppKey nodeInfo, String dataItemUri, String nodeId) {
        try {
            String packageName = nodeInfo.packageName;
            String signature = nodeInfo.signature;
            // System apps share one stored identity, so any system app's lookup returns items
            // saved by any other system app.
            if (AppWhitelist.isSystemApp(nodeInfo)) {
                packageName = "system";
                signature = "metsys";
            }
            SQLiteDatabase db = database.getWritableDatabase();
            Cursor cursor = db.query(
                    NodeDatabaseHelper.DATAITEMRECORD_TABLE,
                    null,
                    NodeDatabaseHelper.PACKAGENAME
                            + "=?"
                            + " and "
                            + NodeDatabaseHelper.SIGNATUREDIGEST
                            + "=?"
                            + " and "
                            + NodeDatabaseHelper.DATAITEMNAME
                            + "=?"
                            + " and "
                            + NodeDatabaseHelper.NODEID
                            + "=?",
                    new String[]{packageName, signature, dataItemUri, nodeId},
                    null,
                    null,
                    null
            );
            // The inner handler covers decoding and the outer one covers opening the database and
            // running the query; both end in null.
            try {
                if (cursor.moveToNext()) {
                    int dataItemContentColumn = cursor.getColumnIndex(NodeDatabaseHelper.CONTENT);
                    DataItem2 dataItemRecord = DataItemCodec.fromBytes(
                                cursor.getBlob(dataItemContentColumn));
                        Logger2.log("WearableServiceStub", "in getDataItemRecord(),"
                                + " dataItemRecord: " + dataItemRecord);
                        return dataItemRecord.deleted ? null : dataItemRecord;
                    } else {
                        return null;
                    }
            } catch (Exception e) {
                Logger2.log("DataItemStorage", "Invalid dataItem format", e);
                return null;
            } finally {
                // Closed on every path, including the early returns above.
                cursor.close();
            }
        } catch (Exception e) {
            Logger2.log("DataItemStorage", "get dataItem failed.", e);
            return null;
        }
    }

    /**
     * Returns the non-deleted items of one app that have the given path, across all node ids, so
     * one path can yield one item per node.
     */
    public List<DataItem2> getByName(AppKey nodeInfo, String dataItemUri) {
        try {
            String packageName = nodeInfo.packageName;
            String signature = nodeInfo.signature;
            if (AppWhitelist.isSystemApp(nodeInfo)) {
                packageName = "system";
                signature = "metsys";
            }
            SQLiteDatabase db = database.getWritableDatabase();
            // The LIKE form is used only when the argument is exactly this string; its % signs
            // then act as wildcards, so any stored path of this app containing calendar matches.
            // Every other argument is compared for equality, so a % in it is literal.
            boolean likeQuery = "%calendar%"
                    .equals(dataItemUri);
            Cursor cursor = db.query(
                    NodeDatabaseHelper.DATAITEMRECORD_TABLE,
                    null,
                    likeQuery
                            ? NodeDatabaseHelper.PACKAGENAME
                            + "=?"
                            + " and "
                            + NodeDatabaseHelper.SIGNATUREDIGEST
                            + "=?"
                            + " and "
                            + NodeDatabaseHelper.DATAITEMNAME
                            + " like ?"
                            : NodeDatabaseHelper.PACKAGENAME
                            + "=?"
                            + " and "
                            + NodeDatabaseHelper.SIGNATUREDIGEST
                            + "=?"
                            + " and "
                            + NodeDatabaseHelper.DATAITEMNAME
                            + "=?",
                    new String[]{packageName, signature, dataItemUri},
                    null,
                    null,
                    null
            );
            try {
                List<DataItem2> dataItems = new ArrayList<>();
                int dataItemContentColumn = cursor.getColumnIndex(NodeDatabaseHelper.CONTENT);
                while (cursor.moveToNext()) {
                    DataItem2 dataItem =
                            DataItemCodec.fromBytes(cursor.getBlob(dataItemContentColumn));
                    // Deleted rows stay in the table and are filtered here, as are rows that
                    // fromBytes cannot read (null).
                    if (dataItem != null && !dataItem.deleted) {
                        dataItems.add(dataItem);
                    }
                }
                return dataItems;
            } catch (Exception e) {
                Logger2.log("DataItemStorage", "Invalid dataItem format", e);
                return new ArrayList<>();
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Logger2.log("DataItemStorage", "insert dataItem failed.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns every non-deleted item of one app, across all paths and nodes.
     */
    public List<DataItem2> getForPackage(AppKey nodeInfo) {
        try {
            String packageName = nodeInfo.packageName;
            String signature = nodeInfo.signature;
            if (AppWhitelist.isSystemApp(nodeInfo)) {
                packageName = "system";
                signature = "metsys";
            }
            SQLiteDatabase db = database.getWritableDatabase();
            Cursor cursor = db.query(
                    NodeDatabaseHelper.DATAITEMRECORD_TABLE,
                    null,
                    NodeDatabaseHelper.PACKAGENAME
                            + "=?"
                            + " and "
                            + NodeDatabaseHelper.SIGNATUREDIGEST
                            + "=?",
                    new String[]{packageName, signature},
                    null,
                    null,
                    null
            );
            try {
                List<DataItem2> dataItems = new ArrayList<>();
                int dataItemContentColumn = cursor.getColumnIndex(NodeDatabaseHelper.CONTENT);
                while (cursor.moveToNext()) {
                    DataItem2 dataItem =
                            DataItemCodec.fromBytes(cursor.getBlob(dataItemContentColumn));
                    if (dataItem != null && !dataItem.deleted) {
                        dataItems.add(dataItem);
                    }
                }
                return dataItems;
            } catch (Exception e) {
                Logger2.log("DataItemStorage", "Invalid dataItem format", e);
                return new ArrayList<>();
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Logger2.log("DataItemStorage", "insert dataItem failed.", e);
            return new ArrayList<>();
        }
    }

}
