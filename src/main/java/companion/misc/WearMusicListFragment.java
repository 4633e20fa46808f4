/*
 * Shows the watch's music list through MusicListAdapter2, fed by a WearMusicListPresenter. bind
 * replaces all subscriptions: storage usage and the two item lists go into the adapter, and their
 * combined emptiness toggles the empty view. Adapter events either stop a transfer or open
 * SelectionActivity, and the add button switches the parent's tab. A selection returned by
 * SelectionActivity goes to the model. If no model is bound yet, it is held until the next bind.
 */
package companion.misc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.companion.music.pojo.StorageAction;
import com.torsazo.companion.music.ui.SelectionActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;

/**
 * Wear端的音乐列表页面
 */

public class WearMusicListFragment extends BaseMusicFragment implements PresenterView<WearMusicListPresenter> {
    /**
     * Identifies the SelectionActivity result in onActivityResult.
     */
    private static final int REQUEST_SELECTION = 0x01;

    /**
     * Holds every subscription made in bind; cleared at the start of each bind.
     */
    private final Subscriptions subscriptions = new Subscriptions(this);
    private WearMusicListPresenter model;
    /**
     * Selection result that arrived while no model was bound; applied once by the next non-null
     * bind.
     */
    private List<String> pendingSelection;

    private View emptyView;
    private Button addButton;
    private MusicListAdapter2 listAdapter;

    @NonNull
    @Override
    protected Presenter createPresenter() {
        return new WearMusicListPresenter(getActivity());
    }

    @NonNull
    @Override
    protected PresenterView getPresenterView() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_fragment_wear_music_list, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        emptyView = findView(rootView, R.id.layout_list_empty);
        // Stays hidden until both item streams report empty lists.
        emptyView.setVisibility(View.GONE);
        // The add button lives inside the empty view, so it is only reachable when the list is
        // empty.
        addButton = findView(emptyView, R.id.btn_add_music);
        listAdapter = new MusicListAdapter2();
        RecyclerView listView = findView(rootView, R.id.list_musics);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(listAdapter);
    }

    @Override
    public void bind(WearMusicListPresenter model) {
        subscriptions.clear();
        this.model = model;
        if (model != null) {
            subscriptions.subscribe(model.observeUsage(), new Action1<Pair<Long, Long>>() {
                @Override
                public void call(Pair<Long, Long> usage) {
                    // The pair carries max first and used second, while setUsage takes used before
                    // max.
                    final long max = usage.first;
                    final long used = usage.second;
                    listAdapter.setUsage(used, max);
                }
            });

            subscriptions.subscribe(model.observeMusics(), new Action1<List<MusicItem>>() {
                @Override
                public void call(List<MusicItem> files) {
                    listAdapter.setFiles(files);
                }
            });

            subscriptions.subscribe(model.observeStorage(), new Action1<List<StorageMusicItem>>() {
                @Override
                public void call(List<StorageMusicItem> items) {
                    listAdapter.setSongs(items);
                }
            });

            // combineLatest waits until both streams have emitted once, then re-evaluates on each
            // change. The empty view shows only when both lists are empty.
            subscriptions.subscribe(
                    Observable.combineLatest(
                            model.observeMusics(), model.observeStorage(),
                            new Func2<List<MusicItem>, List<StorageMusicItem>, Boolean>() {
                                @Override
                                public Boolean call(List<MusicItem> files, List<StorageMusicItem> storageItems) {
                                    return files.isEmpty() && storageItems.isEmpty();
                                }
                            }
                    ), new Action1<Boolean>() {
                        @Override
                        public void call(Boolean isEmpty) {
                            setEmptyVisible(isEmpty);
                        }
                    });

            // Only Stop is handled; other actions from the adapter are ignored here. The stop is
            // sent for a single path.
            subscriptions.subscribe(listAdapter.observeSongs(), new Action1<MusicListAdapter.StorageActionEvent>() {
                @Override
                public void call(MusicListAdapter.StorageActionEvent event) {
                    if (event.action == StorageAction.Stop) {
                        model.stopTransfer(Collections.singletonList(event.music.path));
                    }
                }
            });
            // The pair carries all items first and the currently selected paths second.
            subscriptions.subscribe(listAdapter.observeFiles(), new Action1<Pair<List<MusicItem>, List<String>>>() {
                @Override
                public void call(Pair<List<MusicItem>, List<String>> files) {
                    launchSelection(files.first, files.second);
                }
            });

            subscriptions.subscribe(ViewEvents.clicks(addButton), new Action1<View>() {
                @Override
                public void call(View view) {
                    // Only works when this page is nested in MusicMainFragment; otherwise the tap
                    // does nothing.
                    Fragment parent = getParentFragment();
                    if (parent instanceof MusicMainFragment) {
                        ((MusicMainFragment) parent).selectTab(MobileMusicFragment.class);
                    }
                }
            });

            // An empty pending list is not applied; either way the pending value is dropped once a
            // model is bound.
            if (pendingSelection != null && !pendingSelection.isEmpty()) {
                model.setSelected(pendingSelection);
                pendingSelection = null;
            }

        } else {
            // Unbinding discards any pending selection.
            pendingSelection = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, other request codes and missing data are ignored.
        if (requestCode == REQUEST_SELECTION
                && resultCode == Activity.RESULT_OK
                && data != null) {
            // Comes back as a string ArrayList extra, while launchSelection sends the same key as
            // a JSON string.
            ArrayList<String> selected = data.getStringArrayListExtra("selected");
            if (model != null) {
                model.setSelected(selected);
            } else {
                pendingSelection = selected;
            }
        }
    }

    private void launchSelection(List<MusicItem> musicFiles, List<String> selected) {
        Intent intent = new Intent(getActivity(), SelectionActivity.class);
        // Both lists go to SelectionActivity as JSON strings under the keys "musics" and
        // "selected".
        intent.putExtra("musics", JSON.toJSONString(musicFiles));
        intent.putExtra("selected", JSON.toJSONString(selected));
        startActivityForResult(intent, REQUEST_SELECTION);
    }

    /**
     * Called with the combined emptiness of the item and storage lists.
     */
    private void setEmptyVisible(boolean isEmpty) {
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
