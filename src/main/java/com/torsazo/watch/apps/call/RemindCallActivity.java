/*
 * Invisible activity that, each time it resumes, removes the notification for the number in the
 * "number" extra, then calls that number and finishes. The notification is cancelled by the tag
 * "incall_notifi" plus the number and by an id derived from the number. Both must equal the values
 * it was posted with, or cancel removes nothing. With an empty or missing number, nothing is
 * cancelled or dialled and the activity does not finish itself.
 */
package com.torsazo.watch.apps.call;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.torsazo.companion.R;

/**
 * 透明的activity，在onResume中取消对应的通知并拨打电话。
 */
public class RemindCallActivity extends Activity {

    private NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0f;
        getWindow().setAttributes(lp);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        String phoneNumber = intent.getStringExtra("number");
        if (!TextUtils.isEmpty(phoneNumber)) {
            String tag = "incall_notifi" + phoneNumber;
            int id = parseNotificationId(phoneNumber);
            notificationManager.cancel(tag, id);
            dialNumber(phoneNumber);
        }
    }

    /**
     * Dials the given number and finishes this activity.
     */
    private void dialNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
        finish();
    }

    /**
     * Uses the four characters just before the last one. For "5551234567", the substring from
     * index 5 to 9 is "3456", so the id is 3456. Numbers shorter than five characters, and slices
     * that are not integers, give 1.
     */
    public static int parseNotificationId(String phoneNumber) {
        int id = 1;
        int number = phoneNumber.length();
        if (number < 5) {
            return id;
        }
        String str_seriesNumber = phoneNumber.substring(number - 5, number - 1);
        try {
            id = Integer.parseInt(str_seriesNumber);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }
}
