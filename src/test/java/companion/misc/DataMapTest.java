package companion.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.internal.DataItemAssetParcelable;
import com.torsazo.android.wearable.internal.DataItemParcelable;
import com.torsazo.wear.util.WearPathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataMapTest {
    private static final byte[] ICON = {1, 2, 3, 4, 5};

    /** One value of every type the callers put, nested maps and a list of maps included. */
    private static DataMap everyType() {
        DataMap page = new DataMap();
        page.put("title", "page");
        page.put("icon", Asset.createFromBytes(ICON));
        ArrayList<DataMap> pages = new ArrayList<>();
        pages.add(page);
        pages.add(new DataMap());
        DataMap map = new DataMap();
        map.put("text", "héllo");
        map.put("tag", (String) null);
        map.put("id", 42);
        map.put("when", 1L << 40);
        map.put("ratio", 0.5f);
        map.put("sms", true);
        map.put("blob", new byte[]{9, 8});
        map.put("ids", new long[]{3, 4});
        map.put("names", new String[]{"a", null});
        map.put("stored", Asset.createFromRef("abc_digest"));
        DataMap inner = new DataMap();
        inner.putInt("status", 0);
        map.putDataMap("wearables", inner);
        map.put("pages", pages);
        return map;
    }

    @Test
    public void everyValueTypeSurvivesItsBytes() {
        DataMap map = everyType();
        DataMap back = DataMap.parse(map.toBytes());
        assertEquals(map, back);
        assertArrayEquals(map.toBytes(), DataMap.fromByteArray(map.toMap()).toBytes());
        assertEquals("héllo", back.getString("text"));
        assertTrue(back.containsKey("tag"));
        assertNull(back.getString("tag"));
        assertEquals(42, back.getInt("id"));
        assertEquals(1L << 40, back.getLong("when"));
        assertEquals(0.5f, (Float) back.getObject("ratio"), 0f);
        assertTrue(back.getBoolean("sms"));
        assertArrayEquals(new byte[]{9, 8}, back.getBytes("blob"));
        assertArrayEquals(new String[]{"a", null}, (String[]) back.getObject("names"));
        assertEquals("abc_digest", back.getAsset("stored").getDigest());
        assertEquals(0, back.getDataMap("wearables").getInt("status"));
        // Without the item's assets, an asset given as bytes comes back by the id its bytes get.
        assertEquals(AssetService.hashBytes(ICON), back.getDataMapList("pages").get(0).getAsset("icon").getDigest());
        // A value of another type reads as the default, as in a Bundle.
        assertEquals(0, back.getInt("text"));
        assertEquals(12, back.size());
        back.remove("pages");
        assertFalse(back.keySet().contains("pages"));
    }

    @Test
    public void bytesThatAreNoDataMapParseToNull() {
        assertNull(DataMap.parse(null));
        assertNull(DataMap.parse("not a map".getBytes()));
        byte[] bytes = everyType().toBytes();
        assertNull(DataMap.parse(Arrays.copyOf(bytes, bytes.length - 1)));
    }

    @Test
    public void toBundleNestsMapsAndLists() {
        Bundle bundle = everyType().toBundle();
        assertEquals("héllo", bundle.getString("text"));
        assertEquals(42, bundle.getInt("id"));
        assertArrayEquals(new long[]{3, 4}, bundle.getLongArray("ids"));
        assertEquals(0, bundle.getBundle("wearables").getInt("status"));
        ArrayList<Bundle> pages = bundle.getParcelableArrayList("pages");
        assertEquals("page", pages.get(0).getString("title"));
        assertArrayEquals(ICON, ((Asset) pages.get(0).getParcelable("icon")).getData());
    }

    /** The request each builder name makes: path, data and assets. */
    private static PutDataRequest[] requests(DataMapRequest builder) {
        builder.prepare();
        DataMap map = builder.getDataMap();
        map.put("title", "rec");
        map.putAsset("file", Asset.createFromBytes(ICON));
        assertEquals(map, builder.getData());
        return new PutDataRequest[]{builder.asRequest(), builder.getRequest(), builder.toPutDataRequest(),
                builder.build(), builder.asPutDataRequest().build(), builder.asPutRequest().build()};
    }

    @Test
    public void theFourBuilderNamesMakeEqualRequests() {
        PutDataRequest expected = requests(DataMapRequest.create("/voice_recorder/a"))[0];
        assertEquals("wear:/voice_recorder/a", expected.getUri().toString());
        assertEquals(1, expected.getAssets().size());
        assertArrayEquals(ICON, expected.getAsset("file").getData());
        DataMapRequest[] builders = {DataMapRequest.create("/voice_recorder/a"),
                PutDataMapRequest.create("/voice_recorder/a"), DataRequest.create("/voice_recorder/a"),
                PutDataRequestBuilder.create("/voice_recorder/a")};
        for (DataMapRequest builder : builders) {
            assertEquals(expected.getUri(), builder.getUri());
            for (PutDataRequest request : requests(builder)) {
                assertEquals(expected.getUri(), request.getUri());
                assertArrayEquals(expected.getData(), request.getData());
                assertEquals(expected.getAssets().keySet(), request.getAssets().keySet());
                assertArrayEquals(ICON, request.getAsset("file").getData());
            }
        }
    }

    @Test
    public void anItemReadsBackAsTheMapWithItsStoredAssets() {
        DataMapRequest builder = PutDataRequestBuilder.create("/voice_recorder/a");
        PutDataRequest request = requests(builder)[0];
        // The item as the store hands it out: its assets by key, each by the id of its bytes.
        Bundle assets = new Bundle();
        for (Map.Entry<String, Asset> asset : request.getAssets().entrySet()) {
            assets.putParcelable(asset.getKey(),
                    new DataItemAssetParcelable(1, AssetService.hashBytes(asset.getValue().getData()), asset.getKey()));
        }
        DataItem item = new DataItemParcelable(1, WearPathUtils.wearUri("node-1", "/voice_recorder/a"), assets, request.getData());

        DataMapItem read = DataMapItem.fromDataItem(item);
        assertEquals(builder.getDataMap(), read.getDataMap());
        assertEquals(AssetService.hashBytes(ICON), read.getDataMap().getAsset("file").getDigest());
        // Put again, it carries the stored asset by its id.
        PutDataRequest again = PutDataRequestBuilder.createFrom(read).asPutRequest().build();
        assertEquals("wear:/voice_recorder/a", again.getUri().toString());
        assertEquals(AssetService.hashBytes(ICON), again.getAsset("file").getDigest());
    }
}
