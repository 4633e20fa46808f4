package companion.misc;

/**
 * Logger3 under the name the speech and app-sync code uses: log(tag, msg) writes msg as it is.
 */
public class LogUtil extends Logger3 {
}
