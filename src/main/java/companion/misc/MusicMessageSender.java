package companion.misc;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MusicMessageSender {
    /**
     * Puts the file at path into a data item as an asset, with localPath stored as "file_path".
     * The result is true when putData returns a non-null item.
     */
    public static bpw<Boolean> putFile(final String path, final String localPath) {
        return buildPutRequest(path, localPath)
                .c(new bqk<PutDataRequest, bps<adq>>() {
                    @Override
                    public bps<adq> call(PutDataRequest req) {
                        bvf.a("music.msg.sender").i("Put data request %s", req.b());
                        return WearApi.dataApi.putData(req).a();
                    }
                })
                .d(new bqk<adq, Boolean>() {
                    @Override
                    public Boolean call(adq newItem) {
                        return newItem != null;
                    }
                })
                .e()
                .a();
    }

    /**
     * The result is true only for a positive delete count, so a path that was never put gives
     * false.
     */
    public static bpw<Boolean> deleteFile(final String path) {
        return buildDeleteUri(path)
                .a(new bqk<Uri, bpw<Integer>>() {
                    @Override
                    public bpw<Integer> call(Uri uri) {
                        bvf.a("music.msg.sender").i("Delete data request %s", uri);
                        return WearApi.dataApi.deleteData(uri);
                    }
                })
                .c(new bqk<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer count) {
                        // > 0 means deleted
                        return count > 0;
                    }
                });
    }

    private static bps<PutDataRequest> buildPutRequest(final String path, final String localPath) {
        return bps.a(new bps.a<PutDataRequest>() {
            @Override
            public void call(bpy<? super PutDataRequest> sub) {
                File file = new File(path);

                final ParcelFileDescriptor fd;
                try {
                    // The file is opened read-only; a missing file is reported as an error.
                    fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    sub.onError(e);
                    return;
                }

                Asset asset = Asset.a(fd);
                String remotePath;
                try {
                    remotePath = buildRemotePath(path);
                } catch (Exception e) {
                    sub.onError(e);
                    return;
                }
                aea req = aea.a(remotePath);
                req.b().a("object", asset);
                // Fulfill fields required by storage item
                req.b().a("file_path", localPath);
                sub.onNext(req.e());

                // The descriptor is closed by the action registered here rather than right after
                // the request is emitted, since the asset is built on it.
                sub.add(bve.a(new bqf() {
                    @Override
                    public void call() {
                        try {
                            bvf.a("music.msg.sender").v("Put finished, close fd");
                            fd.close();
                        } catch (IOException e) {
                            bvf.a("music.msg.sender").e(e, "Error closing file %s", path);
                        }
                    }
                }));
            }
        });
    }

    private static bpw<Uri> buildDeleteUri(final String path) {
        return bpw.a(new bpw.a<Uri>() {
            @Override
            public void call(bpx<? super Uri> sub) {
                String remotePath;
                try {
                    remotePath = buildRemotePath(path);
                } catch (Exception e) {
                    sub.a(e);
                    return;
                }
                sub.a(new Uri.Builder().scheme("wear").path(remotePath).build());
            }
        });
    }

    /**
     * Example: "/file_manager/transfer/push/" followed by the hash of path. Put and delete both
     * build it here, so they address the same item.
     */
    private static String buildRemotePath(String path) throws Exception {
        return String.format("%s/%s", "/file_manager/transfer/push", Md5Utils.hash(path));
    }
}
