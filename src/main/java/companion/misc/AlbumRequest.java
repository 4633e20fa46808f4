package companion.misc;

/** The body of /file_manager/request/album: which album art the watch sends back, and at what size. */
public class AlbumRequest {
    public String albumPath;
    public int width;
    public int height;

    public AlbumRequest(String albumPath, int width, int height) {
        this.albumPath = albumPath;
        this.width = width;
        this.height = height;
    }
}
