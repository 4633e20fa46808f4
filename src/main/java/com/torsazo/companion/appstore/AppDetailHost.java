package com.torsazo.companion.appstore;

import android.support.v4.app.Fragment;

import com.torsazo.companion.appstore.entity.AppComment;

/**
 * The detail screen as its fragments see it.
 */
public interface AppDetailHost {
    void onFragmentAttached(Fragment fragment);

    void onCommentSubmitted(AppComment comment);

    void setCommentVisible(boolean visibility);
}
