/*
 * Base adapter for music lists: a header row sits at adapter position 0, followed by the items
 * sorted with getComparator. setItems copies, sorts and refreshes the list. onCreateViewHolder
 * inflates a layout in createHolder and lets subclasses build the concrete holder through
 * newHeaderHolder or newItemHolder. bindHolder turns adapter positions into item indices by
 * subtracting getHeaderOffset. Header button clicks from every header holder go into one shared
 * subject. Item holders turn action-button taps into StorageActionEvents.
 */
package companion.misc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.music.pojo.StorageAction;
import com.torsazo.companion.music.pojo.StorageState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * 音乐列表的基类，提供基本的UI定义
 */

public abstract class MusicListAdapter<M extends MusicItem> extends MusicBaseAdapter {
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends BaseViewHolder {
        protected final TextView titleView;
        protected final ImageButton batchButton;
        protected final Button rescanButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = ViewEvents.findView(itemView, android.R.id.title);
            batchButton = ViewEvents.findView(itemView, R.id.btn_batch_select);
            rescanButton = ViewEvents.findView(itemView, R.id.btn_rescan);
        }

        /**
         * Both header buttons feed one stream, and a subscriber tells them apart by the emitted
         * View, for example by its id.
         */
        public Observable<View> getBatchClicks() {
            return Observable.merge(
                    ViewEvents.clicks(batchButton),
                    ViewEvents.clicks(rescanButton));
        }

