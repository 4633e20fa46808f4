/*
 * Shows one app's details. The app id comes from the launch intent, the controller reports load
 * results through the AppRequestListener callbacks while the activity is resumed, and bindAppInfo
 * fills the header, install button and bottom bar from the loaded AppInfo. A ViewPager holds an
 * info page and a related-apps page, and attached detail or comment fragments receive later data.
 * The loading, error and loaded states are switched by toggling the progress bar, error view,
 * header scroll view and bottom bar.
 */
package com.torsazo.companion.appstore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.controllers.AppQueryType;
import com.torsazo.companion.appstore.controllers.AppRequestListener;
import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.ui.adapter.DetailPagerAdapter;
import com.torsazo.companion.appstore.ui.fragment.AppCommentFragment;
import com.torsazo.companion.appstore.ui.fragment.AppDetailFragment;
import com.torsazo.companion.appstore.ui.view.AppCommentScoreView;
import com.torsazo.companion.appstore.ui.view.HeaderScrollCallback;
import com.torsazo.companion.appstore.ui.view.HeaderScrollView;
import com.torsazo.companion.appstore.ui.view.NetAppButton;
import com.torsazo.health.companion.ui.PageTabStrip;

import java.util.Collections;
import java.util.List;

import companion.misc.AccountManager;

/**
 * 应用详情页面.
 */
