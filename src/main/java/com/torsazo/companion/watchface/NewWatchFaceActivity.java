package com.torsazo.companion.watchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.watchface.timezone.TimeZone2ConfigActivity;
import com.torsazo.companion.watchface.timezone.TimeZoneConfigActivity;

import java.util.ArrayList;
import java.util.List;

import companion.misc.BaseTabActivity;

/**
 * The watch-face center: the watch's current face, its third-party faces and the two time-zone
 * faces, whose settings screens a tap opens. The current face follows the watch
 * (action_current_watchface, sent once WatchFaceMessageReceiver has stored it).
 */
public class NewWatchFaceActivity extends BaseTabActivity implements AdapterView.OnItemClickListener {
    /** The three-zone face's component name ("package/class"), as the watch knows it. */
    public static final String TIMEZONE_FACE =
            "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.timezone.TimeZoneWatchface";
    /** The two-zone face's component name. */
    public static final String TIMEZONE2_FACE =
            "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.timezone.TimeZone2Watchface";

    private TextView currentView;
    private ArrayAdapter<String> adapter;
    /** The component name of each row, parallel to the adapter's labels. */
    private final List<String> faces = new ArrayList<String>();

    private final BroadcastReceiver currentFaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCurrentFace();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchface_center);
        setTitle(R.string.watchface_center_title);
        currentView = (TextView) findViewById(R.id.watchface_current);
        ListView list = (ListView) findViewById(R.id.watchface_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(currentFaceReceiver,
                new IntentFilter("action_current_watchface"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showCurrentFace();
        showFaces();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(currentFaceReceiver);
        super.onDestroy();
    }

    private void showCurrentFace() {
        String current = WatchFacesDataSetting.getInstance(this).getCurrentWFName();
        currentView.setText(getString(R.string.watchface_current,
                TextUtils.isEmpty(current) ? getString(R.string.watchface_current_unknown) : labelOf(current)));
    }

    /** The watch's third-party faces ("package/Class" entries joined by ':'), then the time-zone faces. */
    private void showFaces() {
        faces.clear();
        adapter.clear();
        String third = WatchFacesDataSetting.getInstance(this).getThirdFacesInfo();
        if (!TextUtils.isEmpty(third)) {
            for (String face : third.split(":")) {
                if (!face.isEmpty()) {
                    faces.add(face);
                }
            }
        }
        faces.add(TIMEZONE_FACE);
        faces.add(TIMEZONE2_FACE);
        for (String face : faces) {
            adapter.add(labelOf(face));
        }
    }

    /** The time-zone faces by their names, any other face by its class's simple name. */
    private String labelOf(String face) {
        if (TIMEZONE_FACE.equals(face)) {
            return getString(R.string.watchface_timezone_name);
        } else if (TIMEZONE2_FACE.equals(face)) {
            return getString(R.string.watchface_timezone2_name);
        }
        return face.substring(Math.max(face.lastIndexOf('/'), face.lastIndexOf('.')) + 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String face = faces.get(position);
        Class<?> screen;
        if (TIMEZONE_FACE.equals(face)) {
            screen = TimeZoneConfigActivity.class;
        } else if (TIMEZONE2_FACE.equals(face)) {
            screen = TimeZone2ConfigActivity.class;
        } else {
            // A third-party face has no settings screen on the phone.
            return;
        }
        startActivity(new Intent(this, screen).putExtra("package_name", face));
    }
}
