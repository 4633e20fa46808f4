package com.torsazo.companion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torsazo.companion.ota.UpdateDialogActivity;
import com.torsazo.companion.ota.UpdateResponse;

/**
 * The pop-up screen of the pop-up queue, by the extra "type": 1 = the video guide (placeholder art
 * and a close control), 2 = an update (extras "status" and "update_info", shown by
 * UpdateDialogActivity, the one update screen).
 */
public class PushAdActivity extends Activity {

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_UPDATE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int type = intent.getIntExtra("type", 0);
        if (type == TYPE_VIDEO) {
            setContentView(R.layout.activity_push_ad);
            findViewById(R.id.push_ad_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (type == TYPE_UPDATE) {
            Intent update = new Intent(this, UpdateDialogActivity.class);
            update.putExtra("status", intent.getIntExtra("status", 0));
            update.putExtra("update_info", intent.<UpdateResponse>getParcelableExtra("update_info"));
            startActivity(update);
            finish();
        } else {
            // No pop-up of another type is shown by this screen.
            finish();
        }
    }
}
