package companion.misc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Derives a node id for a Bluetooth address whose peer has not announced one yet. */
public final class NodeIdResolver {

    private NodeIdResolver() {
    }

    /** The first 8 hex digits of the SHA-1 of the upper-case address: the same address, the same id. */
    public static String resolve(String btAddr) {
        if (btAddr == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(btAddr.toUpperCase(Locale.US).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                sb.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }
}
