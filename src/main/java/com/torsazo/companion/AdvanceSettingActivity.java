/*
 * Drives the advanced settings screen. It shows device ids that can be copied with a long press,
 * offers debug-over-Bluetooth and developer-mode toggles, and links to battery stats and the watch
 * picture viewer. When AppUtils.isOverseas is true it also shows an AW mode page. The Bluetooth
 * toggle talks to AdbBluetoothController, whose callbacks come back through BluetoothListener to
 * update the switch and status text. Each onResume in the overseas case starts CheckAwStatusTask,
 * which sets mIsCheckingAwMode while it runs and stores its result in mAwMode. The wear id
 * refreshes through a preference listener registered in onCreate and removed in onDestroy.
 */
package com.torsazo.companion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.battery.BatteryUsageActivity;
import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.companion.view.ToggleButton;
import com.torsazo.watch.TransmitionClient;

import java.lang.ref.WeakReference;

import companion.misc.AdbBluetoothController;
import companion.misc.AppPrefs;
import companion.misc.AppUtils;
import companion.misc.BaseTabActivity;
import companion.misc.ClipboardHelper;
import companion.misc.ConfirmDialog;
import companion.misc.DeviceIdProvider;
import companion.misc.OldTracker;

public class AdvanceSettingActivity extends BaseTabActivity implements SharedPreferences.OnSharedPreferenceChangeListener , View.OnClickListener{
    private TextView mBluetoothStatus;
    private TextView mWearDeviceIdTv;
    private TextView mPhoneDeviceIdTv;
    private ToggleButton mDebugByBluetoothSwitch;

    /**
     * Obtained in initUi and released in onDestroy. Its listener keeps only a weak reference to
     * this activity.
     */
    private AdbBluetoothController mAdbOverBluetoothController;

    private View mAwModeView ;
    /**
     * True from the status task's onPreExecute until its onPostExecute. onClick uses it to decide
     * whether to open the AW page now or wait.
     */
    private boolean mIsCheckingAwMode;
    /**
     * Last result of PackageUpdateService.isCompatModeEnabled. It is passed to AwWarningActivity
     * as the "isaw" extra and read when developer mode is switched off.
     */
    private boolean mAwMode;

