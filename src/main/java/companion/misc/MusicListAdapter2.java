/*
 * Joins a storage-usage header, separators and two delegate adapters into one RecyclerView list:
 * songStore for transferred songs and fileStore for phone files. The layout is the usage row, then
 * an optional separator plus songs, then a separator plus files. getItemCount, getItemViewType,
 * createItemViewHolder and bindItemViewHolder each translate adapter positions and view types into
 * the delegates' own ranges, so all four must keep that layout in step. Setters replace a
 * delegate's items and notify the view. The observe methods expose the delegates' click streams,
 * with file clicks mapped to the file list plus the selected paths.
 */
package companion.misc;

import android.content.res.Resources;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class MusicListAdapter2 extends RecyclerView.Adapter<MusicListAdapter.BaseViewHolder> {

  /**
   * -1 means unknown. setUsageText shows "-" for a negative value, and bindUsage draws a full bar
   * when the total is not positive.
   */
  private long usedBytes = -1L;
  private long totalBytes = -1L;

  private final TransferMusicAdapter songStore;
  private final PhoneMusicAdapter fileStore;

  public MusicListAdapter2() {
    songStore = new TransferMusicAdapter();
    fileStore = new PhoneMusicAdapter();
  }

  @Override
  public void onBindViewHolder(MusicListAdapter.BaseViewHolder holder, int position) {
    bindItemViewHolder(holder, position);
  }

  @Override
  public MusicListAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  // ------------------------------------------------------------------
  //                    Complex Item
  // ------------------------------------------------------------------

  static class StorageUsageViewHolder extends MusicListAdapter.BaseViewHolder {
    private TextView usedText, totalText;
    private ProgressBar progressBar;

    public StorageUsageViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(
          R.layout.music_view_storage_usage, parent, false));
      usedText = ViewEvents.findView(itemView, R.id.text_usage_used);
      totalText = ViewEvents.findView(itemView, R.id.text_usage_total);
      progressBar = ViewEvents.findView(itemView, R.id.progress_usage);
    }

    public void bindUsage(long usedBytes, long totalBytes) {
      final Resources res = itemView.getResources();
      setUsageText(res, usedText, usedBytes);
      setUsageText(res, totalText, totalBytes);
      // Multiplying before dividing keeps integer precision: 300 used of 1200 total gives 25. A
      // total of zero or less shows 100.
      int progress = totalBytes > 0 ? (int) (100 * usedBytes / totalBytes) : 100;
      progressBar.setProgress(progress);
    }

    private void setUsageText(Resources res, TextView text, long bytes) {
      if (bytes >= 0) {
        // Integer division truncates to whole mebibytes, so 1,572,864 bytes shows 1.
        text.setText(res.getString(R.string.music_list_usage_number,
            (int) (bytes / 1024L / 1024L)));
      } else {
        text.setText("-");
      }
    }
  }

  static class SeparatorViewHolder extends MusicListAdapter.BaseViewHolder {
    public SeparatorViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(
          R.layout.music_view_list_separator, parent, false));
    }
  }

  // ------------------------------------------------------------------
  //                    Composite Pattern
  // ------------------------------------------------------------------

  // view type 0: usage number
  // view type 1: separator
  // view type 2 ~ +transfer view type count: transfer music.
  // view type 2 + transfer view type count ~ +phone view type count: phone music.
  public MusicListAdapter.BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    MusicListAdapter.BaseViewHolder holder = null;
    if (viewType == 0) {
      holder = new StorageUsageViewHolder(parent);
    } else if (viewType == 1) {
      holder = new SeparatorViewHolder(parent);
    } else {
      // Delegate types are shifted by 2, so viewType 2 is song type 0. If songs have 3 types,
      // viewType 5 fails the song check and becomes file type 0 through offset 5.
      MusicBaseAdapter last = songStore;
      if (viewType - 2 < last.getViewTypeCount()) {
        holder = (MusicListAdapter.BaseViewHolder)last.onCreateViewHolder(parent, viewType - 2);
        return holder;
      }

      // phone music view types follow the transfer music view types.
      int offset = 2 + last.getViewTypeCount();

      last = fileStore;
      if (viewType - offset < last.getViewTypeCount()) {
        holder = (MusicListAdapter.BaseViewHolder)last.onCreateViewHolder(parent, viewType - offset);
        return holder;
      }

      // In debug builds an out-of-range type throws. Otherwise the method returns null.
      if (Logger3.isDebug())
        throw new IndexOutOfBoundsException("viewType " + viewType + " is too large for the adapter");
    }
    return holder;
  }

  public void bindItemViewHolder(MusicListAdapter.BaseViewHolder holder, int position) {
    final int adapterPosition = position;
    // Holders are dispatched by class, not by position. Any holder that is neither the header nor
    // a separator belongs to a delegate, and its position is shifted past the header and
    // separators.
    if (holder instanceof StorageUsageViewHolder) {
      StorageUsageViewHolder h = (StorageUsageViewHolder)holder;
      h.bindUsage(usedBytes, totalBytes);
    } else if (holder instanceof SeparatorViewHolder) {
      /* nothing */
    } else {
      // minus the view item count.
      position -= 1;

      // Song offsets apply only when songs exist, matching getItemCount. Example with song count
      // 2: adapter position 3 becomes 3-1-1=1, song index 1; position 5 becomes 5-1-1-2-1=0, file
      // index 0.
      if (!songStore.getItems().isEmpty()) {
        // minus the first separator.
        position -= 1;
        int count = songStore.getItemCount();
        if (position < count) {
          songStore.onBindViewHolder(holder, position);
          return;  // stop when song history has the item.
        }
        // minus the song history item count.
        position -= count;
      }

      // minus the second separator.
      position -= 1;
      int count = fileStore.getItemCount();
      if (position < count) {
        fileStore.onBindViewHolder(holder, position);
      } else {
        if (Logger3.isDebug())
          throw new IndexOutOfBoundsException("position " + adapterPosition + " is too large for the adapter");
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    final int adapterPosition = position;
    int viewType;

    // usage stats is the first item
    if (position < 1) {
      viewType = 0; // number text type
    } else {
      position -= 1; // minus the number text item count.

      // if history count is 0, the count will be 0.
      if (!songStore.getItems().isEmpty()) {
        // With songs present, position 1 is the first separator. With no songs, the songs block
        // and its separator are skipped, and position 1 falls to the file separator below.
        if (position < 1) return 1;  // first separator is between number and music.

        // minus the separator count
        position -= 1;

        int count = songStore.getItemCount();
        if (position < count) {
          return 2 + songStore.getItemViewType(position);
        }

        // minus the count
        position -= count;
      }

      // initialize view type additional offset.
      int offset = 2 + songStore.getViewTypeCount();

      // File types start after all song types even when there are no songs, so the two ranges
      // never overlap and createItemViewHolder can split them with the same offset.
      if (position < 1) {
        viewType = 1; // second separator is between music and file.
      } else {
        // minus the separator count
        position -= 1;

        int count = fileStore.getItemCount();
        if (position < count) {
          return offset + fileStore.getItemViewType(position);
        }
        // Past the end, debug builds throw, while other builds report the separator type.
        if (Logger3.isDebug())
          throw new IndexOutOfBoundsException("position " + adapterPosition + " is too large for the adapter");
        viewType = 1;
      }
    }
    return viewType;
  }

  @Override
  public int getItemCount() {
    // The usage row always counts. The file separator counts whenever either list has items. With
    // song and file counts 2 and 3 the total is 1 + 3 + 4 = 8; with both lists empty it is 1.
    int count = 0;

    final boolean hasTransfer = !songStore.getItems().isEmpty();
    final boolean hasMusic = !fileStore.getItems().isEmpty();

    count += 1; // usage number must exist.

    if (hasTransfer || hasMusic) {
      if (hasTransfer) {
        count += 1 + songStore.getItemCount();
      }
      count += 1 + fileStore.getItemCount();
    }

    return count;
  }

  // ------------------------------------------------------------------
  //                    Data handler
  // ------------------------------------------------------------------

  public void setUsage(long usedBytes, long totalBytes) {
    this.usedBytes = usedBytes;
    this.totalBytes = totalBytes;
    // Only the header is rebound, since usage lives at position 0.
    notifyItemChanged(0);
  }

  public void setSongs(List<StorageMusicItem> items) {
    songStore.setItems(items);
    // A full refresh is needed because songs add or remove a separator and shift every file
    // position.
    notifyDataSetChanged();
  }

  public void setFiles(List<MusicItem> items) {
    fileStore.setItems(items);
    notifyDataSetChanged();
  }

  // ------------------------------------------------------------------
  //                    Event handler
  // ------------------------------------------------------------------
  public Observable<MusicListAdapter.StorageActionEvent> observeSongs() {
    return songStore.getStorageActions();
  }

  /**
   * Emit: Pair<Music list data, Music selected paths>
   *
   * @return the item clicked events.
   */
  public Observable<Pair<List<MusicItem>, List<String>>> observeFiles() {
    // Merges two streams. A music click yields the file list with that single path. A click from
    // the file adapter's click subject yields the file list with no paths.
    return Observable.merge(observeSelectedFile(), observeEmptySelection());
  }

  private Observable<Pair<List<MusicItem>, List<String>>> observeSelectedFile() {
    return fileStore.getMusicClicks().map(new Func1<MusicItem, Pair<List<MusicItem>, List<String>>>() {
      @Override
      public Pair<List<MusicItem>, List<String>> call(MusicItem musicItem) {
        return Pair.create(fileStore.getItems(), Collections.singletonList(musicItem.path));
      }
    });
  }

  private Observable<Pair<List<MusicItem>, List<String>>> observeEmptySelection() {
    return fileStore.getClickSubject().map(new Func1<View, Pair<List<MusicItem>, List<String>>>() {
      @Override
      public Pair<List<MusicItem>, List<String>> call(View view) {
        return Pair.create(fileStore.getItems(), Collections.<String>emptyList());
      }
    });
  }

}
