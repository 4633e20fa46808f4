/*
 * Shows one app list inside an AppListFragment found by tag, titled and filtered by the list_name
 * and list_type intent extras. onIntentReceived stores the extras, and onCreate then uses them for
 * the title and for the fragment's category. The extras therefore take effect only if they are
 * read before onCreate runs. The screen registers with the controller between resume and pause; of
 * the view callbacks, only setFooterVisible changes anything on screen.
 */
package com.torsazo.companion.appstore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.controllers.AppListView2;
import com.torsazo.companion.appstore.controllers.AppQueryType;
import com.torsazo.companion.appstore.ui.fragment.AppListFragment;

public class AppStoreListActivity extends AppBaseActivity implements AppListView2 {

    private String listName;
    private String listType;
    View backButton;
    private TextView titleText;
    private View footerView;
    private View contentView;

    private AppListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = (TextView) findViewById(R.id.appstore_title);
        // listName is whatever onIntentReceived stored, or null if the extras were not read.
        titleText.setText(listName);
        titleText.setOnClickListener(clickListener);
        View menuButton = findViewById(R.id.app_menu_button);
        menuButton.setOnClickListener(clickListener);

        backButton = findViewById(R.id.appstore_back);
        backButton.setOnClickListener(clickListener);
        footerView = findViewById(R.id.appstore_loading_more);
        contentView = findViewById(R.id.appstore_content);
        backButton.postDelayed(new ListLoadRunnable(this), 500);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment must already be attached under this tag, because setCategory is called on
        // it at once.
        listFragment = (AppListFragment) fragmentManager
                .findFragmentByTag("com.torsazo.companion.appstore.fragment.AppListFragment");
        // Passes listType unchanged, which is null when the extras were missing.
        listFragment.setCategory(listType);

    }

    @Override
    protected void onIntentReceived(Intent intent, ActivityIntentHandler handler) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // Both keys are required. With only one present, neither field is assigned.
            if (bundle.containsKey("list_name") && bundle.containsKey("list_type")) {
                listName = intent.getStringExtra("list_name");
                listType = intent.getStringExtra("list_type");
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.appstore_list_activity;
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
    public String getVersionKey() {
        return null;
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

    @Override
    public void setFooterVisible(boolean b) {
        // Shows or hides the loading-more footer view.
        footerView.setVisibility(b ? View.VISIBLE : View.GONE);
    }


    private View.OnClickListener clickListener = new ListClickListener(this);

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_MINE_TIP;
    }

    @Override
    public void showError(String s) {

    }

    @Override
    public void setLoading(boolean b) {
    }

    @Override
    public void setEmptyState(boolean b) {

    }
}
