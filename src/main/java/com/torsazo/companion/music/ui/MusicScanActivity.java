package com.torsazo.companion.music.ui;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;

import java.util.concurrent.TimeUnit;

import companion.misc.BaseActivity;
import companion.misc.CompanionTracker;
import companion.misc.MusicScanner;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MusicScanActivity extends BaseActivity {

    private Subscription subscription;

    @Override
    protected PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("music");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_with_action_bar);
        setupToolbar(R.id.toolbar);
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        View view = getLayoutInflater().inflate(R.layout.music_view_local_scanning,
                container);
        final TextView scanPathView = (TextView) view.findViewById(R.id.text_scan_path);
        // debounce passes an event only after 500 ms with no newer one, plus the last event at
        // completion, so fast scans update the text mostly at pauses and at the end.
        subscription = new MusicScanner().scan(this, Environment.getExternalStorageDirectory(),
                "audio/*", false, Schedulers.io())
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MusicScanner.ScanEvent>() {
                    @Override
                    public void call(MusicScanner.ScanEvent scanEvent) {
                        scanPathView.setText(scanEvent.path);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing cancels the scan pipeline, so it stops touching the text view once the
        // activity is gone.
        subscription.unsubscribe();
    }

}
