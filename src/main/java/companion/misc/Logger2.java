package companion.misc;

/**
 * Logger3 under the name some callers use.
 */
public class Logger2 extends Logger3 {
}
