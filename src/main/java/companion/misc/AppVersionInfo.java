package companion.misc;

/**
 * The app context and version facts under the name some callers use; see AppContext.
 */
public class AppVersionInfo extends AppContext {
}
