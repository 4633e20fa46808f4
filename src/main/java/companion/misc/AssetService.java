/*
 * Stores content-addressed asset files under the app's files directory, in one subdirectory per
 * app key, each named by an id plus ".asset". Raw bytes are named by the URL-safe, unpadded Base64
 * of their SHA-1. Data read from a file descriptor is first copied to a temp file in the cache
 * directory, then hashed and renamed into place. Writing a new file also saves a record through
 * AssetStorage, and deleteAsset drops that record once the file is gone. A single shared instance
 * is created by init and dropped by clear.
 */
package companion.misc;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.torsazo.android.wearable.Asset;
import com.torsazo.wear.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class AssetService {
    /**
     * Holds the service built by the last init call; getInstance returns null before init and
     * after clear.
     */
    private static AssetService instance;

    private final Context context;

    AssetService(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        AssetService.instance = new AssetService(context);
    }

    public static void clear() {
        AssetService.instance = null;
    }

    public static AssetService getInstance() {
        return instance;
    }

    /**
     * Resolves the path from the app key and asset id, and returns null when no file is there yet.
     * The lookup goes through assetDir, so it also creates the app's directory.
     */
    public File getFile(AssetKey key) {
        File f = assetFile(key.appKey, key.asset.getId());
        return f.exists() ? f : null;
    }

    /**
     * The empty read loop only drives the DigestInputStream, so the SHA-1 covers every byte of the
     * file, read in 256 KiB chunks. Any exception yields null, which importFd turns into an
     * IOException.
     */
    private static String computeDigest(File cachedFile) {
        String digest = null;
        DigestInputStream stream = null;

        try {
            stream = new DigestInputStream(new FileInputStream(cachedFile), newSha1Digest());
            byte[] buffer = new byte[256 * 1024];
            while (stream.read(buffer) >= 0) ;
            byte[] digestBytes = stream.getMessageDigest().digest();
            digest = encodeBase64(digestBytes);
        } catch (Exception e) {
            Logger2.debug("assetService", "get digest from stream failed.", e);
        } finally {
            IoUtils.closeQuietly(stream);
        }

        return digest;
    }

    public static String hashBytes(byte[] data) {
        return encodeBase64(newSha1Digest().digest(data));
    }

    /**
     * URL-safe letters ('-' and '_'), no '=' padding and no line breaks make the text usable as a
     * file name. A 20-byte SHA-1 is 160 bits, which at 6 bits per character gives 27 characters.
     */
    public static String encodeBase64(byte[] bytes) {
        return new String(Base64.encode(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
    }

    /**
     * A missing algorithm becomes an unchecked IllegalStateException, so hashBytes and
     * computeDigest declare no checked exception for it.
     */
    public static MessageDigest newSha1Digest() {
        try {
            return MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Not found the proper crypto", e);
        }
    }

    /**
     * Returns a read-only descriptor, or null when the asset has no file or opening it throws. The
     * caller owns the descriptor it gets back.
     */
    public ParcelFileDescriptor openFd(AssetKey key) {
        File cache = getFile(key);
        ParcelFileDescriptor pfd = null;

        if (cache != null && cache.exists()) {
            try {
                pfd = ParcelFileDescriptor.open(cache, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                Logger2.debug("assetService", "get fd by asset failed.", e);
            }
        }
        return pfd;
    }

    /**
     * Only builds a path in the app's cache directory; no file is created.
     */
    public File cacheFile(String cacheName) {
        return new File(context.getCacheDir(), cacheName);
    }

    /**
     * Returns only the keys whose file was actually deleted, so keys with no file on disk are left
     * out. A null set gives an empty result.
     */
    public Set<AssetKey> collectGarbage(Set<AssetKey> toBeRemove) {
        long currentTime = System.currentTimeMillis();
        Logger2.debug("assetService", "start assets gc.");

        Set<AssetKey> removed = new HashSet<AssetKey>();
        if (toBeRemove != null) {
            for (AssetKey assetKey : toBeRemove) {
                boolean result = deleteAsset(assetKey);
                if (result) {
                    removed.add(assetKey);
                }
            }
        }

        Logger2.debug("assetService", "assets gc finished, purge " + removed.size() + " assets, elapse " +
                (System.currentTimeMillis() - currentTime) + " ms.");
        return removed;
    }

    private boolean deleteAsset(AssetKey key) {
        String id = key.asset.getId();

        boolean ret;
        File f = assetFile(key.appKey, id);
        // The storage record is dropped only after the file delete succeeds; a missing file or a
        // failed delete keeps the record and returns false.
        if (f.exists() && f.delete()) {
            AssetStorage.getInstance().deleteAssetRecord(key);
            Logger2.debug("assetService", "delete an asset success, asset id = " + id);
            ret = true;
        } else {
            Logger2.debug("assetService", "delete an asset failed, asset id = " + id);
            ret = false;
        }
        return ret;
    }

    public String importBytes(AppKey appKey, byte[] data) {
        // The id is the content hash, so identical bytes under one app key map to one file, and
        // storeBytes does not write the second copy.
        return storeBytes(AssetKey.of(appKey, hashBytes(data)), data);
    }

    /**
     * Sources are checked in a fixed order: digest, then data, then fd. A digest is returned as
     * is, without touching storage. The result is null when the asset carries none of the three.
     */
    public String importAsset(AppKey appKey, Asset asset) {
        if (asset.getDigest() != null) {
            return asset.getDigest();
        } else if (asset.getData() != null) {
            return importBytes(appKey, asset.getData());
        } else if (asset.getFd() != null) {
            return importFd(appKey, asset.getFd());
        } else {
            return null;
        }
    }

    /**
     * First writer wins: an existing file is kept and temp is deleted; the same id is returned
     * either way, and null when the move fails.
     */
    public String importFile(AssetKey assetKey, File temp) {
        File dest = assetFile(assetKey.appKey, assetKey.asset.getId());
        if (!dest.exists()) {
            if (!temp.renameTo(dest)) {
                temp.delete();
                Logger2.debug("assetService", "move an asset failed, asset id = " + assetKey.asset.getId());
                return null;
            }
            // The record is written only after the rename succeeds, so a failed move leaves
            // neither a file nor a record.
            AssetStorage.getInstance().saveAssetRecord(AssetKey.of(assetKey.appKey, assetKey.asset.getId()));
        } else {
            temp.delete();
            Logger2.debug("assetService", "asset conflict! asset id = " + assetKey.asset.getId());
        }
        return assetKey.asset.getId();
    }

    /**
     * An existing file is left untouched; the id is returned in both branches, and null when
     * writing fails.
     */
    public String storeBytes(AssetKey assetKey, byte[] data) {
        File dest = assetFile(assetKey.appKey, assetKey.asset.getId());
        if (!dest.exists()) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(dest);
                out.write(data);
                // The record is saved only once the whole array has been written without an
                // IOException.
                AssetStorage.getInstance().saveAssetRecord(AssetKey.of(assetKey.appKey, assetKey.asset.getId()));
                Logger2.debug("assetService", "set an asset success, asset id = " + assetKey.asset.getId());
            } catch (IOException e) {
                Logger2.debug("assetService", "set an asset failed, asset id = " + assetKey.asset.getId(), e);
                // The partial file is removed so that a later call with the same id writes again
                // instead of taking the conflict branch.
                dest.delete();
                return null;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            Logger2.warn("assetService", "asset conflict! asset id = " + assetKey.asset.getId());
        }
        return assetKey.asset.getId();
    }

    private File copyStreamToTemp(InputStream src) throws IOException {
        // The temp name is the current time, "@" and the stream's hash code, inside the cache
        // directory. Both streams are closed in finally, whether the copy ends normally or throws.
        File dest = new File(context.getCacheDir(),
                System.currentTimeMillis() + "@" + src.hashCode());

        byte[] buffer = new byte[4 * 1024];
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            int rc;
            while ((rc = src.read(buffer)) >= 0) {
                out.write(buffer, 0, rc);
            }
            out.flush();
            return dest;
        } finally {
            IoUtils.closeQuietly(src);
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Copies the descriptor's data to a temp file, names it by its SHA-1, and moves it into place
     * only when no file with that name exists. The finally block deletes the temp path; after a
     * successful rename nothing is left there, and after a conflict this discards the duplicate.
     * Returns the hash, or null on any failure.
     */
    private String importFd(AppKey appKey, ParcelFileDescriptor pfd) {
        Logger2.debug("assetService", "setAsset fd : " + pfd);
        File cachedFile = null;
        try {
            cachedFile = copyStreamToTemp(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
            String name = computeDigest(cachedFile);
            if (name == null) {
                throw new IOException("Fail to digest " + cachedFile);
            }
            File up = assetFile(appKey, name);
            if (!up.exists()) {
                AssetStorage.getInstance().saveAssetRecord(AssetKey.of(appKey, name));
                if (!cachedFile.renameTo(up)) {
                    throw new RuntimeException("Fail to rename " + cachedFile + " to " + up);
                }
            }
            return name;
        } catch (Exception e) {
            Logger2.debug("assetService", "set asset from fd failed.", e);
            return null;
        } finally {
            if (cachedFile != null) {
                cachedFile.delete();
            }
        }
    }

    private File assetDir(AppKey appKey) {
        String dirName;
        // All system packages share the directory "0". Any other app key uses its hashCode in
        // decimal, so -12345 gives "-12345".
        if (AppWhitelist.isSystemPackage(appKey.packageName)) {
            dirName = "0";
        } else {
            dirName = "" + appKey.hashCode();
        }
        File d = new File(new File(context.getFilesDir(), "assets"), dirName);
        // mkdirs runs on every path lookup, so the directory exists before any write into it.
        d.mkdirs();
        return d;
    }

    private static String fileNameFor(String name) {
        return name + ".asset";
    }

    private File assetFile(AppKey appKey, String name) {
        return new File(assetDir(appKey), fileNameFor(name));
    }
}
