package companion.misc;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.music.pojo.StorageAction;
import com.torsazo.companion.music.presentation.MobileMusicListViewModel;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

/**
 * The phone tab: the phone's songs with where each is (phone, waiting, sending, watch), the watch
 * storage they will take (used, capacity), and the path being scanned while a rescan runs. A song's
 * button sends it or takes it off the transfer list; the header's rescan button scans again, and
 * the list is read again when the scan ends.
 */
public class MobileMusicFragment extends BaseMusicFragment implements PresenterView<MobileMusicListViewModel> {
    private final Subscriptions subscriptions = new Subscriptions(this);
    private StorageMusicAdapter listAdapter;
    private MusicListAdapter2.StorageUsageViewHolder usageView;
    private View scanningView;
    private TextView scanPathView;
    private boolean scanning;

    @NonNull
    @Override
    protected Presenter createPresenter() {
        return new MobileMusicListViewModel(getActivity());
    }

    @NonNull
    @Override
    protected PresenterView getPresenterView() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_fragment_mobile_music, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        ViewGroup usageLayout = findView(rootView, R.id.layout_usage);
        usageView = new MusicListAdapter2.StorageUsageViewHolder(usageLayout);
        usageLayout.addView(usageView.itemView);
        usageView.bindUsage(-1, -1);
        scanningView = findView(rootView, R.id.layout_scanning);
        scanPathView = findView(scanningView, R.id.text_scan_path);
        listAdapter = new StorageMusicAdapter();
        RecyclerView listView = findView(rootView, R.id.list_musics);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(listAdapter);
    }

    @Override
    public void bind(final MobileMusicListViewModel model) {
        subscriptions.clear();
        if (model == null) {
            return;
        }
        subscriptions.subscribe(model.getMusicList(), new Action1<List<StorageMusicItem>>() {
            @Override
            public void call(List<StorageMusicItem> items) {
                listAdapter.setItems(items);
            }
        });
        subscriptions.subscribe(model.getTransferProgress(), new Action1<Pair<Long, Long>>() {
            @Override
            public void call(Pair<Long, Long> progress) {
                usageView.bindUsage(progress.first, progress.second);
            }
        });
        subscriptions.subscribe(model.getScanResult(), new Action1<MusicScanner.ScanEvent>() {
            @Override
            public void call(MusicScanner.ScanEvent event) {
                scanPathView.setText(event.path);
            }
        });
        subscriptions.subscribe(model.getScanState(), new Action1<MobileMusicListViewModel.ScanState>() {
            @Override
            public void call(MobileMusicListViewModel.ScanState state) {
                boolean running = state == MobileMusicListViewModel.ScanState.Running;
                scanningView.setVisibility(running ? View.VISIBLE : View.GONE);
                if (scanning && !running) {
                    // The scan ended: the transfer service reads the phone's songs again.
                    model.addPaths(Collections.<String>emptyList());
                }
                scanning = running;
            }
        });
        // The header shows only the rescan button.
        subscriptions.subscribe(listAdapter.getClickSubject(), new Action1<View>() {
            @Override
            public void call(View view) {
                model.triggerScan(false);
            }
        });
        subscriptions.subscribe(listAdapter.getStorageActions(), new Action1<MusicListAdapter.StorageActionEvent>() {
            @Override
            public void call(MusicListAdapter.StorageActionEvent event) {
                List<String> paths = Collections.singletonList(event.music.path);
                if (event.action == StorageAction.Transfer) {
                    model.addPaths(paths);
                } else if (event.action == StorageAction.Stop) {
                    model.removePaths(paths);
                }
            }
        });
    }
}
