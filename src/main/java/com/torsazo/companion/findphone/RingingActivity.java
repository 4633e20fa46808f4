package com.torsazo.companion.findphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.torsazo.companion.R;

/**
 * The watch looks for the phone: with "findPhoneFlag" true the default ringtone plays on the alarm
 * stream, looping, with vibration, until the stop button; false (a later start) stops and closes.
 */
public class RingingActivity extends Activity {
    private static final String TAG = "RingingActivity";
    private static final long[] VIBRATE_PATTERN = {0, 800, 800};

    private MediaPlayer player;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringing);
        findViewById(R.id.ringing_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAndFinish();
            }
        });
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (intent != null && intent.getBooleanExtra("findPhoneFlag", false)) {
            startRinging();
        } else {
            stopAndFinish();
        }
    }

    private void startRinging() {
        if (player != null) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "cannot play the ringtone", e);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
    }

    private void stopRinging() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "ringtone not playing", e);
            }
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    private void stopAndFinish() {
        stopRinging();
        finish();
    }

    @Override
    protected void onDestroy() {
        stopRinging();
        super.onDestroy();
    }
}
