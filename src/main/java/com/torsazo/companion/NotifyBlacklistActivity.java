package com.torsazo.companion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.companion.view.ToggleButton;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import companion.misc.BaseTabActivity;

/**
 * The blacklist editor that NotificationActivity opens: every launchable app with a switch, on
 * when the current account's blacklist holds the app. On adds the app to the blacklist, off
 * removes it (NotificationDataSetting also whitelists a server-listed app then).
 */
public class NotifyBlacklistActivity extends BaseTabActivity {

  private final List<AppRow> mApps = new ArrayList<AppRow>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notify_blacklist);
    setTitle(R.string.notify_blacklist_title);
    loadApps();
    ListView listView = (ListView) findViewById(R.id.notify_blacklist_list);
    listView.setAdapter(new AppAdapter());
  }

  private void loadApps() {
    PackageManager pm = getPackageManager();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    List<String> blacklist = NotificationDataSetting.getBlacklistPackageName(this);
    Set<String> seen = new HashSet<String>();
    for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
      String packageName = info.activityInfo.packageName;
      if (!seen.add(packageName)) {
        continue;
      }
      AppRow row = new AppRow();
      row.packageName = packageName;
      row.label = String.valueOf(info.loadLabel(pm));
      row.info = info;
      row.blocked = blacklist.contains(packageName);
      mApps.add(row);
    }
    final Collator collator = Collator.getInstance();
    Collections.sort(mApps, new Comparator<AppRow>() {
      @Override
      public int compare(AppRow a, AppRow b) {
        return collator.compare(a.label, b.label);
      }
    });
  }

  private void setBlocked(AppRow row, boolean blocked) {
    row.blocked = blocked;
    Context context = getApplicationContext();
    if (blocked) {
      NotificationDataSetting.addAppToBlackList(context, row.packageName);
    } else {
      NotificationDataSetting.removeAppFromBlackList(context, row.packageName);
    }
  }

  private static class AppRow {
    String packageName;
    String label;
    ResolveInfo info;
    boolean blocked;
  }

  private class AppAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return mApps.size();
    }

    @Override
    public Object getItem(int position) {
      return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(NotifyBlacklistActivity.this)
            .inflate(R.layout.notify_blacklist_item, parent, false);
      }
      final AppRow row = mApps.get(position);
      ((TextView) convertView.findViewById(R.id.notify_blacklist_label)).setText(row.label);
      ((ImageView) convertView.findViewById(R.id.notify_blacklist_icon))
          .setImageDrawable(row.info.loadIcon(getPackageManager()));
      ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.notify_blacklist_switch);
      if (row.blocked) {
        toggle.setOnSilently();
      } else {
        toggle.setOffSilently();
      }
      toggle.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
        @Override
        public void onToggle(boolean on) {
          setBlocked(row, on);
        }
      });
      return convertView;
    }
  }
}
