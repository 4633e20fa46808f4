package com.torsazo.health.companion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import companion.misc.HealthDataSync;
import companion.misc.SyncManager;

/**
 * Runs the health sync commands off the main thread, one after another: push to the fitness
 * server, full pull, and the goal and active-hour start sent to the watch.
 */
public class DataSyncService extends IntentService {
    public static final String CMD_PUSH_CLOUD = "cmd_push_cloud";
    public static final String CMD_PULL_FULL_FROM_WEAR = "cmd_pull_full_from_wear";
    static final String CMD_SEND_GOAL = "cmd_send_goal";
    static final String CMD_SEND_HEALTH_COUNT_START = "cmd_send_health_count_start";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_REPLY_TO = "reply_to";
    static final String EXTRA_VALUE = "value";

    public DataSyncService() {
        super("DataSyncService");
    }

    /**
     * The sync at the end of the watch setup: a full pull.
     */
    public static void start(Context context) {
        startCommand(context, CMD_PULL_FULL_FROM_WEAR);
    }

    public static void startCommand(Context context, String command) {
        sendCommand(context, command, null);
    }

    public static void sendCommand(Context context, String command) {
        sendCommand(context, command, null);
    }

    /**
     * replyTo, when given, gets the command's SyncResults.Result.
     */
    public static void sendCommand(Context context, String command, Messenger replyTo) {
        Intent intent = new Intent(context, DataSyncService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        if (replyTo != null) {
            intent.putExtra(EXTRA_REPLY_TO, replyTo);
        }
        context.startService(intent);
    }

    /**
     * Sends the active-hour start to the watch.
     */
    public static void sendHealthCountStart(Context context, int healthCountStart) {
        context.startService(new Intent(context, DataSyncService.class)
                .putExtra(EXTRA_COMMAND, CMD_SEND_HEALTH_COUNT_START)
                .putExtra(EXTRA_VALUE, healthCountStart));
    }

    /**
     * Sends the step goal to the watch.
     */
    public static void sendGoal(Context context, int goal) {
        context.startService(new Intent(context, DataSyncService.class)
                .putExtra(EXTRA_COMMAND, CMD_SEND_GOAL)
                .putExtra(EXTRA_VALUE, goal));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        HealthDataSync sync = HealthDataSync.getInstance();
        sync.init(this);
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (CMD_PUSH_CLOUD.equals(command)) {
            sync.requestPush((Messenger) intent.getParcelableExtra(EXTRA_REPLY_TO));
        } else if (CMD_PULL_FULL_FROM_WEAR.equals(command)) {
            SyncManager.getInstance(this).onFullPull(true);
            try {
                sync.sendPushToPhone();
                sync.startPull();
            } finally {
                SyncManager.getInstance(this).onFullPull(false);
            }
        } else if (CMD_SEND_GOAL.equals(command)) {
            sync.sendGoal(intent.getIntExtra(EXTRA_VALUE, 0));
        } else if (CMD_SEND_HEALTH_COUNT_START.equals(command)) {
            sync.sendHealthCountStart(intent.getIntExtra(EXTRA_VALUE, 0));
        }
    }
}
