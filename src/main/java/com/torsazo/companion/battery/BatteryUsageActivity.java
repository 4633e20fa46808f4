/*
 * Shows the battery curve and two tab pages of usage items, loading data first from a local stats
 * file and then by a remote request. onStart registers for BatteryStatsManager callbacks and reads
 * the file on a background thread. That thread parses it, posts the curve update and sends
 * MSG_LOCAL_LOAD_DONE to UiHandler, which fills both pages and calls requestStats to send a
 * message on MESSAGE_PATH and show a progress bar. onLoadSuccess or onLoadError later sends
 * MSG_REMOTE_LOAD_DONE to hide the bar and refresh the pages. View updates go through uiHandler,
 * so they run on the thread that created it in onCreate.
 */
package com.torsazo.companion.battery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.R;
import com.torsazo.health.companion.ui.PageTabStrip;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos;
import com.torsazo.wear.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import companion.misc.BaseTabActivity;
import companion.misc.BatteryStatsManager;
import companion.misc.BatteryUsageFragment;
import companion.misc.BatteryUsageItem;
import companion.misc.JsonUtils;
import companion.misc.LogManager2;

public class BatteryUsageActivity extends BaseTabActivity
        implements View.OnClickListener, BatteryStatsManager.OnLoadListener {
    private static final String TAG = "BatteryUsageActivity";
    private static final String MESSAGE_PATH = "/companion/get_battery_stats";
    private static final int MSG_LOCAL_LOAD_DONE = 0;
    private static final int MSG_REMOTE_LOAD_DONE = 1;
    /**
     * Static and shared by every instance of the activity, hence the atomic counter, which numbers
     * the load threads 1, 2, 3 and so on.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "BatteryUsageLoadTask #" + counter.getAndIncrement());
        }
    };

    private BatteryCurveView curveView;

    private PageTabStrip tabIndicator;
    private TextView softwareTextView;
    private TextView hardwareTextView;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    private ProgressBar progressBar;

    /**
     * Created in onCreate, so it posts to that thread's looper; both the loader thread and the
     * stats callbacks hand their results to it.
     */
    private UiHandler uiHandler;
    /**
     * A single thread, so loads started by repeated onStart calls run one after another rather
     * than at the same time.
     */
    private ExecutorService loadExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_usage);

        initViews();
        uiHandler = new UiHandler(this);
        loadExecutor = Executors.newSingleThreadExecutor(threadFactory);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so remote results are only delivered while the
        // activity is started.
        BatteryStatsManager.getInstance().addListener(this);
        loadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File statsFile = BatteryStatsManager.getInstance().getStatsFile();
                Message statsMsg = Message.obtain(uiHandler);
                // A missing or unreadable file still sends MSG_LOCAL_LOAD_DONE, with no map, so
                // the handler still goes on to request remote stats.
                if (!statsFile.exists() || !statsFile.canRead()) {
                    statsMsg.what = MSG_LOCAL_LOAD_DONE;
                    statsMsg.sendToTarget();
                    return;
                }

                FileInputStream in = null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    in = new FileInputStream(statsFile);
                    BatteryStatsManager.getInstance().copyStream(in, out);
                    WearBatteryStatsProtos.WearBatteryStats wearStats =
                            WearBatteryStatsProtos.WearBatteryStats.parseFrom(out.toByteArray());
                    // The usage map travels in the message while the curve is updated separately
                    // through a posted runnable. On an IOException obj stays null and the same
                    // message is still sent below, so the remote request still happens.
                    statsMsg.obj = BatteryUsageItem.buildUsageMap(wearStats);
                    updateCurve(wearStats);
                } catch (IOException e) {
                    LogManager2.error(TAG, "Error when load battery usage from local file.", e);
                } finally {
                    IoUtils.closeQuietly((Closeable) in);
                    IoUtils.closeQuietly(out);
                }
                statsMsg.what = MSG_LOCAL_LOAD_DONE;
                statsMsg.sendToTarget();
            }
        });
    }

    /**
     * Moves setStats onto the handler's thread because it calls invalidate; a missing or empty
     * history is skipped, so the curve keeps whatever it showed before.
     */
    private void updateCurve(final WearBatteryStatsProtos.WearBatteryStats wearStats) {
        if (wearStats != null && wearStats.batteryHistory != null
                && wearStats.batteryHistory.length > 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    curveView.setStats(wearStats);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        BatteryStatsManager.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Remove all pending messages and callbacks of uiHandler.
        uiHandler.removeCallbacksAndMessages(null);
        // Cancels any queued load and interrupts a running one; the line above has already dropped
        // queued messages, including the delayed progress hide.
        loadExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_battery_usage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        // Refresh only sends a request when connected; otherwise a toast asks the user to connect
        // first. In both cases the item counts as handled.
        if (id == R.id.refresh) {
            if (!TransmitionClient.getInstance().isConnected()) {
                Toast.makeText(this, R.string.tip_connect_first, Toast.LENGTH_SHORT).show();
            } else {
                requestStats();
            }
            processed = true;
        } else {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    private void initViews() {
        setTitle(R.string.battery_usage);

        curveView = (BatteryCurveView) findViewById(R.id.battery_curve);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        tabIndicator = (PageTabStrip) findViewById(R.id.tab_indicator);
        tabIndicator.setSelectedIndicatorColor(
                getResources().getColor(R.color.tab_indicator_selected_color));
        softwareTextView = (TextView) findViewById(R.id.software_tv);
        hardwareTextView = (TextView) findViewById(R.id.hardware_tv);
        softwareTextView.setOnClickListener(this);
        hardwareTextView.setOnClickListener(this);

        pagerAdapter = new TabPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing.
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                tabIndicator.setScrollPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabIndicator.setScrollPosition(position, 0);
                updateTabColors(position);
            }
        });

        viewPager.setCurrentItem(0);
    }

    /**
     * Highlights the label of the selected page and turns the other one black; positions other
     * than 0 and 1 leave the colours unchanged.
     */
    private void updateTabColors(int position) {
        if (position == 0) {
            softwareTextView.setTextColor(
                    getResources().getColor(R.color.tab_indicator_selected_color));
            hardwareTextView.setTextColor(getResources().getColor(android.R.color.black));
        } else if (position == 1) {
            softwareTextView.setTextColor(getResources().getColor(android.R.color.black));
            hardwareTextView.setTextColor(
                    getResources().getColor(R.color.tab_indicator_selected_color));
        }
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Key 0 of the map feeds the first page and key 1 the second, matching the index each fragment
     * was created with; a null or empty map leaves both pages as they were.
     */
    private void showLoadedStats(Map<Integer, List<BatteryUsageItem>> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        // getItem returns the instances held by the adapter, which are the fragments the pager
        // actually shows, restored ones included.
        Fragment fragment = pagerAdapter.getItem(0);
        if (fragment != null && fragment instanceof BatteryUsageFragment) {
            ((BatteryUsageFragment) fragment).setData(map.get(0));
        }
        fragment = pagerAdapter.getItem(1);
        if (fragment != null && fragment instanceof BatteryUsageFragment) {
            ((BatteryUsageFragment) fragment).setData(map.get(1));
        }
    }

    /**
     * The progress bar is hidden after 2 seconds even if no reply comes; a reply through
     * MSG_REMOTE_LOAD_DONE hides it sooner. Nothing happens when not connected.
     */
    private void requestStats() {
        if (TransmitionClient.getInstance().isConnected()) {
            TransmitionClient.getInstance().sendMessage(MESSAGE_PATH, "");
            setProgressVisible(true);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgressVisible(false);
                }
            }, 2000);
        }
    }

    /**
     * Tapping a tab label switches the page; the page-change listener then moves the strip and
     * recolours the labels.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.software_tv) {
            viewPager.setCurrentItem(0);
        } else if (id == R.id.hardware_tv) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Keeps its own list of the two fragments so the activity can push data into them through
     * getItem.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private List<BatteryUsageFragment> fragments = new ArrayList<BatteryUsageFragment>();

        public TabPagerAdapter() {
            super(getSupportFragmentManager());
            fragments.add(BatteryUsageFragment.newInstance(0));
            fragments.add(BatteryUsageFragment.newInstance(1));
        }

        @Override
        public Fragment getItem(int position) {
            if (position < fragments.size()) {
                return fragments.get(position);
            }
            throw new IllegalArgumentException("IndexOutOfBounds when getItem!");
        }

        /**
         * After a configuration change the fragment manager can return a restored fragment instead
         * of the one made in the constructor; storing it here keeps the list pointing at the
         * fragments on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof BatteryUsageFragment && position < fragments.size()) {
                fragments.set(position, (BatteryUsageFragment) item);
            }
            return item;
        }

        @Override
        public int getCount() {
            // Fixed at two pages to match the two fragments; getItem throws for any position past
            // them.
            return 2;
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive;
     * messages that arrive after the activity is collected are ignored.
     */
    static class UiHandler extends Handler {
        private WeakReference<BatteryUsageActivity> activityRef;

        public UiHandler(BatteryUsageActivity activity) {
            this.activityRef = new WeakReference<BatteryUsageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BatteryUsageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            LogManager2.debug(TAG, " msg.what = %d, data: %s", msg.what, JsonUtils.toJson(msg.obj));
            // A local result is shown first and then triggers the remote request; a remote result
            // hides the progress bar before refreshing the pages.
            switch (msg.what) {
                case MSG_LOCAL_LOAD_DONE: {
                    activity.showLoadedStats((Map<Integer, List<BatteryUsageItem>>) msg.obj);
                    activity.requestStats();
                    break;
                }
                case MSG_REMOTE_LOAD_DONE: {
                    activity.setProgressVisible(false);
                    activity.showLoadedStats((Map<Integer, List<BatteryUsageItem>>) msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onLoadError() {
        LogManager2.info(TAG, "onLoadError");
        // Carries no map, so the handler only hides the progress bar; arg1 is 1 here and 0 on
        // success.
        Message.obtain(uiHandler, MSG_REMOTE_LOAD_DONE, 1, 0).sendToTarget();
    }

    @Override
    public void onLoadSuccess(WearBatteryStatsProtos.WearBatteryStats stats) {
        LogManager2.info(TAG, "onLoadSuccess");
        // Updates the curve and both pages from the same remote stats; the usage map is built on
        // the calling thread, and only the display work moves to uiHandler.
        updateCurve(stats);
        Message.obtain(uiHandler, MSG_REMOTE_LOAD_DONE, 0, 0,
                BatteryUsageItem.buildUsageMap(stats)).sendToTarget();
    }
}
