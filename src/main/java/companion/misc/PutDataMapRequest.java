package companion.misc;

import com.torsazo.android.wearable.PutDataRequest;

/** DataMapRequest under the name some callers use. */
public class PutDataMapRequest extends DataMapRequest {
    protected PutDataMapRequest(PutDataRequest request, DataMap dataMap) {
        super(request, dataMap);
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataRequest.create(path), new DataMap());
    }

    public static PutDataMapRequest createFrom(DataMapItem item) {
        return new PutDataMapRequest(PutDataRequest.create(item.getUri().getPath()), item.getDataMap());
    }
}
