/*
 * Returns Md5Utils.md5 of the input, or an empty string for null or empty input or when hashing
 * throws.
 */
package companion.misc;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class StringHasher {

    public static String hash(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        try {
            return Md5Utils.md5(source);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
}
