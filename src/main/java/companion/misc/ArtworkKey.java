package companion.misc;

/** A local audio file whose embedded picture is its cover (ArtworkModelLoader). */
public class ArtworkKey {
    public final String path;

    public ArtworkKey(String path) {
        this.path = path;
    }
}
