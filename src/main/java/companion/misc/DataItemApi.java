package companion.misc;

/** The data API under the name some callers use. */
public interface DataItemApi extends DataApi {
}
