package companion.misc;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;

import java.io.InputStream;

/** The data-item API of the data layer: the calling app's items, by its package and signature. */
public interface DataApi {

    /** Stores the item and sends it to the watch; answers the item as stored. */
    PendingResult<DataItemResult> putDataItem(TorsazoApiClient client, PutDataRequest request);

    /** The item at wear://node/path, or a successful result without an item. */
    PendingResult<DataItemResult> getDataItem(TorsazoApiClient client, Uri uri);

    /** Every item of the calling app. */
    PendingResult<DataItemBuffer> getDataItems(TorsazoApiClient client);

    /** Deletes the items at the Uri (wear://node/path, or wear:/path for every node). */
    PendingResult<Status> deleteDataItem(TorsazoApiClient client, Uri uri);

    PendingResult<Status> deleteDataItems(TorsazoApiClient client, Uri uri);

    /** Opens the bytes of an asset of an item. */
    PendingResult<GetFdForAssetResult> getFdForAsset(TorsazoApiClient client, Asset asset);

    /** putDataItem under the name DataSender uses. */
    default PendingResult<DataItemResult> send(TorsazoApiClient client, PutDataRequest request) {
        return putDataItem(client, request);
    }

    /** deleteDataItems under the name DataSender uses. */
    default PendingResult<Status> send(TorsazoApiClient client, Uri uri) {
        return deleteDataItems(client, uri);
    }

    /** putDataItem under the name BluetoothHeadsetBroadcastReceiver uses. */
    default PendingResult<DataItemResult> sendRequest(TorsazoApiClient client, PutDataRequest request) {
        return putDataItem(client, request);
    }

    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    interface GetFdForAssetResult extends Result {
        /** The caller closes the stream, which closes the descriptor. Null on failure. */
        InputStream getInputStream();

        ParcelFileDescriptor getFd();
    }

    /** Told of changed and deleted data items. */
    interface DataListener {
        void onDataChanged(DataChangedEvent event);
    }
}
