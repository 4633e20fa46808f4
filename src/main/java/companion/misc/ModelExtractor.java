package companion.misc;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the speech SDK's model archives (assets named "<type>.zip") into the work folder. The
 * archive's MD5, kept in the folder, tells whether the folder already holds its contents.
 */
public class ModelExtractor {
    private static final String MARKER = ".archive.md5";

    /**
     * Returns true when it unpacked (the caller must then reload the model), false when the folder
     * was up to date. Throws IOException when the archive is missing or cannot be unpacked.
     */
    public static synchronized boolean extract(Context context, Res.ModelType type, String dir) throws IOException {
        byte[] archive = readAll(context.getAssets().open(type.name() + ".zip"));
        String checksum = md5(archive);
        File folder = new File(dir);
        File marker = new File(folder, MARKER);
        if (marker.isFile() && checksum.equals(new String(readAll(new FileInputStream(marker)), "UTF-8"))) {
            return false;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create " + folder);
        }
        marker.delete();
        String root = folder.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(zip, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
        OutputStream out = new FileOutputStream(marker);
        try {
            out.write(checksum.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        SpeechLog.info("ModelExtractor", "unpacked " + type + " into " + dir);
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
