package companion.misc;

/** A device of the data layer: the peer watch or this phone. */
public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
