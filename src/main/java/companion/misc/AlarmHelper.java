/*
 * Schedules and cancels wake-up alarms that deliver a broadcast with a given action to
 * AlarmBroadcastReceiver, timed on the elapsed-realtime clock. Both public methods build the
 * PendingIntent the same way, so a cancel with the same action matches the alarm scheduled earlier
 * for that action.
 */
package companion.misc;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torsazo.android.util.AlarmBroadcastReceiver;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class AlarmHelper {
    public static void scheduleWindowedAlarm(Context context, long realtimeWindowStart, long window, String action) {
        Logger3.info("AlarmHelper", "scheduleWindowedAlarm, action=%s, realtimeWindowStart=%d, window=%d",
                action, realtimeWindowStart, window);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = buildPendingIntent(context, action);

        // Before KitKat there is no windowed alarm call, so the alarm is set for the end of the
        // window; e.g. start 10000 and window 5000 fire at 15000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtimeWindowStart + window, intent);
        } else {
            manager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtimeWindowStart, window, intent);
        }
    }

    public static void cancelAlarm(Context context, String action) {
        Logger3.info("AlarmHelper", "cancel alarm, action=%s", action);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = buildPendingIntent(context, action);
        manager.cancel(intent);
    }

    private static PendingIntent buildPendingIntent(Context context, String action) {
        // Request code 0 and FLAG_UPDATE_CURRENT give one PendingIntent per action, so scheduling
        // again with the same action replaces the earlier alarm rather than adding a second one.
        Intent targetIntent = new Intent(action).setClass(context, AlarmBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 0, targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
