/*
 * Requests album art for an album path from the wearable data layer and streams the returned asset
 * back as an InputStream. The constructor builds two streams up front. One listens for data items
 * at a response path made from an MD5 hash of the album path and turns each matching item into an
 * asset stream. The other sends the request message carrying the path and requested size. open()
 * joins them so that album results pass only after the send has produced a status. Both streams
 * deliver on a Handler created on the constructing thread.
 */
package companion.misc;

import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.torsazo.android.wearable.Asset;

import java.io.InputStream;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.HandlerScheduler;
import rx.functions.Func1;

public class AlbumImageFetcher extends BaseImageFetcher {
    /**
     * Emits an InputStream for each matching data item, or a single null when anything in the
     * chain fails.
     */
    private final Observable<InputStream> albumStream;
    /**
     * Emits true when the request reached at least one node, and false on a zero count or a send
     * error.
     */
    private final Observable<Boolean> requestStatus;

    /**
     * new Handler() binds to the constructing thread's Looper, so results from both streams are
     * delivered on that thread.
     */
    private final Handler handler = new Handler();

    public AlbumImageFetcher(String imagePath, Point size) {
        super(imagePath, size);
        albumStream = loadAlbum(imagePath);
        requestStatus = sendAlbumRequest(imagePath, size);
    }

    @Override
    protected String buildUrl(String albumPath, Point size) {
        return "wear://" + super.buildUrl(albumPath, size);
    }

    private Observable<InputStream> loadAlbum(final String albumPath) {
        final String path;
        try {
             // A hashing failure is returned as an error stream instead of being thrown from the
             // constructor.
             path = "/file_manager/response/album/" + Md5Utils.hash(albumPath);
        } catch (Exception e) {
            return Observable.error(e);
        }

        return WearApi.dataApi.items(path)
                .filter(new Func1<DataEvent, Boolean>() {
                    @Override
                    public Boolean call(DataEvent event) {
                        // Only type-1 events whose item URI path equals the response path pass;
                        // events for any other path on the same stream are dropped.
                        return event.getType() == 1
                                && event.getDataItem() != null
                                && path.equals(event.getDataItem().getUri().getPath());
                    }
                })
                .map(new Func1<DataEvent, DataMap>() {
                    @Override
                    public DataMap call(DataEvent event) {
                        DataItem item = event.getDataItem();
                        if (logEnabled) {
                            Logger.withTag("music.load.fetcher").d("Got data change for %s", item.getUri());
                        }
                        return DataMapItem.fromDataItem(item).getDataMap();
                    }
                })
                .flatMap(new Func1<DataMap, Observable<InputStream>>() {
                    @Override
                    public Observable<InputStream> call(DataMap map) {
                        // Each data map's asset read runs as its own asynchronous step, merged
                        // into the result stream.
                        return fetchAssetStream(map).toObservable();
                    }
                })
                .onErrorReturn(new Func1<Throwable, InputStream>() {
                    @Override
                    public InputStream call(Throwable throwable) {
                        Logger.withTag("music.load.fetcher").e(throwable, "Listen to album response failed for %s", path);
                        // Any error is swallowed and turned into one null item, after which the
                        // stream completes, so the consumer sees null rather than an error.
                        return null;
                    }
                })
                .observeOn(HandlerScheduler.from(handler));
    }

    private Single<InputStream> fetchAssetStream(DataMap map) {
        Asset asset = map.getAsset("object");
        if (asset == null) {
            // A data map without an "object" asset yields a null stream instead of an error.
            return Single.just((InputStream) null);
        }
        return WearApi.dataApi.getAsset(asset)
                .map(new Func1<DataApi.GetFdForAssetResult, InputStream>() {
                    @Override
                    public InputStream call(DataApi.GetFdForAssetResult fetched) {
                        return fetched.getInputStream();
                    }
                });
    }

    private Observable<Boolean> sendAlbumRequest(String albumPath, Point size) {
        String path = "/file_manager/request/album";
        AlbumRequest req = new AlbumRequest(albumPath, size.x, size.y);
        return WearApi.messageApi.send(path, Codec.encode(req))
                .toObservable()
                .map(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer size) {
                        if (logEnabled) {
                            Logger.withTag("music.load.fetcher").d("Sent message %s for %s with count %d",
                                    path, getKey(), size);
                        }
                        // The count is the number of nodes the message went to; for example, 0
                        // maps to false and 2 maps to true.
                        return size > 0;
                    }
                })
                .onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        Logger.withTag("music.load.fetcher").e(throwable, "Send album request failed");
                        return false;
                    }
                })
                .observeOn(HandlerScheduler.from(handler));
    }

    @NonNull
    @Override
    protected Observable<InputStream> open() {
        // skipUntil drops album events until requestStatus emits its first item. Because a failed
        // send also emits false, a failure still opens the gate.
        return albumStream.skipUntil(requestStatus);
    }
}
