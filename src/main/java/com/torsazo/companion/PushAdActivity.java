package com.torsazo.companion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsazo.companion.ota.UpdateDialogActivity;
import com.torsazo.companion.ota.UpdateResponse;

import companion.misc.AdButton;
import companion.misc.ImageLoadUtil;
import companion.misc.JsonUtils;
import companion.misc.JumpActionManager;
import companion.misc.PopResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pop-up screen of the pop-up queue, by the extra "type": 1 = the video guide (placeholder art
 * and a close control), 2 = an update (extras "status" and "update_info", shown by
 * UpdateDialogActivity, the one update screen), 3 = a pop ad (extra "response", the PopResponse JSON:
 * its image from ImageLoadUtil's cache, one button per AdButton in index order, each running its
 * jump action and closing the screen).
 */
public class PushAdActivity extends Activity {

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_UPDATE = 2;
    public static final int TYPE_POP_AD = 3;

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
        } else if (type == TYPE_POP_AD) {
            PopResponse pop = JsonUtils.fromJson(intent.getStringExtra("response"), PopResponse.class);
            if (pop == null) {
                finish();
                return;
            }
            showPopAd(pop);
        } else {
            // No pop-up of another type is shown by this screen.
            finish();
        }
    }

    private void showPopAd(final PopResponse pop) {
        setContentView(R.layout.activity_push_ad_pop);
        findViewById(R.id.push_ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView image = (ImageView) findViewById(R.id.push_ad_image);
        image.setImageBitmap(BitmapFactory.decodeFile(ImageLoadUtil.getImagePath(pop)));
        image.setContentDescription(pop.title);
        LinearLayout row = (LinearLayout) findViewById(R.id.push_ad_buttons);
        List<AdButton> buttons = pop.adButtons == null ? new ArrayList<AdButton>() : new ArrayList<>(pop.adButtons);
        Collections.sort(buttons);
        for (final AdButton adButton : buttons) {
            Button button = new Button(this);
            button.setText(adButton.name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adButton.action != null) {
                        JumpActionManager.jump(PushAdActivity.this, pop.title, adButton.action);
                    }
                    finish();
                }
            });
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
