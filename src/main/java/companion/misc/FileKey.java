package companion.misc;

/** The cover of a local audio file; the loader registered for ArtworkKey serves it. */
public class FileKey extends ArtworkKey {

    public FileKey(String path) {
        super(path);
    }
}
