package companion.misc;

public class StringUtils {

    /**
     * Returns true when the passed String is null or contains only whitespace.
     *
     * @param string The String to be checked
     */

    public static boolean isBlank(String string) {
        // trim() only strips characters up to U+0020, so other Unicode spaces make a string count
        // as not blank.
        return string == null || string.trim().equals("");
    }

    /**
     * Returns true when the passed String is not null and not only whitespace.
     *
     * @param string The String to be checked
     */
    public static boolean isNotBlank(String string) {
        return !isBlank(string);
    }

    /**
     * Returns true when the passed String is neither null nor "".
     *
     * @param string The String to be checked
     */
    public static boolean isNotEmpty(String string) {
        return string != null && string.length() > 0;
    }
}
