package com.torsazo.companion.appstore;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.appstore.entity.AppComment;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.ui.adapter.DetailPagerAdapter;
import com.torsazo.companion.appstore.ui.fragment.AppDetailFragment;
import com.torsazo.companion.appstore.util.AppUtil;

import java.util.ArrayList;

/**
 * The Info page of the detail screen: the app's description, screenshots (a tap opens them full
 * screen) and version, its comments, and the screen's comment and download counts.
 */
public class InfoFragment extends AppDetailFragment
        implements DetailPagerAdapter.Page, DetailPagerAdapter.Scrollable {
    private AppInfo app;
    private ScrollView scroll;
    private TextView description;
    private TextView version;
    private LinearLayout screenshots;
    private LinearLayout comments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_info, container, false);
        scroll = (ScrollView) view.findViewById(R.id.info_scroll);
        description = (TextView) view.findViewById(R.id.info_description);
        version = (TextView) view.findViewById(R.id.info_version);
        screenshots = (LinearLayout) view.findViewById(R.id.info_screenshots);
        comments = (LinearLayout) view.findViewById(R.id.info_comments);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The app may have loaded before this page was made.
        if (app == null) {
            app = ((AppDetailActivity) getActivity()).appEntity;
        }
        bind();
    }

    @Override
    public void setApp(AppInfo app) {
        this.app = app;
        bind();
    }

    @Override
    public void updateApp(AppInfo app) {
        setApp(app);
    }

    private void bind() {
        if (app == null || description == null) {
            return;
        }
        description.setText(app.detail.getDescription());
        version.setText(app.apkInfo != null && app.apkInfo.versionName != null
                ? "版本 " + app.apkInfo.versionName : "");
        screenshots.removeAllViews();
        final ArrayList<String> urls = new ArrayList<>(app.detail.screenshots);
        for (int i = 0; i < urls.size(); i++) {
            final int index = i;
            NetworkImageView shot = new NetworkImageView(getActivity());
            shot.setImageUrl(urls.get(i), CompanionApplication.getInstance().appImageLoader);
            shot.setOnClickListener(v -> startActivity(new Intent(getActivity(), BigPictureActivity.class)
                    .putExtra("num_id", index).putStringArrayListExtra("bigPicURLList", urls)));
            screenshots.addView(shot, new LinearLayout.LayoutParams(AppUtil.dpToPx(getActivity(), 120),
                    AppUtil.dpToPx(getActivity(), 200)));
        }
        comments.removeAllViews();
        for (AppComment comment : app.detail.comments) {
            TextView row = new TextView(getActivity());
            row.setText(comment.content);
            comments.addView(row);
        }
        AppDetailActivity activity = (AppDetailActivity) getActivity();
        activity.commentCountView.setText(app.detail.comments.size() + "条评论");
        activity.downloadCountView.setText(AppInfo.formatCount(String.valueOf(app.detail.getDownloadCount())));
    }

    @Override
    public DetailPagerAdapter.Scrollable getScrollable() {
        return this;
    }

    @Override
    public boolean isScrollTop() {
        return scroll == null || scroll.getScrollY() == 0;
    }

    @Override
    public void scrollToTop() {
        if (scroll != null) {
            scroll.smoothScrollTo(0, 0);
        }
    }
}
