package companion.misc;

import java.util.Date;

/**
 * One song of the watch's song list, as the watch writes it in JSON.
 */
public class MusicRecord {
    public String path;
    public String title;
    public String artist;
    public String album;
    public long duration;
    public long size;
    public Date createAt;
}
