package companion.misc;

import com.torsazo.android.wearable.PutDataRequest;

/** DataMapRequest under the name some callers use. */
public class DataRequest extends DataMapRequest {
    protected DataRequest(PutDataRequest request, DataMap dataMap) {
        super(request, dataMap);
    }

    public static DataRequest create(String path) {
        return new DataRequest(PutDataRequest.create(path), new DataMap());
    }

    public static DataRequest createFrom(DataMapItem item) {
        return new DataRequest(PutDataRequest.create(item.getUri().getPath()), item.getDataMap());
    }
}
