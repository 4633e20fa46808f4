/*
 * Headerless checkbox list for picking tracks by path. Tapping a row toggles its holder's state.
 * The adapter then updates selectedPaths and emits that list on selectionSubject. bindHolder
 * restores each checkbox from selectedPaths, so recycled rows show the right state. selectAll,
 * setSelected and clearSelection replace the selection, redraw all rows and emit.
 */
package companion.misc;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.torsazo.companion.R;

import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * 音乐选择Adapter
 */

public class SelectionMusicAdapter extends MusicListAdapter<MusicItem> {
    static class SelectionViewHolder extends MusicViewHolder {
        /**
         * Mirrors the checkbox; bindHolder overwrites it on every bind.
         */
        public boolean selected = false;

        public SelectionViewHolder(View itemView) {
            super(itemView);
            selector.setVisibility(View.VISIBLE);
            // The checkbox does not take taps itself, so the row's click stream is the only place
            // that toggles it.
            selector.setClickable(false);
        }

        @Override
        public void bind(MusicItem music) {
            super.bind(music);
            Glide.with(itemView.getContext())
                    .load(new AlbumKey(music.path))
                    .placeholder(R.drawable.tm_musiclist_frontcover)
                    .into(albumImage);
        }

        public Observable<SelectionEvent> getSelectionClicks() {
            return ViewEvents.clicks(itemView)
                    .map(new Func1<View, SelectionEvent>() {
                        @Override
                        public SelectionEvent call(View view) {
                            // Toggles first, then reports the new state: tapping an unchecked row
                            // checks it and emits (path, true). The bound item must be set, since
                            // its path is read.
                            setSelected(!selected);
                            return new SelectionEvent(music.path, selected);
                        }
                    });
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            selector.setChecked(selected);
        }
    }

    public static class SelectionEvent {
        public final String path;
        public final boolean selected;

        public SelectionEvent(String path, boolean selected) {
            this.path = path;
            this.selected = selected;
        }
    }

    /**
     * Ordered list of selected paths; the click handler checks contains before adding, so taps
     * never create duplicates.
     */
    private final List<String> selectedPaths = new LinkedList<>();
    /**
     * Emits the same live list each time, not a snapshot.
     */
    private final PublishSubject<List<String>> selectionSubject = PublishSubject.create();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    public Observable<List<String>> getSelectionChanges() {
        return selectionSubject;
    }

    /**
     * Never reached: getItemViewType always returns the item type, so createHolder always takes
     * the item branch.
     */
    @Override
    protected HeaderViewHolder newHeaderHolder(View itemView) {
        return null;
    }

    @Override
    protected MusicViewHolder newItemHolder(View itemView) {
        SelectionViewHolder holder = new SelectionViewHolder(itemView);
        holder.getSelectionClicks().subscribe(
                new Action1<SelectionEvent>() {
                    @Override
                    public void call(SelectionEvent event) {
                        // Emits only when the list actually changes; a repeated event for an
                        // already-matching state is ignored.
                        if (event.selected && !selectedPaths.contains(event.path)) {
                            selectedPaths.add(event.path);
                            selectionSubject.onNext(selectedPaths);
                        } else if (!event.selected && selectedPaths.contains(event.path)) {
                            selectedPaths.remove(event.path);
                            selectionSubject.onNext(selectedPaths);
                        }
                    }
                });
        return holder;
    }

    /**
     * The base bind runs first so holder.music is set, then the checkbox is taken from
     * selectedPaths. The cast assumes every holder is a SelectionViewHolder, which newItemHolder
     * guarantees.
     */
    @Override
    public void bindHolder(BaseViewHolder item, int position) {
        super.bindHolder(item, position);
        SelectionViewHolder holder = (SelectionViewHolder) item;
        String path = holder.music == null ? null : holder.music.path;
        holder.setSelected(selectedPaths.contains(path));
    }

    @Override
    public int getItemViewType(int position) {
        // Always the item type, so no header row is created.
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getHeaderOffset() {
        // No header, so adapter position equals item index in bindHolder.
        return 0;
    }

    /**
     * Selects the items in their sorted adapter order, redraws, then emits.
     */
    public void selectAll() {
        selectedPaths.clear();
        for (MusicItem music : getItems()) {
            selectedPaths.add(music.path);
        }
        notifyDataSetChanged();
        selectionSubject.onNext(selectedPaths);
    }

    /**
     * Replaces the selection with the given paths. Unlike the click path, this does not remove
     * duplicates from the input.
     */
    public void setSelected(List<String> selected) {
        selectedPaths.clear();
        selectedPaths.addAll(selected);
        notifyDataSetChanged();
        selectionSubject.onNext(selectedPaths);
    }

    public void clearSelection() {
        selectedPaths.clear();
        notifyDataSetChanged();
        selectionSubject.onNext(selectedPaths);
    }
}
