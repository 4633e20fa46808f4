/*
 * Records when the device is online, when Bluetooth is connected and when the long connection is
 * up. Each is kept as a JSON list of {start_time_millis, end_time_millis} objects in private
 * SharedPreferences. Every on/off pair of callbacks keeps an in-memory flag and start time; only a
 * real off transition closes a range, and repeated calls are logged and ignored. init registers
 * this receiver and a daily alarm, and each alarm broadcast sends all three lists and resets them
 * to "[]". Push messages are tracked one by one as they arrive.
 */
package companion.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.torsazo.android.track.MmsTracker;
import com.torsazo.log.Properties;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushTracker extends BroadcastReceiver {
    private static final String ACTION_REPORT_LOG = "com.torsazo.android.push.LOG_ACTION";
    private static volatile PushTracker instance;

    private Context context;
    private SharedPreferences prefs;

    /**
     * Wall-clock start of the current online period; it only has meaning while lastOnline is true.
     */
    private long onlineStartMillis;
    private boolean lastOnline;

    private long btConnectStartMillis;
    private boolean lastBtConnected;

    private long longConnStartMillis;
    private boolean lastLongConnConnected;

    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REPORT_LOG.equals(intent.getAction())) {
            reportPushStats();
        }
    }

    /**
     * A list whose stored JSON fails to parse is sent as null. Start times move to now, so an open
     * range is counted in the next report only from this point. For example, online from 23:00
     * with a report at 00:00 and offline at 01:00 records 00:00–01:00.
     */
    private void reportPushStats() {
        Properties properties = new Properties();
        properties.put("device_online_time", readTimes("device_online_time"));
        properties.put("bt_connect_time", readTimes("bt_connect_time"));
        properties.put("long_conn_connect_time", readTimes("long_conn_connect_time"));

        MmsTracker.getInstance().track("mms_status_push", properties);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device_online_time", "[]");
        onlineStartMillis = System.currentTimeMillis();

        editor.putString("bt_connect_time", "[]");
        btConnectStartMillis = System.currentTimeMillis();

        editor.putString("long_conn_connect_time", "[]");
        longConnStartMillis = System.currentTimeMillis();

        editor.apply();
    }

    /**
     * An absent key reads as "[]", an empty array; unparsable text returns null, and callers must
     * handle that.
     */
    private JSONArray readTimes(String key) {
        String json = prefs.getString(key, "[]");
        JSONArray array = null;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            Logger.debug("PushTracker", "readJsonFromPref failed");
        }
        return array;
    }

    /**
     * Replaces the whole stored list with the given array.
     */
    private void writeTimes(String key, JSONArray array) {
        String string = array.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, string);
        editor.apply();
    }

    /**
     * Only registers the receiver and schedules the alarm; no report is sent at start.
     */
    public void init(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("push_tracker", Context.MODE_PRIVATE);
        this.context.registerReceiver(this, new IntentFilter(ACTION_REPORT_LOG));
        scheduleDailyAlarm();
    }

    private void scheduleDailyAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent pushIntent = new Intent(ACTION_REPORT_LOG);
        pushIntent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, which stop
        // cancels.
        alarmIntent = PendingIntent.getBroadcast(context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Hour 24 rolls over to the coming midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Inexact daily repeat starting at the coming local midnight.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), TimeUnit.DAYS.toMillis(1), alarmIntent);
    }

    public void stop() {
        this.context.unregisterReceiver(this);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    private PushTracker() {
    }

    public static PushTracker getInstance() {
        if (instance == null) {
            synchronized (PushTracker.class) {
                if (instance == null) {
                    instance = new PushTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Sends one event per non-null message, stamped with the wall-clock time it was received; a
     * null message is ignored.
     */
    public void onPushMessage(PushMessageProtos.PushMessage msg) {
        if (msg != null) {
            Properties properties = new Properties();
            properties.put("push_msg_id", msg.pushId);
            properties.put("is_forward", msg.forward);
            properties.put("received_time_millis", System.currentTimeMillis());
            MmsTracker.getInstance().track("mms_event_push", properties);
        }
    }

    public void onOnline() {
        if (lastOnline) {
            Logger.debug("PushTracker", "onOnline, do nothing, lastOnline: true");
        } else {
            Logger.debug("PushTracker", "onOnline");
            onlineStartMillis = System.currentTimeMillis();
            lastOnline = true;
        }
    }

    public void onOffline() {
        if (!lastOnline) {
            Logger.debug("PushTracker", "onOffline, do nothing, lastOnline: false");
        } else {
            Logger.debug("PushTracker", "onOffline");
            addTimeRange("device_online_time", onlineStartMillis, System.currentTimeMillis());
            // The start is reset and the flag cleared, so a later onOnline opens a fresh range.
            onlineStartMillis = System.currentTimeMillis();
            lastOnline = false;
        }
    }

    /**
     * A range whose end is before its start, which can happen if the wall clock moves back, is
     * logged and dropped. Otherwise the whole array is read, one object is appended and the array
     * is written back, so the list grows until the next report clears it.
     */
    private void addTimeRange(String key, long startTimeMillis, long endTimeMillis) {
        if (endTimeMillis < startTimeMillis) {
            Logger.warn("PushTracker", "addItem, invalid time range, startTimeMillis:" + startTimeMillis + " endTimeMillis:" + endTimeMillis);
        } else {
            JSONArray array = readTimes(key);
            if (array == null) {
                // Unparsable stored JSON is dropped and the list starts again.
                array = new JSONArray();
            }
            JSONObject object = new JSONObject();
            try {
                object.put("start_time_millis", startTimeMillis);
                object.put("end_time_millis", endTimeMillis);
                array.put(object);
                writeTimes(key, array);
            } catch (JSONException e) {
                Logger.error("PushTracker", "addItem failed");
            }
        }
    }

    public void onBtConnect() {
        if (lastBtConnected) {
            Logger.debug("PushTracker", "onBTConnect, do nothing, lastBTConnected: true");
        } else {
            Logger.debug("PushTracker", "onBTConnect");
            btConnectStartMillis = System.currentTimeMillis();
            lastBtConnected = true;
        }
    }

    public void onBtDisconnect() {
        if (!lastBtConnected) {
            Logger.debug("PushTracker", "onBTDisconnect, do nothing, lastBTConnected: false");
        } else {
            Logger.debug("PushTracker", "onBTDisconnect");
            addTimeRange("bt_connect_time", btConnectStartMillis, System.currentTimeMillis());
            // Same close-and-reset steps as onOffline, for the Bluetooth list.
            btConnectStartMillis = System.currentTimeMillis();
            lastBtConnected = false;
        }
    }

    public void onLongConnConnect() {
        if (lastLongConnConnected) {
            Logger.debug("PushTracker", "onLongConnConnect, do nothing, lastLongConnConnected: true");
        } else {
            Logger.debug("PushTracker", "onLongConnConnect");
            longConnStartMillis = System.currentTimeMillis();
            lastLongConnConnected = true;
        }
    }

    public void onLongConnDisconnect() {
        if (!lastLongConnConnected) {
            Logger.debug("PushTracker", "onLongConnDisconnect, do nothing, lastLongConnConnected: false");
        } else {
            Logger.debug("PushTracker", "onLongConnDisconnect");
            // Same close-and-reset steps, for the long-connection list.
            addTimeRange("long_conn_connect_time", longConnStartMillis, System.currentTimeMillis());
            longConnStartMillis = System.currentTimeMillis();
            lastLongConnConnected = false;
        }
    }
}
