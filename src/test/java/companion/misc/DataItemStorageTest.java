package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.internal.DataItemAssetParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataItemStorageTest {
    private static final AppKey APP = AppKey.of("com.example.fit", "ab12");

    private final Context context = RuntimeEnvironment.getApplication();

    /** Builds the record as DataItemService.storeDataItem does from a request. */
    private static DataItem2 item(AppKey app, PutDataRequest request, String nodeId, long seqId) {
        DataItem2 item = new DataItem2(app);
        item.seqId = seqId;
        item.nodeId = nodeId;
        item.content = new DataItemContent(request.getUri().toString(), request.getDeadline());
        item.content.setData(request.getData());
        return item;
    }

    @Test
    public void savedItemIsReadBackWithDataAndAssetsAfterRestart() {
        NodeDatabaseHelper helper = new NodeDatabaseHelper(context);
        DataItem2 saved = item(APP, PutDataRequest.create("/steps").setData(new byte[] {7, 8}), "n1", 5);
        saved.content.putAsset("icon", new DataItemAssetParcelable(1, "sha-icon", "icon"));
        new DataItemStorage(helper).save(saved);
        helper.close();

        DataItem2 read = new DataItemStorage(new NodeDatabaseHelper(context)).get(APP, "wear:/steps", "n1");

        assertEquals(5, read.seqId);
        assertArrayEquals(new byte[] {7, 8}, read.content.getData());
        Asset2 asset = read.content.getAsset("icon");
        assertEquals("sha-icon", asset.getId());
        assertEquals("icon", asset.getDataItemKey());
        DataItem parcelable = DataItemCodec.toParcelable(read);
        assertEquals(Uri.parse("wear://n1/steps"), parcelable.getUri());
    }

    @Test
    public void secondSaveOfTheSameKeyReplacesTheRow() {
        DataItemStorage storage = new DataItemStorage(new NodeDatabaseHelper(context));
        storage.save(item(APP, PutDataRequest.create("/steps").setData(new byte[] {1}), "n1", 1));
        storage.save(item(APP, PutDataRequest.create("/steps").setData(new byte[] {2}), "n1", 2));

        assertEquals(1, storage.getAll().size());
        assertArrayEquals(new byte[] {2}, storage.getByName(APP, "wear:/steps").get(0).content.getData());
    }

    @Test
    public void tombstoneStaysButIsNotReturned() {
        DataItemStorage storage = new DataItemStorage(new NodeDatabaseHelper(context));
        DataItem2 item = item(APP, PutDataRequest.create("/steps").setData(new byte[] {1}), "n1", 1);
        storage.save(item);
        item.deleted = true;
        item.content.setData(null);
        storage.save(item);

        assertNull(storage.get(APP, "wear:/steps", "n1"));
        assertTrue(storage.getByName(APP, "wear:/steps").isEmpty());
        assertTrue(storage.getForPackage(APP).isEmpty());
        assertTrue(storage.getAll().get(0).deleted);
    }

    @Test
    public void systemPackagesReadEachOthersItems() {
        DataItemStorage storage = new DataItemStorage(new NodeDatabaseHelper(context));
        storage.save(item(AppKey.of("com.torsazo.companion", "aaaa"), PutDataRequest.create("/mms/version"), "n1", 1));

        DataItem2 read = storage.get(AppKey.of("com.torsazo.android", "bbbb"), "wear:/mms/version", "n1");

        assertEquals("com.torsazo.companion", read.appKey.packageName);
    }

    @Test
    public void garbageBytesInARowGiveAnEmptyResult() {
        NodeDatabaseHelper helper = new NodeDatabaseHelper(context);
        ContentValues row = new ContentValues();
        row.put(NodeDatabaseHelper.PACKAGENAME, APP.packageName);
        row.put(NodeDatabaseHelper.SIGNATUREDIGEST, APP.signature);
        row.put(NodeDatabaseHelper.DATAITEMNAME, "wear:/steps");
        row.put(NodeDatabaseHelper.NODEID, "n1");
        row.put(NodeDatabaseHelper.CONTENT, "not a proto".getBytes());
        helper.getWritableDatabase().insert(NodeDatabaseHelper.DATAITEMRECORD_TABLE, null, row);
        DataItemStorage storage = new DataItemStorage(helper);

        assertNull(storage.get(APP, "wear:/steps", "n1"));
        assertTrue(storage.getByName(APP, "wear:/steps").isEmpty());
        assertTrue(storage.getAll().isEmpty());
    }

    @Test
    public void aGarbageRowDoesNotHideThePackagesOtherItems() {
        NodeDatabaseHelper helper = new NodeDatabaseHelper(context);
        ContentValues row = new ContentValues();
        row.put(NodeDatabaseHelper.PACKAGENAME, APP.packageName);
        row.put(NodeDatabaseHelper.SIGNATUREDIGEST, APP.signature);
        row.put(NodeDatabaseHelper.DATAITEMNAME, "wear:/junk");
        row.put(NodeDatabaseHelper.NODEID, "n1");
        row.put(NodeDatabaseHelper.CONTENT, "not a proto".getBytes());
        helper.getWritableDatabase().insert(NodeDatabaseHelper.DATAITEMRECORD_TABLE, null, row);
        DataItemStorage storage = new DataItemStorage(helper);
        storage.save(item(APP, PutDataRequest.create("/steps").setData(new byte[] {3}), "n1", 1));

        assertEquals(1, storage.getForPackage(APP).size());
        assertArrayEquals(new byte[] {3}, storage.getForPackage(APP).get(0).content.getData());
    }
}
