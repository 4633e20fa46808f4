package com.torsazo.companion.appstore.ui.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.appstore.R;
import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.entity.AppInfo;
import com.torsazo.companion.appstore.ui.view.NetAppButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of apps: icon, name, size and the install control, which hands the row's app to the
 * controller's install action. The screens report the rows they show in the visible fields.
 */
public class AppListAdapter extends BaseAdapter {
    public int firstVisibleItem;
    public int lastVisibleItem;
    public int firstVisible;
    public int lastVisible;

    private final Context context;
    private final List<AppInfo> items = new ArrayList<>();
    private AppFilterState controller;

    public AppListAdapter(Context context, Object view) {
        this.context = context;
    }

    public void setController(AppFilterState controller) {
        this.controller = controller;
    }

    public void setData(List<AppInfo> apps) {
        setItems(apps);
    }

    /** The rows show a copy of the list; null shows none. */
    public void setItems(List<AppInfo> apps) {
        items.clear();
        if (apps != null) {
            items.addAll(apps);
        }
    }

    public void addItem(AppInfo app) {
        items.add(app);
        notifyDataSetChanged();
    }

    public void removeItem(AppInfo app) {
        int position = indexOf(app);
        if (position >= 0) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    /** The row of the app takes its new state. */
    public void onAppInstalled(AppInfo app) {
        int position = indexOf(app);
        if (position >= 0) {
            items.set(position, app);
            notifyDataSetChanged();
        }
    }

    public void onAppRemoved(AppInfo app) {
        removeItem(app);
    }

    private int indexOf(AppInfo app) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id != null && items.get(i).id.equals(app.id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        AppInfo app = items.get(position);
        ((NetworkImageView) row.findViewById(R.id.app_icon)).setImageUrl(app.detail.getIconUrl(),
                CompanionApplication.getInstance().appImageLoader);
        ((TextView) row.findViewById(R.id.app_name)).setText(app.detail.getName());
        ((TextView) row.findViewById(R.id.app_size)).setText(Formatter.formatFileSize(context, app.detail.getSize()));
        final NetAppButton install = (NetAppButton) row.findViewById(R.id.app_install);
        install.setUiCallBack(controller);
        install.setUpAppStatus(app);
        install.setOnClickListener(v -> install.install());
        return row;
    }
}
