/*
 * Lists phone music under a header that shows only the batch-select button. Each row loads album
 * art with Glide from an AlbumKey built on the track path, showing a placeholder cover until it
 * loads. Long presses on rows are forwarded onto a single subject exposed by getMusicClicks.
 */
package companion.misc;

import android.view.View;

import com.bumptech.glide.Glide;
import com.torsazo.companion.R;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class PhoneMusicAdapter extends MusicListAdapter<MusicItem> {
    /**
     * One subject shared by all item holders, so a single subscriber sees long presses from every
     * row.
     */
    private final PublishSubject<MusicItem> musicSubject = PublishSubject.create();

    @Override
    protected HeaderViewHolder newHeaderHolder(View itemView) {
        return new WearHeaderViewHolder(itemView);
    }

    @Override
    protected MusicViewHolder newItemHolder(View itemView) {
        // Wired once at creation; because holders are recycled, each press emits the item bound to
        // the holder at that moment.
        final PhoneItemViewHolder holder = new PhoneItemViewHolder(itemView);
        holder.getMusicClicks().subscribe(
                new Action1<MusicItem>() {
                    @Override
                    public void call(MusicItem item) {
                        musicSubject.onNext(item);
                    }
                }
        );
        return holder;
    }

    public Observable<MusicItem> getMusicClicks() {
        return musicSubject;
    }

    public static class PhoneItemViewHolder extends MusicViewHolder {
        public PhoneItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(MusicItem music) {
            super.bind(music);
            Glide.with(itemView.getContext())
                    .load(new AlbumKey(music.path))
                    .placeholder(R.drawable.tm_musiclist_frontcover)
                    .into(albumImage);
        }

        /**
         * Emits the holder's currently bound item, which is null if the row is pressed before its
         * first bind.
         */
        public Observable<MusicItem> getMusicClicks() {
            return ViewEvents.longClicks(itemView)
                    .map(new Func1<View, MusicItem>() {
                        @Override
                        public MusicItem call(View view) {
                            return music;
                        }
                    });
        }
    }

    public static class WearHeaderViewHolder extends HeaderViewHolder {

        public WearHeaderViewHolder(View itemView) {
            super(itemView);
            // This header offers batch selection only; rescan is hidden.
            batchButton.setVisibility(View.VISIBLE);
            rescanButton.setVisibility(View.GONE);
        }

        /**
         * Uses a plain string with the count as its format argument instead of the plural resource
         * the base uses.
         */
        @Override
        public void setCount(int count) {
            titleView.setText(
                    titleView.getResources().getString(
                            R.string.music_list_header_wear_music, count));
        }
    }
}