    private SharedPreferences mPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_setting);
        // The listener reacts only to the "wear_device_id" key of this "settings" file, refreshing
        // the displayed id when it changes.
        mPreference = getSharedPreferences("settings", MODE_PRIVATE);
        mPreference.registerOnSharedPreferenceChangeListener(this);
        initUi();
    }

    private void initUi() {
        setTitle(R.string.more_setting);
        mDebugByBluetoothSwitch = (ToggleButton) findViewById(R.id.bluetooth_switch);
        ToggleButton developModeSwitch = (ToggleButton) findViewById(R.id.developer_mode_switch);
        mWearDeviceIdTv = (TextView) findViewById(R.id.tv_device_id_text);
        mPhoneDeviceIdTv = (TextView) findViewById(R.id.tv_phone_device_id_text);
        mBluetoothStatus = (TextView) findViewById(R.id.bluetooth_debug_status);
        mAwModeView = findViewById(R.id.aw_mode);
        findViewById(R.id.battery_stat).setOnClickListener(this);
        findViewById(R.id.image_browse).setOnClickListener(this);
        findViewById(R.id.aw_mode).setOnClickListener(this);
        findViewById(R.id.device_id_viewer).setOnLongClickListener(mLongClickListener);
        findViewById(R.id.phone_device_id_container).setOnLongClickListener(mLongClickListener);
        setWearDeviceId();
        setPhoneDeviceId();
        // The AW row is hidden outside the overseas case, matching updateAwStatus, which only runs
        // the check there.
        if (!AppUtils.isOverseas(this)) {
            mAwModeView.setVisibility(View.GONE);
        }

        mAdbOverBluetoothController = AdbBluetoothController.getInstance(getApplicationContext())
                .setListener(new BluetoothListener(this));
        mDebugByBluetoothSwitch.setOnToggleChanged(new ToggleButton.OnToggleListener() {
            @Override
            public void onToggle(boolean on) {
                // Both the controller and the status line follow the user's toggle. Controller
                // callbacks through BluetoothListener keep the switch in step when the state
                // changes from the controller side.
                mAdbOverBluetoothController.setEnabled(on);
                mBluetoothStatus.setVisibility(on ? View.VISIBLE : View.GONE);
            }
        });

        developModeSwitch.initState();
        developModeSwitch.setOnToggleChanged(new ToggleButton.OnToggleListener() {
            @Override
            public void onToggle(boolean on) {
                // The preference is saved first. Switching off asks for confirmation when AW mode
                // is on, the overseas check passes and a watch is connected; in every other case
                // the screen closes right away.
                AppPrefs.setDeveloperMode(AdvanceSettingActivity.this,on);
                if (!on && mAwMode && AppUtils.isOverseas(getApplicationContext())
                        && AppUtils.isWatchConnected()) {
                    showAWCloseDialog();
                } else {
                    finish();
                }

            }
        });
    }

    private void showAWCloseDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage((CharSequence) getResources().getString(R.string.aw_disable_message));
        dialog.setButtons(getResources().getString(R.string.aw_disable_cancel),
                getResources().getString(R.string.aw_disable_ok));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onSubmit() {
                dialog.dismiss();
                // Confirming closes AW mode through AwWarningActivity and then closes this screen.
                // Cancelling only dismisses the dialog, leaving developer mode already saved as
                // off and the screen open.
                AwWarningActivity.closeAWMode(AdvanceSettingActivity.this);
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks AW status on every resume, so returning from AwWarningActivity picks up any
        // change made there.
        updateAwStatus();
    }

    @Override
    public void onClick(View v) {
        if (v.getId()== R.id.battery_stat){
            jumpToBatteryStatActivity();
        }else if (v.getId() ==R.id.image_browse){
            jumpToPhotoViewerActivity();
        }else if (v.getId() == R.id.aw_mode) {
            // There are three outcomes. With no watch connected, a toast is shown. When no check
            // is running, the page opens with the known status. While a check runs, a progress
            // dialog appears and the row is disabled, which CheckAwStatusTask.onPostExecute takes
            // as the signal to open the page itself.
            if (!AppUtils.isWatchConnected()) {
                Toast.makeText(this, R.string.aw_disconnect, Toast.LENGTH_SHORT).show();
            } else if (!mIsCheckingAwMode) {
                openAwPage();
                OldTracker.getInstance().trackClick("enter_aw_page");
            } else {
                showCheckAwProgress(getString(R.string.aw_checking_message));
                mAwModeView.setEnabled(false);
            }
        }

    }

    private void setWearDeviceId() {
        if (mWearDeviceIdTv != null) {
            mWearDeviceIdTv.setText(AppPrefs.getWearDeviceId(this));
        }
    }

    private void setPhoneDeviceId(){
        if (mPhoneDeviceIdTv != null){
            mPhoneDeviceIdTv.setText(DeviceIdProvider.getDeviceId(this));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("wear_device_id")) {
            setWearDeviceId();
        }
    }

    private void jumpToBatteryStatActivity() {
        startActivity(new Intent(this, BatteryUsageActivity.class));
    }

    private void jumpToPhotoViewerActivity(){
        // Sends the watch a start message with an empty payload before opening the phone-side
        // picture picker.
        TransmitionClient.getInstance().sendMessage("/companion/start_wear_psplay", ""); // start pslayer
        startActivity(new Intent(this, AddPictureActivity.class));
    }

    @Override
    protected void onDestroy() {
        // Releasing the controller and unregistering the preference listener here pairs with their
        // setup in initUi and onCreate.
        mAdbOverBluetoothController.release();
        mPreference.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void updateAwStatus(){
        if (AppUtils.isOverseas(this)) {
            new CheckAwStatusTask().execute(this);
        }
    }

    private void openAwPage() {
        Intent i = new Intent();
        i.putExtra("isaw", mAwMode);
        i.setClass(this, AwWarningActivity.class);
        startActivity(i);
    }

    /**
     * An empty or null message shows nothing. The dialog cannot be dismissed by touching outside
     * it; only the task's dismiss calls close it.
     */
    private void showCheckAwProgress(String message) {
        if (!TextUtils.isEmpty(message)) {
            mDialog = new ProgressDialog(this);
            mDialog.setIndeterminate(true);
            mDialog.setMessage(message);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    private ProgressDialog mDialog;

    private void dismissCheckAwProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Queries compat mode off the UI thread; doInBackground ignores the Context argument passed to
     * execute.
     */
    class CheckAwStatusTask extends AsyncTask<Context, Void, Boolean> {
        private CheckAwStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            return PackageUpdateService.isCompatModeEnabled();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsCheckingAwMode = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation only removes the progress dialog; the checking flag and the row's
            // enabled state are left as they are.
            dismissCheckAwProgress();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mIsCheckingAwMode = false;
            mAwMode = aBoolean;
            dismissCheckAwProgress();
            // A disabled row means a click arrived mid-check, so the page opens now with the fresh
            // status and the row is enabled again.
            if (!mAwModeView.isEnabled()) {
                openAwPage();
                mAwModeView.setEnabled(true);
            }
        }
    }

    /**
     * Static and holding a WeakReference, so the controller keeping this listener does not keep a
     * finished activity reachable. Each callback does nothing once the activity is gone.
     */
    static class BluetoothListener implements AdbBluetoothController.Listener {

        WeakReference<AdvanceSettingActivity> mReference;

        public BluetoothListener(AdvanceSettingActivity activity) {
            mReference = new WeakReference<AdvanceSettingActivity>(activity);
        }

        @Override
        public void onCheckChanged(boolean enabled) {
            AdvanceSettingActivity activity = mReference.get();
            if (activity != null) {
                activity.mBluetoothStatus.setVisibility(enabled ? View.VISIBLE : View.GONE);
                if (enabled) {
                    activity.mDebugByBluetoothSwitch.setToggleOn();
                } else {
                    activity.mDebugByBluetoothSwitch.setToggleOff();
                }
            }
        }

        @Override
        public void onSummaryChanged(String summary) {
            AdvanceSettingActivity activity = mReference.get();
            if (activity != null) {
                activity.mBluetoothStatus.setText(summary);
            }
        }
    }

    /**
     * Copies the displayed device id text for either id row, and shows the toast only when the
     * copy reports success. Every long press is consumed by returning true, including for ids not
     * listed here.
     */
    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener(){


        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()){
                case R.id.device_id_viewer:
                    if (ClipboardHelper.copyToClipboard(AdvanceSettingActivity.this,mWearDeviceIdTv.getText().toString())){
                        Toast.makeText(AdvanceSettingActivity.this,R.string.tip_saved_to_clipboard,Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case R.id.phone_device_id_container:
                    if (ClipboardHelper.copyToClipboard(AdvanceSettingActivity.this,mPhoneDeviceIdTv.getText().toString())){
                        Toast.makeText(AdvanceSettingActivity.this,R.string.tip_saved_to_clipboard,Toast.LENGTH_SHORT).show();
                    }
                    return true;
            }
            return true;
        }
    };


}