public class AppDetailActivity extends AppBaseActivity
        implements AppRequestListener, AppDetailHost, HeaderScrollCallback {

    private Handler handler = new Handler();

    /**
     * Set through setLoader; bindAppInfo hands it to the install button, and onCommentSubmitted
     * submits through it.
     */
    AppFilterState loader;

    AppDetailFragment detailFragment;

    private AppCommentFragment commentFragment;
    RatingFragment ratingFragment;

    PageTabStrip tabStrip;

    ViewPager viewPager;
    private DetailPagerAdapter pagerAdapter;

    /**
     * Last AppInfo received; it stays null until the first load, and showError uses that to decide
     * whether to hide the page.
     */
    AppInfo appEntity;
    /**
     * Filled by onIntentReceived while super.onCreate runs.
     */
    String appId;

    private InfoFragment infoFragment;
    private RelatedFragment relatedFragment;

    private NetworkImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView downloadsView;
    private AppCommentScoreView scoreView;
    NetAppButton installButton;
    private TextView sizeView;
    TextView commentCountView;
    TextView downloadCountView;
    TextView actionButtonText;
    private TextView errorView;
    private ProgressBar progressBar;
    private View bottomBar;
    private View commentContainer;
    private HeaderScrollView headerScrollView;
    View scrollTopView;

    private OnClickListener tabClickListener = new TabClickListener(this);
    private OnClickListener actionClickListener = new ActionClickListener(this);

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the base layout that AppBaseActivity.onCreate set from getLayoutId.
        setContentView(R.layout.activity_app_detail);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        errorView = (TextView) findViewById(R.id.error);
        bottomBar = findViewById(R.id.bottom_bar_content);

        headerScrollView = (HeaderScrollView) findViewById(R.id.header_scroll);
        headerScrollView.setCallback(this);

        pagerAdapter = new DetailPagerAdapter(this, getSupportFragmentManager());

        iconView = (NetworkImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        installButton = (NetAppButton) findViewById(R.id.install_button);
        sizeView = (TextView) findViewById(R.id.app_size_stat);
        commentCountView = (TextView) findViewById(R.id.comment_count);
        downloadCountView = (TextView) findViewById(R.id.download_count);
        downloadsView = (TextView) findViewById(R.id.downloads);
        actionButtonText = (TextView) findViewById(R.id.action_button_text);
        actionButtonText.setOnClickListener(actionClickListener);

        findViewById(R.id.detail_comment).setOnClickListener(tabClickListener);
        findViewById(R.id.related_app).setOnClickListener(tabClickListener);
        findViewById(R.id.commint_button).setOnClickListener(actionClickListener);
        findViewById(R.id.action_button).setOnClickListener(actionClickListener);
        scrollTopView = findViewById(R.id.scroll_top_button);
        scrollTopView.setOnClickListener(actionClickListener);
        commentContainer = findViewById(R.id.comment_container);
        // Runs ScrollTopRunnable 500 ms later on the view's message queue.
        scrollTopView.postDelayed(new ScrollTopRunnable(this), 500);

        installButton.setOnClickListener(actionClickListener);

        tabStrip = (PageTabStrip) findViewById(R.id.pager_title_strip);
        tabStrip.setSelectedIndicatorColor(getResources()
                .getColor(R.color.titleColor));
        // 2 dp converted to pixels and truncated to int, e.g. 6 px at a density of 3.0.
        tabStrip.setSelectedIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
                        .getDisplayMetrics()));
        tabStrip.setDividerColor(getResources().getColor(R.color.gray_normal));

        viewPager = (ViewPager) findViewById(R.id.pager);

        scoreView = (AppCommentScoreView) findViewById(R.id.score);

        infoFragment = new InfoFragment();
        // appId is already set here, because super.onCreate ran onIntentReceived for the launch
        // intent.
        relatedFragment = new RelatedFragment(appId);

        pagerAdapter.addFragment(infoFragment);
        pagerAdapter.addFragment(relatedFragment);

        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setOnPageChangeListener(new PageChangeListener(this));
        viewPager.setCurrentItem(0);

    }

    public void onFragmentAttached(Fragment fragment) {
        // Any fragment that is not an AppDetailFragment is cast to AppCommentFragment, so any
        // other type throws ClassCastException.
        if (fragment instanceof AppDetailFragment) {
            detailFragment = (AppDetailFragment) fragment;
        } else {
            commentFragment = (AppCommentFragment) fragment;
        }
    }

    void showScore(AppInfo appInfo) {
        // A score of exactly 0 hides the view instead of showing an empty rating.
        if (appInfo.detail.getScore() == 0.0f) {
            scoreView.setVisibility(View.GONE);
        } else {
            scoreView.setVisibility(View.VISIBLE);
            scoreView.setScore(appInfo.detail.getScore());
        }
    }

    @SuppressWarnings("deprecation")
    private void bindAppInfo() {
        // Switches from the loading or error state to the content state.
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        headerScrollView.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);

        titleView.setText(appEntity.detail.getName());
        String desp = appEntity.detail.getDescription();
        // Falls back from description to summary and then to "无", treating the literal text "null"
        // like empty; e.g. description "null" with an empty summary gives "无".
        if (TextUtils.isEmpty(desp) || "null".equals(desp)) {
            desp = appEntity.detail.getSummary();
        }
        if (TextUtils.isEmpty(desp) || "null".equals(desp)) {
            desp = "无";
        }
        subtitleView.setText(desp);
        // formatFileSize turns the byte count into localized text with units.
        String size = Formatter.formatFileSize(this,
                appEntity.detail.getSize());
        sizeView.setText(size);

        // The button gets the loader before its status is set up from the entity.
        installButton.setUiCallBack(loader);
        installButton.setUpAppStatus(appEntity);
        iconView.setDefaultImageResId(2130837517);
        iconView.setImageUrl(appEntity.detail.getIconUrl(),
                CompanionApplication.getInstance().appImageLoader);
        // Count text from AppInfo.formatCount with "次下载" appended.
        downloadsView.setText(AppInfo.formatCount(String.valueOf(appEntity.detail.getDownloadCount()))
                + "次下载");
        showScore(appEntity);
        String myUid = AccountManager.getInstance(this).getUserId();
        // The add_more_version label appears only when the signed-in user id equals the
        // developer's user id as text, e.g. "42" and 42. A missing developer or an empty user id
        // gives the commit label.
        if (appEntity.developer == null
                || TextUtils.isEmpty(myUid) || !myUid.equals(String.valueOf
                (appEntity.developer.getUserId()))) {
            actionButtonText.setText(getResources().getString(R.string.commit));
        } else {
            actionButtonText.setText(getResources().getString(R.string
                    .add_more_version));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume has already registered the base listener and resumed the controller; this
        // also registers the activity as a request listener.
        getController().registerRequestListener(this);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, which then unregisters the base listener and pauses the
        // controller.
        getController().unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onIntentReceived(Intent intent, ActivityIntentHandler listener) {
        // Starts empty, so a missing data URI falls through to the extra.
        List<String> segments = Collections.emptyList();
        String appUri = intent.getDataString();
        if (!TextUtils.isEmpty(appUri)) {
            Uri uri = Uri.parse(appUri);
            segments = uri.getPathSegments();
        }
        // The last path segment is the id, e.g. path /apps/123 gives "123". An empty or absent
        // result falls back to the "_id" string extra, which can also be null.
        appId = !segments.isEmpty() ? segments.get(segments.size() - 1) : null;
        if (TextUtils.isEmpty(appId)) {
            appId = intent.getStringExtra(
                    "_id");
        }
    }

    @Override
    public void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        // Content already bound stays visible after a failed refresh; only a failure before the
        // first load hides the header and bottom bar.
        if (appEntity == null) {
            headerScrollView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void showLoading(boolean show) {
        // Only true changes views; bindAppInfo or showError hides the progress bar later.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            headerScrollView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshed(boolean success) {

    }

    @Override
    public AppQueryType getQueryType() {
        // Identifies this listener's query as APP_DETAIL.
        return AppQueryType.APP_DETAIL;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void setLoader(AppFilterState loader) {
        this.loader = loader;
    }

    @Override
    public boolean isLoadMore() {
        // Detail pages never load further results.
        return false;
    }

    @Override
    public void onAppLoaded(AppInfo app) {
        this.appEntity = app;
        bindAppInfo();
        // If the detail fragment has not attached yet, AppLoadedRunnable is posted to handler to
        // run after the current message.
        if (detailFragment != null) {
            detailFragment.setApp(app);
        } else {
            handler.post(new AppLoadedRunnable(this));
        }
    }

    @Override
    public void onAppRefreshed(AppInfo info) {
        // A null refresh result is ignored, and the current data stays.
        if (info != null) {
            this.appEntity = info;
            bindAppInfo();
            if (detailFragment != null) {
                detailFragment.updateApp(info);
            }
        }

    }

    @Override
    public void onAppStatusChanged(AppInfo app) {
        // Only the install button is refreshed; the header text is not rebound.
        this.appEntity = app;
        installButton.setUpAppStatus(appEntity);
    }

    @Override
    public void onAppProgress(AppInfo app) {
        // progress is divided by 100 to give a fraction, e.g. 45 becomes 0.45, animated over 500
        // ms.
        installButton.animateProgress(app.progress * 1.0f / 100.0f, 500L);
    }

    @Override
    public void onCommentSubmitted(AppComment comment) {
        // Submits through the loader received in setLoader and passes this activity along.
        loader.submitComment(comment, this);
    }

    @Override
    public void setCommentVisible(boolean visibility) {
        // true shows the comment container and false removes it from layout.
        commentContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);

    }

    @Override
    public boolean onTabLongClick(View v) {
        // Reports whether the current page's scrollable content is at its top.
        return pagerAdapter.getPage(viewPager.getCurrentItem()).getScrollable().isScrollTop();
    }

}
