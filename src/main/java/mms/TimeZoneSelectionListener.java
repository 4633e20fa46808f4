package mms;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * Answers the zone picker's caller: on a pick the activity finishes with RESULT_OK, the slot in
 * extra_index and the zone in extra_timezone (a HashMap {id, name}).
 */
public class TimeZoneSelectionListener {
    private final Activity activity;

    public TimeZoneSelectionListener(Activity activity) {
        this.activity = activity;
    }

    public void onTimeZoneSelected(int index, String id, String name) {
        HashMap<String, String> zone = new HashMap<String, String>();
        zone.put("id", id);
        zone.put("name", name);
        Intent data = new Intent();
        data.putExtra("extra_index", index);
        data.putExtra("extra_timezone", zone);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
