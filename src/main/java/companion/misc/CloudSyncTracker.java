/*
 * Tracks daily cloud-sync usage in a private SharedPreferences file: connected time, plus counts
 * and byte totals of sent and received messages. init must run first; it loads the prefs,
 * registers this receiver for the report action, schedules a daily alarm from the coming midnight,
 * and tries a report right away. onConnected and onDisconnected keep an elapsedRealtime mark in
 * connected_time_millis, and use time is added from that mark. A report fires when the stored
 * "date" falls on a different day from now; it sends that day's totals and zeroes the counters.
 * stop unregisters the receiver and cancels the alarm.
 */
package companion.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.torsazo.android.track.MmsTracker;
import com.torsazo.log.Properties;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CloudSyncTracker extends BroadcastReceiver {
    private static final String ACTION_REPORT_LOG = "com.torsazo.android.node.cloud.LOG_ACTION";
    /**
     * The day-only pattern makes two timestamps format equal exactly when they fall on the same
     * local calendar day.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Read outside the lock in getInstance; volatile makes the double-checked creation publish a
     * fully built instance.
     */
    private static volatile CloudSyncTracker instance;

    private Context context;
    /**
     * Kept only in memory; reportDailyStats uses it to decide whether the open connection period
     * is added before the totals are read.
     */
    private boolean connected;
    private SharedPreferences prefs;
    private PendingIntent alarmIntent;

    private CloudSyncTracker() {
    }

    public static CloudSyncTracker getInstance() {
        if (instance == null) {
            synchronized (CloudSyncTracker.class) {
                if (instance == null) {
                    instance = new CloudSyncTracker();
                }
            }
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REPORT_LOG.equals(intent.getAction())) {
            reportDailyStats();
        }
    }

    private void reportDailyStats() {
        boolean useCs = prefs.getBoolean("use_cs", false);
        Date today = new Date();
        // For example, a stored date of 23:00 yesterday and a current time of 00:05 format to
        // different days, so isChanged is true. With no stored date, 0 formats as the epoch day,
        // but use_cs stays false until onConnected writes a real date.
        boolean isChanged = !dateFormat.format(today).equals(dateFormat.format(new Date(prefs.getLong("date", 0))));

        if (useCs && isChanged) {
            Properties properties = new Properties();
            // The reported day is the stored one, the day the counters were collected, not today.
            properties.put("date", dateFormat.format(new Date(prefs.getLong("date", 0))));
            if (connected) {
                // This folds the open period into use_time_millis before it is read. The mark
                // reset below keeps that time from being counted again the next day.
                accumulateUseTime();
            }
            properties.put("use_time_millis", prefs.getLong("use_time_millis", 0));
            properties.put("use_cs", prefs.getBoolean("use_cs", false));
            properties.put("send_msg_count", prefs.getLong("send_msg_count", 0));
            properties.put("send_msg_bytes", prefs.getLong("send_msg_bytes", 0));
            properties.put("receive_msg_count", prefs.getLong("receive_msg_count", 0));
            properties.put("receive_msg_bytes", prefs.getLong("receive_msg_bytes", 0));

            MmsTracker.getInstance().track("mms_status_cloud_sync", properties);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("connected_time_millis", SystemClock.elapsedRealtime());
            editor.putLong("use_time_millis", 0);
            editor.putLong("send_msg_count", 0);
            editor.putLong("send_msg_bytes", 0);
            editor.putLong("receive_msg_count", 0);
            editor.putLong("receive_msg_bytes", 0);
            // The next report carries the day that starts now.
            editor.putLong("date", today.getTime());
            editor.apply();
        }
    }

    /**
     * Adds now minus the mark and leaves the mark unchanged; callers move it. Example: mark 10,000
     * and now 70,000 add 60,000 ms. A missing mark defaults to now, giving 0, so nothing is
     * written. elapsedRealtime restarts at boot, so a mark from before a reboot can exceed now,
     * and the time > 0 check skips it.
     */
    private void accumulateUseTime() {
        SharedPreferences.Editor editor = prefs.edit();
        long useTimeMillis = prefs.getLong("use_time_millis", 0);
        long now = SystemClock.elapsedRealtime();
        long connectedTimeMillis = prefs.getLong("connected_time_millis", now);
        long time = now - connectedTimeMillis;
        if (time > 0) {
            editor.putLong("use_time_millis", useTimeMillis + time);
            editor.apply();
        }
    }

    public void init(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("cloud_sync_tracker", Context.MODE_PRIVATE);
        this.context.registerReceiver(this, new IntentFilter(ACTION_REPORT_LOG));
        scheduleDailyAlarm();
        reportDailyStats();
    }

    private void scheduleDailyAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent pushIntent = new Intent(ACTION_REPORT_LOG);
        pushIntent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means a repeated init reuses the same
        // PendingIntent, which stop later cancels.
        alarmIntent = PendingIntent.getBroadcast(context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Hour 24 rolls over to the coming midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The repeat is inexact, so it may fire well after midnight; reportDailyStats compares
        // calendar days and does not rely on the firing time.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), TimeUnit.DAYS.toMillis(1), alarmIntent);
    }

    /**
     * Needs init to have run, since it uses the stored context and alarmIntent.
     */
    public void stop() {
        this.context.unregisterReceiver(this);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * A repeated call only logs and still restarts the period, so time since the earlier start is
     * not counted. "date" is stamped on the first connection while use_cs is false, and again at
     * each report.
     */
    public void onConnected() {
        if (connected) {
            Logger.warn("CloudSyncTracker", "onConnected, bad state, received onConnected event when isConnected: true");
        } else {
            connected = true;
        }

        SharedPreferences.Editor editor = prefs.edit();
        boolean use_cs = prefs.getBoolean("use_cs", false);
        if (!use_cs) {
            editor.putLong("date", System.currentTimeMillis());
        }
        editor.putLong("connected_time_millis", SystemClock.elapsedRealtime());
        editor.putBoolean("use_cs", true);
        editor.apply();
    }

    public void onDisconnected() {
        if (connected) {
            connected = false;
        } else {
            Logger.warn("CloudSyncTracker", "onDisconnected, bad state, received onDisconnected event when isConnected: false");
        }

        // The closed period is added first, then the mark moves to now, so time spent disconnected
        // never counts toward use time.
        accumulateUseTime();
        prefs.edit().putLong("connected_time_millis", SystemClock.elapsedRealtime()).apply();
    }

    /**
     * Each call reads, increments and writes back through apply; e.g. 3 messages and 500 bytes
     * plus a 40-byte message become 4 and 540.
     */
    public void onMessageSent(byte[] bytes) {
        SharedPreferences.Editor editor = prefs.edit();
        long msgCount = prefs.getLong("send_msg_count", 0) + 1;
        long msgBytes = prefs.getLong("send_msg_bytes", 0) + bytes.length;
        editor.putLong("send_msg_count", msgCount);
        editor.putLong("send_msg_bytes", msgBytes);
        editor.apply();
    }

    public void onMessageReceived(byte[] bytes) {
        SharedPreferences.Editor editor = prefs.edit();
        long msgCount = prefs.getLong("receive_msg_count", 0) + 1;
        long msgBytes = prefs.getLong("receive_msg_bytes", 0) + bytes.length;
        editor.putLong("receive_msg_count", msgCount);
        editor.putLong("receive_msg_bytes", msgBytes);
        editor.apply();
    }
}
