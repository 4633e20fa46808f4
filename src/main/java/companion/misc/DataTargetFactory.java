package companion.misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Makes the AppKey of an installed package: its name and the SHA-1 hex of its signing certificate. */
public final class DataTargetFactory {

    private DataTargetFactory() {
    }

    public static AppKey create(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        return createAppKey(context, packageName);
    }

    /** Throws NameNotFoundException for a package that is not installed or has no signature. */
    public static AppKey createAppKey(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        Signature[] signatures = info.signatures;
        if (signatures == null || signatures.length == 0) {
            throw new PackageManager.NameNotFoundException("no signature for " + packageName);
        }
        return AppKey.of(packageName, sha1Hex(signatures[0].toByteArray()));
    }

    private static String sha1Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }
}
