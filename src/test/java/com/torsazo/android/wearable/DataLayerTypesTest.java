package com.torsazo.android.wearable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.android.wearable.internal.DataItemAssetParcelable;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.android.wearable.internal.NodeHolder;
import com.torsazo.android.wearable.internal.PutDataRequestWrapper;
import com.torsazo.wear.util.WearPathUtils;

import companion.misc.AppKey;
import companion.misc.DataChangedEvent;
import companion.misc.DataEvent;
import companion.misc.DataEvent2;
import companion.misc.DataItem;
import companion.misc.DataItem2;
import companion.misc.DataItemContent;
import companion.misc.DataTargetFactory;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTypesTest {

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void putDataRequestSurvivesAParcelAndWrapMakesItUrgent() {
        PutDataRequest request = PutDataRequest.create("/picture").setData(new byte[] {9})
                .putAsset("small", Asset.createFromBytes(new byte[] {1})).putAsset("large", Asset.createFromBytes(new byte[] {2, 2}));

        PutDataRequest copy = roundTrip(request, PutDataRequest.CREATOR);

        assertEquals(Uri.parse("wear:/picture"), copy.getUri());
        assertArrayEquals(new byte[] {9}, copy.getData());
        assertArrayEquals(new byte[] {2, 2}, copy.getAsset("large").getData());
        assertEquals(2, copy.getAssets().size());
        assertEquals(PutDataRequest.DEFAULT_SYNC_DEADLINE, copy.getDeadline());
        assertTrue(PutDataRequest.DEFAULT_SYNC_DEADLINE > 2000);
        assertEquals(0, PutDataRequestWrapper.wrap(copy).getDeadline());
    }

    @Test
    public void valueTypesTravelThroughAnIntent() {
        DataItem2 item = new DataItem2(AppKey.of("com.example.fit", "ab12"));
        item.nodeId = "n1";
        item.content = new DataItemContent("wear:/steps", 0);
        item.content.setData(new byte[] {4});
        item.content.putAsset("icon", new DataItemAssetParcelable(1, "sha-icon", "icon"));
        DataItem dataItem = new DataEvent2(item, null).toDataEvent().getDataItem();
        Intent intent = new Intent("com.torsazo.android.wearable.DATA_CHANGED")
                .putExtra("item", (Parcelable) dataItem)
                .putExtra("node", new NodeHolder("n1", "Watch", true))
                .putExtra("message", new MessageEventHolder(3, "n1", "/ping", new byte[] {5}))
                .putExtra("config", new ConnectionConfiguration("Watch", "00:11", 1, 5002, true));

        Intent copy = roundTrip(intent, Intent.CREATOR);
        copy.setExtrasClassLoader(getClass().getClassLoader());

        DataItem readItem = copy.getParcelableExtra("item");
        assertEquals(Uri.parse("wear://n1/steps"), readItem.getUri());
        assertArrayEquals(new byte[] {4}, readItem.getData());
        assertEquals("sha-icon", readItem.getAssets().get("icon").getId());
        NodeHolder node = copy.getParcelableExtra("node");
        assertEquals("Watch", node.getDisplayName());
        assertTrue(node.isNearby());
        MessageEventHolder message = copy.getParcelableExtra("message");
        assertEquals("/ping", message.getPath());
        assertArrayEquals(new byte[] {5}, message.getPayload());
        ConnectionConfiguration config = copy.getParcelableExtra("config");
        assertEquals("00:11", config.getAddress());
        assertEquals(5002, config.getRole());
    }

    @Test
    public void dataEventOfATombstoneIsDeleted() {
        DataItem2 item = new DataItem2(AppKey.of("com.example.fit", "ab12"));
        item.nodeId = "n1";
        item.content = new DataItemContent("wear:/steps", 0);
        item.deleted = true;

        DataChangedEvent event = new DataChangedEvent(new DataEvent2(item, null).toDataEvent());

        assertEquals(DataEvent.TYPE_DELETED, event.get(0).getType());
        assertEquals("/steps", event.iterator().next().getDataItem().getUri().getPath());
    }

    @Test
    public void appKeyRejectsAnEmptySignature() {
        try {
            AppKey.of("com.example.fit", "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void appKeyOfAPackageIsTheSha1HexOfItsCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Signature signature = new Signature(new byte[] {1, 2, 3});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {signature};

        AppKey key = DataTargetFactory.createAppKey(context, context.getPackageName());

        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(new byte[] {1, 2, 3})) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), key.signature);
        try {
            DataTargetFactory.createAppKey(context, "com.example.absent");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }

    @Test
    public void wearPaths() {
        assertEquals("wear://n1/contacts/1", WearPathUtils.wearUri("n1", "/contacts/1").toString());
        assertEquals("/call_record_feature/123/42", WearPathUtils.pathWithFeature("call_record_feature", "/123/42"));
        assertTrue(WearPathUtils.isForFeature(Uri.parse("wear://n1/call_record_feature/123/42"), "call_record_feature"));
        assertFalse(WearPathUtils.isForFeature(Uri.parse("wear://n1/call_record_feature2/1"), "call_record_feature"));
    }
}
