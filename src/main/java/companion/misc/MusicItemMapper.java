/*
 * Converts MusicRecord objects into MusicItem objects one by one, preserving array order. Path,
 * title, artist, album, duration, size and creation date are copied, and the MusicItem constructor
 * derives filename.
 */
package companion.misc;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MusicItemMapper {
    @NonNull
    public static List<MusicItem> toMusicItems(@NonNull MusicRecord[] records) {
        // Presized to the record count, since exactly one item is added per record.
        List<MusicItem> items = new ArrayList<>(records.length);
        for (MusicRecord record : records) {
            items.add(toMusicItem(record));
        }
        return items;
    }

    @NonNull
    public static MusicItem toMusicItem(@NonNull MusicRecord record) {
        return new MusicItem(
                record.path,
                record.title,
                record.artist,
                record.album,
                record.duration,
                record.size,
                record.createAt
        );
    }
}
