package com.torsazo.companion.appstore;

import android.view.View;

import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.ui.adapter.DetailPagerAdapter;
import com.torsazo.companion.appstore.ui.fragment.AppCommentFragment;

/**
 * The detail screen's buttons: the action button opens the comment box (the developer's
 * add_more_version has no target), commint_button submits it, scroll_top_button scrolls the page
 * up, install_button installs the app.
 */
class ActionClickListener implements View.OnClickListener {
    private final AppDetailActivity activity;

    ActionClickListener(AppDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_button || id == R.id.action_button_text) {
            if (activity.getString(R.string.commit).contentEquals(activity.actionButtonText.getText())) {
                activity.setCommentVisible(true);
            }
        } else if (id == R.id.commint_button) {
            AppCommentFragment box = (AppCommentFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.comment_box);
            AppComment comment = box.getComment();
            if (comment != null) {
                activity.onCommentSubmitted(comment);
                box.clear();
                activity.setCommentVisible(false);
            }
        } else if (id == R.id.scroll_top_button) {
            DetailPagerAdapter pages = (DetailPagerAdapter) activity.viewPager.getAdapter();
            pages.getPage(activity.viewPager.getCurrentItem()).getScrollable().scrollToTop();
        } else if (id == R.id.install_button) {
            activity.installButton.install();
        }
    }
}
