/*
 * Lists tracks with their storage state under a header that offers rescan. Each row shows its size
 * in the summary, an icon for its state on the action button, and its cover loaded with Glide from
 * a FileKey built on the path. bind stores the state in the button tag. The base getActionClicks
 * reads that tag to build StorageActionEvents, which are logged and re-emitted on storageSubject.
 */
package companion.misc;

import android.view.View;

import com.bumptech.glide.Glide;
import com.torsazo.companion.R;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * 带存储状态的音乐列表Adapter
 */

public class StorageMusicAdapter extends MusicListAdapter<StorageMusicItem> {
    /**
     * Shared by every item holder and exposed through getStorageActions.
     */
    private final PublishSubject<StorageActionEvent> storageSubject = PublishSubject.create();


    @Override
    protected HeaderViewHolder newHeaderHolder(View itemView) {
        return new StorageHeaderViewHolder(itemView);
    }

    @Override
    protected MusicViewHolder newItemHolder(View itemView) {
        final StorageItemViewHolder holder = new StorageItemViewHolder(itemView);
        holder.getActionClicks().subscribe(
                new Action1<StorageActionEvent>() {
                    @Override
                    public void call(StorageActionEvent actionEvent) {
                        Logger.withTag("music.ui.adpt.storage")
                                .d("Click storage action %s", actionEvent);
                        storageSubject.onNext(actionEvent);
                    }
                }
        );
        return holder;
    }

    public Observable<StorageActionEvent> getStorageActions() {
        return storageSubject;
    }

    public static class StorageHeaderViewHolder extends HeaderViewHolder {
        public StorageHeaderViewHolder(View itemView) {
            super(itemView);
            // Only rescan is shown; its clicks reach subscribers through the base getClickSubject.
            batchButton.setVisibility(View.GONE);
            rescanButton.setVisibility(View.VISIBLE);
        }
    }

    public static class StorageItemViewHolder extends MusicViewHolder {
        public StorageItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(MusicItem music) {
            super.bind(music);
            // Reset first because holders are recycled; only the Transfer case turns the loading
            // bar back on.
            loadingBar.setVisibility(View.GONE);
            // Safe within this adapter, whose items are typed StorageMusicItem.
            StorageMusicItem storageMusic = (StorageMusicItem) music;
            // Read back when the button is tapped: a Waiting row produces a Stop action, and a
            // Mobile row produces Transfer.
            actionButton.setTag(storageMusic.storage);
            switch (storageMusic.storage) {
                case Mobile:
                    actionButton.setImageResource(R.drawable.tm_musiclist_default);
                    break;
                case Waiting:
                    actionButton.setImageResource(R.drawable.tm_musiclist_wait);
                    break;
                case Transfer:
                    loadingBar.setVisibility(View.VISIBLE);
                    actionButton.setImageResource(R.drawable.tm_musiclist_loading);
                    break;
                case Wear:
                    actionButton.setImageResource(R.drawable.tm_musiclist_done);
                    break;
                default:
                    actionButton.setImageResource(R.drawable.tm_musiclist_default);
                    break;
            }
            Glide.with(itemView.getContext())
                    .load(new FileKey(music.path))
                    .placeholder(R.drawable.tm_musiclist_frontcover)
                    .into(albumImage);
        }

        @Override
        public boolean showsSize() {
            return true;
        }
    }
}
