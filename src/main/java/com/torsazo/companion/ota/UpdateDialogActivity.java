/*
 * Shows a dialog-styled screen for one app update passed in the launching intent. The user can
 * install or download the update, or dismiss it and choose whether to be asked about it again.
 * onCreate reads the update and status extras before initViews binds the widgets and updateViews
 * fills them, so both fields are set before any view is filled. Both buttons hand their work to
 * the UpdateAgent singleton and then finish the screen.
 */
package com.torsazo.companion.ota;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.R;

import java.util.Locale;

import companion.misc.NetworkUtils;
import companion.misc.UpdateAgent;

public class UpdateDialogActivity extends Activity implements View.OnClickListener {

    /**
     * Update details from the "update_info" extra; its version, size, change log and number feed
     * the text and the prompt setting.
     */
    private UpdateResponse updateInfo;
    /**
     * Read from the "status" extra, defaulting to 0; the value 6 switches both the shown text and
     * what the update button does.
     */
    private int status;
    private ImageView wifiWarning;
    private TextView content;
    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_dialog);

        Intent intent = getIntent();
        if (intent != null) {
            updateInfo = intent.getParcelableExtra("update_info");
            status = intent.getIntExtra("status", 0);
        }
        initViews();
        updateViews();

    }

    private void initViews() {
        wifiWarning = (ImageView) findViewById(R.id.wifi_warning);
        content = (TextView) findViewById(R.id.content);
        checkBox = (CheckBox) findViewById(R.id.checkbox);

        Button btUpdate = (Button) findViewById(R.id.update);
        Button btCancel = (Button) findViewById(R.id.cancel);
        btUpdate.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    private void updateViews() {
        boolean isWifi = NetworkUtils.isWifiConnected(this);
        // The warning icon is shown only when no Wi-Fi connection is reported.
        wifiWarning.setVisibility(isWifi ? View.GONE : View.VISIBLE);
        String sizeString;
        // Status 6: the update has already been downloaded.
        if (status == 6) {
            sizeString = getResources().getString(R.string.update_already_download);
        } else {
            sizeString = getResources().getString(R.string.update_size, formatSize(updateInfo.size));
        }
        content.setText(getResources().getString(R.string.update_content, updateInfo.version,
                sizeString, updateInfo.changeLog));

        boolean shouldPrompt = UpdateAgent.getInstance(this).shouldPrompt(updateInfo.number);
        // Checked when the agent says not to prompt for this update number, so a checked box means
        // "don't ask again".
        checkBox.setChecked(!shouldPrompt);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.update) {
            // A downloaded update is installed directly; otherwise a download starts and a toast
            // reports it.
            if (status == 6) {
                UpdateAgent.getInstance(this).installApk();
            } else {
                UpdateAgent.getInstance(this).downloadApk(updateInfo);
                Toast.makeText(this, R.string.update_downloading, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else if (id == R.id.cancel) {
            // The checkbox is stored only on cancel, inverted back into the agent's prompt flag;
            // pressing update leaves the stored setting unchanged.
            UpdateAgent.getInstance(this).setShouldPrompt(updateInfo.number,
                    !checkBox.isChecked());
            finish();
        }
    }

    /**
     * Divides bytes by 1048576 and keeps two decimals, e.g. 5242880 gives "5.00M"; Locale.US keeps
     * a dot as the decimal separator.
     */
    private String formatSize(long size) {
        return String.format(Locale.US, "%.2fM", size / (1024 * 1024f));
    }
}
