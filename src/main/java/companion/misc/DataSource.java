package companion.misc;

/**
 * Base type for data that can be served through a pipe, such as an asset or a raw resource.
 */
public abstract class DataSource {

}
