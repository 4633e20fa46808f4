/*
 * Opens a time zone picker for the entry at "extra_index" in the list passed as "extra_timezone".
 * It builds a TimeZoneListFragment, gives it the ids of all the other entries to exclude, the
 * index and a listener bound to this activity, and adds it as the activity's content. The home
 * action closes the activity.
 */
package com.torsazo.companion.watchface.timezone;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.torsazo.companion.R;
import com.torsazo.companion.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import mms.TimeZoneListFragment;
import mms.TimeZoneSelectionListener;

/**
 * 选择时区
 */
public class TimeZoneListActivity extends BaseFragmentActivity {

    /**
     * Index of the entry being picked; 0 when the intent carries no such extra.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.timezone_title);
        }

        ArrayList<TimeZoneData> timezoneList = null;
        if (getIntent() != null) {
            selectedIndex = getIntent().getIntExtra("extra_index", 0);
            timezoneList = (ArrayList<TimeZoneData>) getIntent().getSerializableExtra("extra_timezone");
        }

        TimeZoneListFragment timeZoneListFragment = new TimeZoneListFragment();
        // Exclusions are set only when the index lies inside the list. With three entries and
        // index 1, the ids of entries 0 and 2 are passed. Otherwise the fragment gets no exclusion
        // list.
        if (timezoneList != null && timezoneList.size() >= selectedIndex + 1) {
            List<String> idList = new ArrayList<String>();
            for (int i = 0; i < timezoneList.size(); i++) {
                if (i != selectedIndex) {
                    idList.add(timezoneList.get(i).id);
                }
            }

            timeZoneListFragment.setExcludedTimeZoneIds(idList);
        }

        timeZoneListFragment.setSelectedIndex(selectedIndex);
        timeZoneListFragment.setSelectionListener(new TimeZoneSelectionListener(this));
        getFragmentManager().beginTransaction().add(android.R.id.content, timeZoneListFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
