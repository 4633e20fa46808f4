package companion.misc;

import android.net.Uri;
import android.text.TextUtils;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;

import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * The data layer as Rx streams, over SettingsStore's data and message APIs with the process-wide
 * TorsazoClient. Each call waits for its answer on the io scheduler; a failure status is an error.
 */
public class WearApi {
    public static final DataStream dataApi = new DataStream();
    public static final MessageStream messageApi = new MessageStream();

    public static class DataStream {
        private final PublishSubject<DataEvent> events = PublishSubject.create();
        private final DataApi.DataListener listener = new DataApi.DataListener() {
            @Override
            public void onDataChanged(DataChangedEvent changed) {
                for (DataEvent event : changed) {
                    events.onNext(event);
                }
            }
        };

        /**
         * Every data change the app hears. The node service tells the app's own listeners by path,
         * so the paths given here are listened to from now on (once for each path).
         */
        public Observable<DataEvent> items(String... paths) {
            for (String path : paths) {
                MmsHost.dataListeners.put(path, listener);
            }
            return events.asObservable();
        }

        /** Puts the item urgent: the watch waits for it (a transfer runs), so it goes at once. */
        public Single<DataItem> putData(final PutDataRequest request) {
            return call(new Callable<DataItem>() {
                @Override
                public DataItem call() throws Exception {
                    DataApi.DataItemResult result = SettingsStore.dataApi.putDataItem(client(), request.setUrgent()).await();
                    check(result.getStatus(), "put " + request.getUri());
                    return result.getDataItem();
                }
            });
        }

        /** The number of items the URI named (a wear: URI without a node names the item on every node). */
        public Single<Integer> deleteData(final Uri uri) {
            return call(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    TorsazoApiClient client = client();
                    DataItemBuffer items = SettingsStore.dataApi.getDataItems(client).await();
                    int count = 0;
                    try {
                        check(items.getStatus(), "list items");
                        for (DataItem item : items) {
                            Uri itemUri = item.getUri();
                            if (TextUtils.equals(itemUri.getPath(), uri.getPath())
                                    && (TextUtils.isEmpty(uri.getAuthority())
                                    || TextUtils.equals(uri.getAuthority(), itemUri.getAuthority()))) {
                                count++;
                            }
                        }
                    } finally {
                        items.release();
                    }
                    check(SettingsStore.dataApi.deleteDataItems(client, uri).await(), "delete " + uri);
                    return count;
                }
            });
        }

        public Single<DataApi.GetFdForAssetResult> getAsset(final Asset asset) {
            return call(new Callable<DataApi.GetFdForAssetResult>() {
                @Override
                public DataApi.GetFdForAssetResult call() throws Exception {
                    DataApi.GetFdForAssetResult result = SettingsStore.dataApi.getFdForAsset(client(), asset).await();
                    check(result.getStatus(), "get asset " + asset);
                    return result;
                }
            });
        }
    }

    public static class MessageStream {
        /** The number of connected nodes that took the message. */
        public Single<Integer> send(final String path, final byte[] data) {
            return call(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    TorsazoApiClient client = client();
                    ConnectedResult.Nodes nodes = SettingsStore.nodeApi.getConnectedNodes(client).await();
                    check(nodes.getStatus(), "get nodes");
                    int count = 0;
                    for (Node node : nodes.getConnectedNodes()) {
                        if (SettingsStore.messageApi.sendMessage(client, node.getId(), path, data)
                                .await().getStatus().isSuccess()) {
                            count++;
                        }
                    }
                    return count;
                }
            });
        }
    }

    private static TorsazoApiClient client() {
        return TorsazoClient.getInstance();
    }

    private static void check(Status status, String what) throws IOException {
        if (!status.isSuccess()) {
            throw new IOException(what + " failed: " + status.getStatusCode());
        }
    }

    private static <T> Single<T> call(Callable<T> callable) {
        return Single.fromCallable(callable).subscribeOn(Schedulers.io());
    }
}
