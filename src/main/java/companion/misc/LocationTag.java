/*
 * Empty marker interface that declares no methods or constants.
 */
package companion.misc;

public interface LocationTag {
}
