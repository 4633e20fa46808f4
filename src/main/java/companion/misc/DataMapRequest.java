package companion.misc;

import android.net.Uri;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the PutDataRequest of a data item from a DataMap: the request's data is the map's bytes
 * and it carries every asset of the map under its reference key. PutDataMapRequest, DataRequest
 * and PutDataRequestBuilder are the same builder under the names other callers use.
 */
public class DataMapRequest {
    private final PutDataRequest request;
    private DataMap dataMap;

    protected DataMapRequest(PutDataRequest request, DataMap dataMap) {
        this.request = request;
        this.dataMap = dataMap;
    }

    /** A request for the path ("/..."), Uri wear:/path, with an empty map. */
    public static DataMapRequest create(String path) {
        return new DataMapRequest(PutDataRequest.create(path), new DataMap());
    }

    /** A request that puts the item again: its path and its map (assets by their stored ids). */
    public static DataMapRequest createFrom(DataMapItem item) {
        return new DataMapRequest(PutDataRequest.create(item.getUri().getPath()), item.getDataMap());
    }

    /** Starts the item's content afresh: an empty map. */
    public DataMapRequest prepare() {
        dataMap = new DataMap();
        return this;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public DataMap getData() {
        return getDataMap();
    }

    public Uri getUri() {
        return request.getUri();
    }

    /** The request with the map as it is now: its bytes as data, its assets by reference key. */
    public PutDataRequest asRequest() {
        Map<String, Asset> assets = new HashMap<>();
        PutDataRequest put = PutDataRequest.create(request.getUri().getPath());
        put.setData(dataMap.encode(assets));
        for (Map.Entry<String, Asset> asset : assets.entrySet()) {
            put.putAsset(asset.getKey(), asset.getValue());
        }
        return put;
    }

    public PutDataRequest getRequest() {
        return asRequest();
    }

    public PutDataRequest toPutDataRequest() {
        return asRequest();
    }

    public PutDataRequest build() {
        return asRequest();
    }

    /** This builder, whose build() gives the request. */
    public DataMapRequest asPutDataRequest() {
        return this;
    }

    public DataMapRequest asPutRequest() {
        return this;
    }
}
