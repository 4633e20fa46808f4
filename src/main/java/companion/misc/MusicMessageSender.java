/*
 * Pushes a local file to the wearable data layer as an asset and deletes it again. Both operations
 * use a remote path built from "/file_manager/transfer/push" plus the MD5 hash of the local path,
 * so a delete for a path targets the same item a put for that path wrote. putFile opens the file
 * read-only and stores it under "object", alongside a "file_path" entry. It then puts the data
 * item and reports whether an item came back. deleteFile builds a wear URI for the remote path and
 * reports whether any item was removed.
 */
package companion.misc;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class MusicMessageSender {
    /**
     * path is the file that is read and hashed; localPath is only stored as the "file_path" value
     * in the data map.
     */
    public static Single<Boolean> putFile(final String path, final String localPath) {
        return buildPutRequest(path, localPath)
                .flatMap(new Func1<PutDataRequest, Observable<DataItem>>() {
                    @Override
                    public Observable<DataItem> call(PutDataRequest req) {
                        Logger.withTag("music.msg.sender").i("Put data request %s", req.getUri());
                        return WearApi.dataApi.putData(req).toObservable();
                    }
                })
                .map(new Func1<DataItem, Boolean>() {
                    @Override
                    public Boolean call(DataItem newItem) {
                        // Any returned item counts as success.
                        return newItem != null;
                    }
                })
                .first()
                .toSingle();
    }

    public static Single<Boolean> deleteFile(final String path) {
        return buildDeleteUri(path)
                .flatMap(new Func1<Uri, Single<Integer>>() {
                    @Override
                    public Single<Integer> call(Uri uri) {
                        Logger.withTag("music.msg.sender").i("Delete data request %s", uri);
                        return WearApi.dataApi.deleteData(uri);
                    }
                })
                .map(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer count) {
                        // > 0 means deleted
                        return count > 0;
                    }
                });
    }

    private static Observable<PutDataRequest> buildPutRequest(final String path, final String localPath) {
        return Observable.create(new Observable.OnSubscribe<PutDataRequest>() {
            @Override
            public void call(Subscriber<? super PutDataRequest> sub) {
                File file = new File(path);

                final ParcelFileDescriptor fd;
                try {
                    // If the open fails, the stream errors before any descriptor or request
                    // exists.
                    fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    sub.onError(e);
                    return;
                }

                Asset asset = Asset.createFromFd(fd);
                String remotePath;
                try {
                    remotePath = buildRemotePath(path);
                } catch (Exception e) {
                    sub.onError(e);
                    return;
                }
                PutDataRequestBuilder req = PutDataRequestBuilder.create(remotePath);
                // This is the same key name that AlbumImageFetcher reads assets from.
                req.getDataMap().put("object", asset);
                // Fulfill fields required by storage item
                req.getDataMap().put("file_path", localPath);
                // Exactly one request is emitted and onCompleted is never called; the downstream
                // first() is what ends the stream.
                sub.onNext(req.asRequest());

                // The descriptor stays open while the put runs. It is closed when this
                // subscription is released, which first() triggers after the put result arrives.
                sub.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        try {
                            Logger.withTag("music.msg.sender").v("Put finished, close fd");
                            fd.close();
                        } catch (IOException e) {
                            Logger.withTag("music.msg.sender").e(e, "Error closing file %s", path);
                        }
                    }
                }));
            }
        });
    }

    private static Single<Uri> buildDeleteUri(final String path) {
        return Single.create(new Single.OnSubscribe<Uri>() {
            @Override
            public void call(SingleSubscriber<? super Uri> sub) {
                String remotePath;
                try {
                    remotePath = buildRemotePath(path);
                } catch (Exception e) {
                    sub.onError(e);
                    return;
                }
                // Builds a "wear" URI with the remote path and no host.
                sub.onSuccess(new Uri.Builder().scheme("wear").path(remotePath).build());
            }
        });
    }

    private static String buildRemotePath(String path) throws Exception {
        // Produces "/file_manager/transfer/push/" followed by the hash. A hashing failure
        // propagates to the callers, which turn it into onError.
        return String.format("%s/%s", "/file_manager/transfer/push", Md5Utils.hash(path));
    }
}
