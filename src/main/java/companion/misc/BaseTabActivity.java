/*
 * Tabbed base activity. onCreate installs a fixed layout holding the toolbar, tab strip and
 * content frame. Every setContentView overload then replaces only the frame's children, so
 * subclasses call setContentView after super.onCreate. Back pops the framework fragment back stack
 * until one entry is left, then finishes the activity.
 */
package companion.misc;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torsazo.log.page.PageTracker;

public abstract class BaseTabActivity extends BaseActivity {

    private FrameLayout mContentView;
    private TabLayout mTabLayout;

    @Override
    public PageTracker getPageTracker() {
        // Returning null turns off BaseActivity's PageTracker reporting for every tab activity.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass version because this class's overrides write into mContentView,
        // which is still null at this point.
        super.setContentView(R.layout.activity_base);

        initView();
    }

    private void initView() {
        mTabLayout = (TabLayout) findViewById(R.id.base_tabs);
        mContentView = (FrameLayout) findViewById(R.id.base_content);

        setupToolbar(R.id.base_toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Up goes to this class's back-stack-aware onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // With two or more entries one is popped; with one or none the activity finishes, so the
        // first fragment is never popped on its own.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first keeps exactly one content layout in the frame.
        mContentView.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mContentView);
    }

    @Override
    public void setContentView(View view) {
        mContentView.removeAllViews();
        mContentView.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentView.removeAllViews();
        mContentView.addView(view, params);
    }

}
