/*
 * Holds the API host name and a 14000 ms (14 s) timeout as mutable public statics, so any code can
 * reassign them at runtime.
 */
package companion.misc;

public class ServerConfig {

    public static String HOST = "api.example";

    public static long TIMEOUT_MS = 14000;

}
