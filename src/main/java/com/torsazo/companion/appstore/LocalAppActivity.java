/*
 * Lists the apps awaiting replacement, as pushed by the controller through showApps. A toggle sets
 * automatic replacement, and a bottom bar holds a replace-all button labelled with the total
 * download size. The screen registers with the controller between resume and pause. Install and
 * removal events are forwarded to the adapter, and scroll positions are copied into the adapter's
 * visible-range fields. Tapping a row asks the controller to open that app's detail.
 */
package com.torsazo.companion.appstore;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.controllers.AppListView;
import com.torsazo.companion.appstore.controllers.AppQueryType;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.ui.adapter.AppListAdapter;
import com.torsazo.companion.appstore.util.AppSettings;
import com.torsazo.companion.view.ToggleButton;

import java.util.List;

/**
 * 待换手表app的列表页面
 */
public class LocalAppActivity extends AppBaseActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AppListView {

    private ListView appList;
    private TextView emptyText;
    private ToggleButton autoUpdateToggle;
    private View bottomBar;
    private TextView replaceAllButton;
    private ProgressBar progressBar;
    private AppListAdapter appAdapter;

    /**
     * The last non-empty list shown. An empty or null update leaves it unchanged.
     */
    List<AppInfo> apps;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        findViewById(R.id.local_app_back).setOnClickListener(clickListener);
        autoUpdateToggle = (ToggleButton) findViewById(R.id.local_app_toggle);
        emptyText = (TextView) findViewById(R.id.app_list_empty);
        bottomBar = findViewById(R.id.app_bottom_bar);
        replaceAllButton = (TextView) findViewById(R.id.right_btn);
        appList = (ListView) findViewById(R.id.app_listview);
        progressBar = (ProgressBar) findViewById(R.id.local_progress);
        replaceAllButton.setOnClickListener(clickListener);
        appList.setOnScrollListener(this);
        appAdapter = new AppListAdapter(this, this);
        appList.setAdapter(appAdapter);
        appList.setOnItemClickListener(this);

        // The toggle starts from the stored auto-replace flag. Its listener is attached
        // afterwards, so this initial setting is not handled as a user change.
        boolean autoReplace = AppSettings.getInstance().isAutoReplace();
        if (autoReplace) {
            autoUpdateToggle.setToggleOn();
        } else {
            autoUpdateToggle.setToggleOff();
        }
        autoUpdateToggle.setOnToggleChanged(new LocalToggleListener(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.app_local_list_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getController().register(this);
    }

    @Override
    protected void onPause() {
        getController().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showError(String s) {

    }

    @Override
    public void setLoading(boolean b) {
        // Shows the progress bar while loading and hides it otherwise. The list and the empty text
        // are left as they are.
        if (b) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEmptyState(boolean b) {

    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_LIST;
    }

    @Override
    public String getVersionKey() {
        return "ticwear_version";
    }

    AppFilterState controller;

    @Override
    public void setController(AppFilterState controller) {
        this.controller = controller;
    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    private View.OnClickListener clickListener = new LocalClickListener(this);


    @Override
    public void onAppInstalled(AppInfo app) {
        if (appAdapter != null) {
            appAdapter.onAppInstalled(app);
        }
    }

    @Override
    public void onAppRemoved(AppInfo app) {
        if (appAdapter != null) {
            appAdapter.onAppRemoved(app);
        }
    }

    @Override
    public void showApps(List<AppInfo> apps) {
        if (apps == null || apps.size() == 0) {
            appList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
        } else {
            appList.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            this.apps = apps;
            appAdapter.setController(controller);
            appAdapter.setData(apps);
            appAdapter.notifyDataSetChanged();
            // The total is a long, so many large APK sizes cannot overflow an int.
            long totalSize = 0;
            for (AppInfo item : apps) {
                totalSize += item.apkInfo.getSize();
            }
            // Formats the byte total as a localized human-readable size and appends it in
            // parentheses to the replace-all label.
            String sizeText = Formatter.formatFileSize(this, totalSize);
            replaceAllButton.setText("全部替换" + " (" + sizeText + ")");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (appAdapter != null) {
            appAdapter.firstVisibleItem = firstVisibleItem;
            // One past the last visible row: 6 rows visible from position 4 gives 10, while the
            // last visible row is 9.
            appAdapter.lastVisibleItem = firstVisibleItem + visibleItemCount;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Items are AppInfo objects from the adapter. The detail request passes null as its second
        // argument.
        AppInfo app = (AppInfo) adapterView.getItemAtPosition(i);
        // Before setController has run, taps do nothing.
        if (controller != null) {
            controller.showAppDetail(app, null);
        }

    }
}
