package com.torsazo.watch.thirdmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.List;

import companion.misc.MapIntentFactory;

/**
 * Lets the user pick one of several installed map apps for a route from the watch. The pick
 * starts that app's route and becomes the default map ("setting"/"defaultPOIMap").
 */
public class ThirdPartyMapChooseActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "ThirdPartyMapChoose";

    private List<String> packages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packages = MapIntentFactory.getInstalledMapPackages(this);
        if (packages.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_third_party_map_choose);
        PackageManager pm = getPackageManager();
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (String packageName : packages) {
            CharSequence label;
            try {
                label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                label = packageName;
            }
            labels.add(label);
        }
        ListView list = (ListView) findViewById(R.id.map_list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String packageName = packages.get(position);
        Intent extras = getIntent();
        try {
            Intent intent = MapIntentFactory.buildRouteIntent(extras.getStringExtra("lat"),
                    extras.getStringExtra("lng"), extras.getStringExtra("centerAddress"),
                    extras.getStringExtra("endAddress"), extras.getStringExtra("endLat"),
                    extras.getStringExtra("endLng"), packageName, extras.getStringExtra("mode"),
                    extras.getStringExtra("startCity"), extras.getStringExtra("endCity"));
            startActivity(intent);
            getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                    .putString("defaultPOIMap", packageName).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start the route in " + packageName, e);
        }
        finish();
    }
}
