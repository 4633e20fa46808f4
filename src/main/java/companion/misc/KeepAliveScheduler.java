package companion.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * Paho's keep-alive timer: when a scheduled delay is due it asks the client to check for activity
 * (which sends a PINGREQ when the keep-alive interval has passed). The delay runs on a Handler of
 * the given looper, or, with useAlarm, as an AlarmManager alarm that also wakes a sleeping phone.
 */
public class KeepAliveScheduler implements MqttPingSender {

    private static final String TAG = "KeepAliveScheduler";
    private static final String ACTION_PING = "com.torsazo.companion.mqtt.PING";

    private final Context context;
    private final Handler handler;
    private final String action;
    private volatile boolean useAlarm;
    private ClientComms comms;
    private boolean started;
    private PendingIntent alarmIntent;

    private final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            ping();
        }
    };

    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ping();
        }
    };

    public KeepAliveScheduler(Context context, Looper looper, boolean useAlarm) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(looper);
        this.useAlarm = useAlarm;
        this.action = ACTION_PING + "." + System.identityHashCode(this);
    }

    @Override
    public void init(ClientComms comms) {
        this.comms = comms;
    }

    @Override
    public synchronized void start() {
        if (!started) {
            context.registerReceiver(alarmReceiver, new IntentFilter(action), null, handler);
            started = true;
        }
        schedule(comms.getKeepAlive());
    }

    @Override
    public synchronized void stop() {
        cancel();
        if (started) {
            context.unregisterReceiver(alarmReceiver);
            started = false;
        }
    }

    @Override
    public synchronized void schedule(long delayInMilliseconds) {
        cancel();
        Logger3.debug(TAG, "schedule, delay:" + delayInMilliseconds + " useAlarm:" + useAlarm);
        if (useAlarm) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayInMilliseconds, alarmIntent);
        } else {
            handler.postDelayed(pingTask, delayInMilliseconds);
        }
    }

    /**
     * Takes effect with the next schedule.
     */
    public void setUseAlarm(boolean useAlarm) {
        this.useAlarm = useAlarm;
    }

    private void cancel() {
        handler.removeCallbacks(pingTask);
        if (alarmIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    private void ping() {
        ClientComms current = comms;
        if (current != null) {
            Logger3.debug(TAG, "ping, checkForActivity");
            current.checkForActivity();
        }
    }
}
