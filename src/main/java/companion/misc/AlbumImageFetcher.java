package companion.misc;

import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.torsazo.android.wearable.Asset;

import java.io.InputStream;

/**
 * Gets album art from the watch. A request message is sent when the fetcher is built, and the
 * image later arrives as a data item under a path derived from a hash of the album path.
 */
public class AlbumImageFetcher extends BaseImageFetcher {
    private final bps<InputStream> albumStream;
    private final bps<Boolean> requestStatus;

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

    /**
     * The response path must match the watch's: "/file_manager/response/album/" plus Md5Utils.hash
     * of the album path. If hashing fails, an error stream is returned instead of throwing.
     */
    private bps<InputStream> loadAlbum(final String albumPath) {
        final String path;
        try {
             path = "/file_manager/response/album/" + Md5Utils.hash(albumPath);
        } catch (Exception e) {
            return bps.a(e);
        }

        return WearApi.dataApi.items()
                .b(new bqk<ado, Boolean>() {
                    @Override
                    public Boolean call(ado event) {
                        // Only events of type 1 for an item whose path equals the response path
                        // are used.
                        return event.b() == 1
                                && event.a() != null
                                && path.equals(event.a().getUri().getPath());
                    }
                })
                .d(new bqk<ado, adt>() {
                    @Override
                    public adt call(ado event) {
                        adq item = event.a().freeze();
                        if (logEnabled) {
                            bvf.a("music.load.fetcher").d("Got data change for %s", item.getUri());
                        }
                        return adu.a(item).b();
                    }
                })
                .c(new bqk<adt, bps<InputStream>>() {
                    @Override
                    public bps<InputStream> call(adt map) {
                        return fetchAssetStream(map).a();
                    }
                })
                .e(new bqk<Throwable, InputStream>() {
                    @Override
                    public InputStream call(Throwable throwable) {
                        // A listening failure ends in a null stream rather than an error.
                        bvf.a("music.load.fetcher").e(throwable, "Listen to album response failed for %s", path);
                        return null;
                    }
                })
                .b(bqd.a(handler));
    }

    private bpw<InputStream> fetchAssetStream(adt map) {
        Asset asset = map.i("object");
        // An item with no "object" asset gives a null stream.
        if (asset == null) {
            return bpw.a((InputStream) null);
        }
        return WearApi.dataApi.getAsset(asset)
                .c(new bqk<adn.d, InputStream>() {
                    @Override
                    public InputStream call(adn.d fetched) {
                        return fetched.b();
                    }
                });
    }

    /**
     * The request carries the album path and the requested width and height. The result is true
     * only for a positive send count; a failure is logged and mapped to false.
     */
    private bps<Boolean> sendAlbumRequest(String albumPath, Point size) {
        String path = "/file_manager/request/album";
        AlbumRequest req = new AlbumRequest(albumPath, size.x, size.y);
        return WearApi.messageApi.send(path, Codec.encode(req))
                .d()
                .d(new bqk<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer size) {
                        if (logEnabled) {
                            bvf.a("music.load.fetcher").d("Sent message %s for %s with count %d",
                                    path, getKey(), size);
                        }
                        return size > 0;
                    }
                })
                .e(new bqk<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        bvf.a("music.load.fetcher").e(throwable, "Send album request failed");
                        return false;
                    }
                })
                .b(bqd.a(handler));
    }

    @NonNull
    @Override
    protected bps<InputStream> open() {
        return albumStream.d(requestStatus);
    }
}
