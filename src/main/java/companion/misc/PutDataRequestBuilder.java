package companion.misc;

import com.torsazo.android.wearable.PutDataRequest;

/** DataMapRequest under the name some callers use. */
public class PutDataRequestBuilder extends DataMapRequest {
    protected PutDataRequestBuilder(PutDataRequest request, DataMap dataMap) {
        super(request, dataMap);
    }

    public static PutDataRequestBuilder create(String path) {
        return new PutDataRequestBuilder(PutDataRequest.create(path), new DataMap());
    }

    public static PutDataRequestBuilder createFrom(DataMapItem item) {
        return new PutDataRequestBuilder(PutDataRequest.create(item.getUri().getPath()), item.getDataMap());
    }
}
