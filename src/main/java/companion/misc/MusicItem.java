/*
 * JSON bean describing one music file. Two items count as the same track when their sizes differ
 * by at most 100 and their file names match, or when their durations differ by at most 1000 and
 * their titles and artists match.
 */
package companion.misc;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torsazo.android.common.json.JsonBean;

import java.io.File;
import java.util.Date;

public class MusicItem implements JsonBean {
    public String path;
    public String title;
    public String artist;
    public String album;
    public long duration;
    public long size;
    public Date createAt;
    public String filename;

    public MusicItem() {
        // Defaults are empty strings, zero duration and size, and the current time, so filename is
        // the name of "", which is empty.
        this("", "", "", "", 0, 0, new Date());
    }

    public MusicItem(@NonNull MusicItem other) {
        // Copies field references, so the copy shares other's Date object. filename is recomputed
        // from path rather than copied.
        this(other.path, other.title, other.artist, other.album, other.duration, other.size, other.createAt);
    }

    public MusicItem(@NonNull String path, @NonNull String title, @NonNull String artist, @NonNull String album,
                     long duration, long size, @NonNull Date createAt) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.createAt = createAt;
        // Takes the last path segment, for example "/sdcard/a/song.mp3" gives "song.mp3". Later
        // writes to the public path field do not update filename.
        filename = new File(path).getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MusicItem) {
            if (this == obj) {
                return true;
            }
            return isSameTrack((MusicItem) obj);
        }
        return false;
    }

    public boolean isSameTrack(MusicItem other) {
        return matchesBySizeAndName(other) || matchesByMetadata(other);
    }

    private boolean matchesBySizeAndName(MusicItem other) {
        // For example, sizes 5000 and 5080 differ by 80, which is within 100, so equal file names
        // make a match.
        return withinTolerance(size, other.size, 100) && TextUtils.equals(filename, other.filename);
    }

    private boolean matchesByMetadata(MusicItem other) {
        return withinTolerance(duration, other.duration, 1000) && TextUtils.equals(title, other.title) && TextUtils.equals(artist, other.artist);
    }

    private boolean withinTolerance(long base, long target, long tolerance) {
        // The bound is inclusive: a gap of exactly the tolerance still matches.
        return Math.abs(base - target) <= tolerance;
    }
}
