package companion.misc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torsazo.companion.R;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.apps.call.RemindCallActivity;

import java.nio.charset.StandardCharsets;

/**
 * The watch's call requests ("/call"). "/call/call_number" with the number as UTF-8 text posts
 * the call-back notification; tapping it opens RemindCallActivity, which cancels it and dials.
 */
public class CallMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "CallMessageReceiver";
    public static final String ACTION_CALL_NUMBER = "call_number";
    private static final String CHANNEL_ID = "call_back";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String action = messageContext.getAction();
        byte[] data = messageContext.getMessageEvent().getData();
        String number = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
        LogManager2.logMessage(TAG, "action=" + action + " number=" + number);
        if (!ACTION_CALL_NUMBER.equals(action) || TextUtils.isEmpty(number)) {
            return;
        }
        Context context = messageContext.getContext();
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.call_back_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        int id = RemindCallActivity.parseNotificationId(number);
        Intent intent = new Intent(context, RemindCallActivity.class)
                .putExtra("number", number)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.tic)
                .setContentTitle(context.getString(R.string.call_back_title, number))
                .setContentText(context.getString(R.string.call_back_text))
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        nm.notify("incall_notifi" + number, id, builder.build());
    }
}