        /**
         * The count is passed twice: first to pick the plural form, then as the format argument
         * for the text.
         */
        public void setCount(int count) {
            titleView.setText(
                    titleView.getResources().getQuantityString(
                            R.plurals.music_list_header_music, count, count));
        }
    }

    public static class MusicViewHolder extends BaseViewHolder {
        protected final CheckBox selector;
        protected final ImageView albumImage;
        protected final TextView titleView;
        protected final TextView summaryView;
        protected final TextView valueView;
        protected final ImageButton actionButton;
        protected final ProgressBar loadingBar;
        protected final View separator;

        /**
         * Set by bind, so it is null until the holder is first bound; getActionClicks drops taps
         * that arrive before then.
         */
        @Nullable
        protected MusicItem music;

        public MusicViewHolder(View itemView) {
            super(itemView);

            selector = ViewEvents.findView(itemView, R.id.selector);
            albumImage = ViewEvents.findView(itemView, R.id.image_album);
            titleView = ViewEvents.findView(itemView, android.R.id.title);
            summaryView = ViewEvents.findView(itemView, android.R.id.summary);
            valueView = ViewEvents.findView(itemView, R.id.text_value);
            actionButton = ViewEvents.findView(itemView, R.id.btn_action);
            loadingBar = ViewEvents.findView(itemView, R.id.btn_loading);
            separator = ViewEvents.findView(itemView, R.id.layout_separator);
        }

        /**
         * The button's tag must hold the row's current StorageState (StorageItemViewHolder.bind
         * sets it), and the tag is mapped to the action the tap requests. Taps on an unbound
         * holder map to null and are filtered out, so subscribers never receive a null event.
         */
        public Observable<StorageActionEvent> getActionClicks() {
            return ViewEvents.clicks(actionButton)
                    .map(new Func1<View, StorageActionEvent>() {
                        @Override
                        public StorageActionEvent call(View view) {
                            StorageState currentState = (StorageState) view.getTag();
                            StorageAction action = toStorageAction(currentState);
                            if (music != null) {
                                return new StorageActionEvent(action, music);
                            } else {
                                return null;
                            }
                        }
                    })
                    .filter(new Func1<StorageActionEvent, Boolean>() {
                        @Override
                        public Boolean call(StorageActionEvent event) {
                            return event != null;
                        }
                    });
        }

        @NonNull
        private StorageAction toStorageAction(StorageState currentState) {
            StorageAction action;
            if (currentState == null || currentState == StorageState.Unknown) {
                action = StorageAction.Unknown;
            } else {
                switch (currentState) {
                    case Mobile:
                        action = StorageAction.Transfer;
                        break;
                    case Waiting:
                    case Transfer:
                        action = StorageAction.Stop;
                        break;
                    default:
                        action = StorageAction.None;
                        break;
                }
            }
            return action;
        }

        /**
         * Picks one of two layouts through showsSize. When it is true, the size is appended to the
         * summary and the action button is shown; the loading bar is left for the subclass to set.
         * When it is false, the size goes into valueView, and both the action button and the
         * loading bar are hidden.
         */
        public void bind(MusicItem music) {
            this.music = music;
            titleView.setText(music.title);
            if (showsSize()) {
                actionButton.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.GONE);
                summaryView.setText(String.format("%s, %s", music.artist, formatSize(music.size)));
            } else {
                summaryView.setText(music.artist);
                actionButton.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(formatSize(music.size));
            }
        }

        /**
         * Hook for subclasses; false keeps the simple layout without an action button.
         */
        public boolean showsSize() {
            return false;
        }

        /**
         * Uses binary megabytes: 5,242,880 bytes gives "5.00 MB" and 1,572,864 gives "1.50 MB".
         * String.format uses the default locale, so the decimal separator can vary.
         */
        private String formatSize(long size) {
            float mbSize = size / 1024f / 1024f;
            return String.format("%.2f MB", mbSize);
        }
    }

    /**
     * Pairs the requested action with the row's item. toString logs the item's path rather than
     * the whole item.
     */
    public static class StorageActionEvent {
        public final StorageAction action;
        public final MusicItem music;

        public StorageActionEvent(@NonNull StorageAction action, @NonNull MusicItem music) {
            this.action = action;
            this.music = music;
        }

        @Override
        public String toString() {
            return String.format("Action {%s, %s}", action, music.path);
        }
    }

    /**
     * Values returned by getItemViewType and checked in createHolder.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Orders by createAt descending (newest first), because that comparison is negated. Ties fall
     * through to title, then artist, then album, all ascending. compareTo is called on each field,
     * so all four fields must be non-null.
     */
    private final Comparator<M> itemComparator = new Comparator<M>() {
        @Override
        public int compare(M lhs, M rhs) {
            return compareItems(lhs, rhs);
        }

        public int compareItems(M lhs, M rhs) {
            int result = -lhs.createAt.compareTo(rhs.createAt);
            if (result == 0) {
                result = lhs.title.compareTo(rhs.title);
                if (result == 0) {
                    result = lhs.artist.compareTo(rhs.artist);
                    if (result == 0) {
                        result = lhs.album.compareTo(rhs.album);
                    }
                }
            }
            return result;
        }
    };
    /**
     * Backing list owned by the adapter; setItems replaces its contents and getItems hands out
     * this same list.
     */
    private final List<M> items = new ArrayList<>();
    /**
     * Shared by every header holder that createHolder builds and exposed through getClickSubject.
     */
    private final PublishSubject<View> clicks = PublishSubject.create();

    /**
     * The cast holds because createHolder only ever returns BaseViewHolder subclasses.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Header holders get a subscription at creation that forwards their button clicks into the
     * shared subject. Item holders are wired by the subclass inside newItemHolder.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseViewHolder vhold;
        if (viewType == VIEW_TYPE_HEADER) {
            vhold = newHeaderHolder(inflater.inflate(
                    R.layout.music_list_item_header, parent, false));
            ((HeaderViewHolder) vhold).getBatchClicks().subscribe(
                    new Action1<View>() {
                        @Override
                        public void call(View view) {
                            clicks.onNext(view);
                        }
                    });
        } else {
            vhold = newItemHolder(inflater.inflate(
                    R.layout.music_list_item_music, parent, false));
        }
        return vhold;
    }

    /**
     * Header rows only show the item count. Item rows subtract the header offset: with offset 1,
     * adapter position 3 binds items.get(2). The separator is hidden only under the last item.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).setCount(getItemsCount());
        } else {
            int itemPosition = position - getHeaderOffset();
            final M music = items.get(itemPosition);
            MusicViewHolder mHolder = (MusicViewHolder) holder;
            mHolder.bind(music);
            boolean lastItem = itemPosition == getItemsCount() - 1;
            mHolder.separator.setVisibility(lastItem ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Items plus header rows: 5 items with offset 1 give 6 rows.
     */
    @Override
    public int getItemCount() {
        return getItemsCount() + getHeaderOffset();
    }

    /**
     * Only position 0 is a header here. A subclass without a header must override this and
     * getHeaderOffset together, as SelectionMusicAdapter does.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    /**
     * Number of header rows placed before the items; it shifts every item position in bindHolder.
     */
    public int getHeaderOffset() {
        return 1;
    }

    protected abstract HeaderViewHolder newHeaderHolder(View itemView);

    protected abstract MusicViewHolder newItemHolder(View itemView);

    public int getItemsCount() {
        return items.size();
    }

    /**
     * Copies the given list, so the caller's list is neither kept nor sorted. It then sorts with
     * the possibly overridden comparator and redraws every row.
     */
    public void setItems(List<M> songs) {
        items.clear();
        items.addAll(songs);
        Collections.sort(items, getComparator());
        notifyDataSetChanged();
    }

    /**
     * Overridable; setItems always sorts through this method.
     */
    @NonNull
    public Comparator<M> getComparator() {
        return itemComparator;
    }

    /**
     * Returns the live backing list; changing it without a notify call leaves the RecyclerView out
     * of step.
     */
    public List<M> getItems() {
        return items;
    }

    /**
     * Emits the View of whichever header button was clicked.
     */
    public Observable<View> getClickSubject() {
        return clicks;
    }
}
