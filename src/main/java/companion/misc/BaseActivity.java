/*
 * Base activity that reports the page lifecycle to three trackers. OldTracker gets events on
 * create, start, stop and destroy, AnalyticsReporter gets page start and end, and an optional
 * PageTracker supplied by the subclass gets create, show, hide and destroy. Push clicks are
 * recorded from both the launching intent and any later intent. The toolbar's home button is
 * mapped to back. The title and hide methods expect an action bar to exist, which setupToolbar
 * provides.
 */
package companion.misc;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.torsazo.log.page.PageTracker;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    private Toolbar mToolbar;
    /**
     * Null when the subclass returns no tracker, and cleared in onDestroy; every use checks for
     * null first.
     */
    @Nullable
    private PageTracker mPageTracker;
    /**
     * Resolved once at construction and passed to every PageTracker call, so all of this page's
     * events share one name.
     */
    private String mPageName;

    public BaseActivity() {
        // The abstract getPageTracker runs inside the base constructor, before any subclass field
        // initializers, so an implementation must not rely on its own instance fields.
        mPageTracker = getPageTracker();
        if (mPageTracker != null) {
            // Only looked up when a tracker exists, because the name is used for nothing else.
            mPageName = getPageName();
        }
    }

    /**
     * Uses the name registered in PageNames for the concrete class; otherwise it falls back to the
     * fully qualified class name, such as companion.misc.SomeActivity, and logs a warning.
     */
    protected String getPageName() {
        String pageName;
        if (PageNames.hasPageName(this.getClass())) {
            pageName = PageNames.getPageName(this.getClass());
        } else {
            pageName = this.getClass().getName();
            Logger.warn(TAG, "Activity %s has no page name set, please register it in LogTrackInfo", getClass().getName());
        }
        return pageName;
    }

    /**
     * Does nothing when there is no tracker.
     */
    protected void setCategory(String category) {
        if (mPageTracker != null) {
            mPageTracker.setCategory(mPageName, category);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_create");

        if (mPageTracker != null) {
            mPageTracker.onCreate(mPageName);
        }

        // Covers the intent that started the activity; onNewIntent covers intents delivered later
        // to a reused instance.
        PushTracker2.trackPushClick(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushTracker2.trackPushClick(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_destroy");

        if (mPageTracker != null) {
            mPageTracker.onDestroy(mPageName);
        }
        // Cleared after the destroy report, so no later callback reaches the tracker.
        mPageTracker = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop pair with the analytics page start and end, while resume and pause below
        // feed the PageTracker's show and hide.
        AnalyticsReporter.onPageStart(this, getClass().getName());
        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_start");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsReporter.onPageEnd(this, getClass().getName());
        OldTracker.getInstance().trackPageEvent(this.getClass().getName(), "page_stop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPageTracker != null) {
            mPageTracker.onShow(mPageName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPageTracker != null) {
            mPageTracker.onHide(mPageName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    protected void setupToolbar(@IdRes int id) {
        setupToolbar((Toolbar) findViewById(id));
    }

    /**
     * Enables the up arrow, whose clicks onOptionsItemSelected turns into onBackPressed.
     */
    protected void setupToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void hideToolBar() {
        // Assumes an action bar exists, as setupToolbar provides.
        getSupportActionBar().hide();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setTitle(String text) {
        getSupportActionBar().setTitle(text);
    }

    @Override
    public void setTitle(@StringRes int id) {
        getSupportActionBar().setTitle(id);
    }

    /**
     * Return null to turn off PageTracker reporting; this runs from the base constructor, before
     * subclass fields are set.
     */
    protected abstract PageTracker getPageTracker();

}
