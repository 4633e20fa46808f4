/*
 * Transfer-queue variant of the storage list. It groups rows by storage state before applying the
 * base ordering, and uses a header that has no buttons and shows the count in its own string.
 */
package companion.misc;

import android.support.annotation.NonNull;
import android.view.View;

import com.torsazo.companion.R;

import java.util.Comparator;

/**
 * 传输队列Adapter
 */

public class TransferMusicAdapter extends StorageMusicAdapter {

    /**
     * Storage states compare by enum declaration order, negated so later-declared states come
     * first. Ties fall through to newest createAt first, then title, artist and album ascending.
     */
    private final Comparator<StorageMusicItem> comparator = new Comparator<StorageMusicItem>() {
        @Override
        public int compare(StorageMusicItem lhs, StorageMusicItem rhs) {
            return compareItems(lhs, rhs);
        }

        public int compareItems(StorageMusicItem lhs, StorageMusicItem rhs) {
            int result = -lhs.storage.compareTo(rhs.storage);
            if (result == 0) {
                result = -lhs.createAt.compareTo(rhs.createAt);
                if (result == 0) {
                    result = lhs.title.compareTo(rhs.title);
                    if (result == 0) {
                        result = lhs.artist.compareTo(rhs.artist);
                        if (result == 0) {
                            result = lhs.album.compareTo(rhs.album);
                        }
                    }
                }
            }
            return result;
        }
    };

    @NonNull
    @Override
    public Comparator<StorageMusicItem> getComparator() {
        // setItems sorts through this override, so it replaces the base order.
        return comparator;
    }

    @Override
    protected HeaderViewHolder newHeaderHolder(View itemView) {
        return new TransferHeaderViewHolder(itemView);
    }

    public static class TransferHeaderViewHolder extends HeaderViewHolder {
        public TransferHeaderViewHolder(View itemView) {
            super(itemView);
            // Both header buttons are hidden, so this header only shows the count.
            batchButton.setVisibility(View.GONE);
            rescanButton.setVisibility(View.GONE);
        }

        @Override
        public void setCount(int count) {
            // Formats the count into a transfer-specific string rather than the plural resource.
            titleView.setText(
                    titleView.getResources().getString(
                            R.string.music_list_header_transfer_music, count));
        }
    }
}
