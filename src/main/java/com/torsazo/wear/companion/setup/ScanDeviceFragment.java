/*
 * Runs the Bluetooth search screen of companion setup. While the fragment is started, a broadcast
 * receiver feeds found devices into one shared BluetoothDeviceAdapter, which drives both six
 * animated button-and-label slots and the full list in a dialog. onStart registers the receiver
 * and starts discovery. onStop drops queued animations, resets the slot flags, stops discovery and
 * unregisters, so the slots animate again on the next start. A tap on a slot or a dialog row ends
 * in pairWith, which checks the region match, removes any existing bond and hands the device to
 * the host activity's StateCallback.
 */
package com.torsazo.wear.companion.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.MainActivity;
import com.torsazo.companion.R;

import companion.misc.AppPrefs;
import companion.misc.BluetoothBondHelper;
import companion.misc.VersionUtils;

/**
 * Routes clicks for the six slots and for the cancel, more, later and setting views; the host
 * activity must implement StateCallback.
 */
public class ScanDeviceFragment extends Fragment implements View.OnClickListener {

  private static final String TAG = "ScanDeviceFragment";

  /**
   * Base step in milliseconds for staggering slot reveals: slot n is revealed n * DELAY after it
   * is first filled, so the sixth slot appears 6 * 200 = 1200 ms later.
   */
  private static final long DELAY = 200;

  /**
   * Covers the three broadcasts mBtActionReceiver handles: device found, discovery finished and
   * adapter state changed.
   */
  private static final IntentFilter BT_EVENT_FILTER;

  private StateCallback mStateCallback;
  private BluetoothDeviceAdapter mDeviceAdapter;
  private BluetoothDialog mDialog;
  /**
   * Set once more than six devices are counted; tells the sixth slot's reveal to schedule a
   * refresh of all six slots.
   */
  private boolean mNeedRepositionBt;
  /**
   * Becomes true only after that deferred refresh has run; from then on each extra find refreshes
   * the slots at once.
   */
  private boolean mAllAnimationDone;
  /**
   * All delayed reveals and the pairing hand-off go through this handler, so onStop can drop every
   * pending one with a single call.
   */
  private Handler mHandler = new Handler();

  /**
   * Each flag marks a slot whose reveal is already scheduled, so later finds only rewrite its icon
   * and name instead of replaying the animation.
   */
  private boolean mHasShownFirstBt;
  private boolean mHasShownSecondBt;
  private boolean mHasShownThirdBt;
  private boolean mHasShownFourthBt;
  private boolean mHasShownFifthBt;
  private boolean mHasShownSixthBt;

  /**
   * Slot n shows adapter item n, for n from 0 to 5.
   */
  private Button mFirstBt;
  private Button mSecondBt;
  private Button mThirdBt;
  private Button mFourthBt;
  private Button mFifthBt;
  private Button mSixthBt;

  private TextView mFirstTv;
  private TextView mSecondTv;
  private TextView mThirdTv;
  private TextView mFourthTv;
  private TextView mFifthTv;
  private TextView mSixthTv;

  static {
    BT_EVENT_FILTER = new IntentFilter();
    BT_EVENT_FILTER.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    BT_EVENT_FILTER.addAction(BluetoothDevice.ACTION_FOUND);
    BT_EVENT_FILTER.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Throws ClassCastException if the host activity does not implement StateCallback.
    mStateCallback = (StateCallback) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_looking_for_device, container, false);

    // The adapter is created before the dialog so that the dialog list and the slots read the same
    // data; a dialog selection goes to pairWith just as a slot tap does.
    mDeviceAdapter = new BluetoothDeviceAdapter(getActivity());
    mDialog = new BluetoothDialog(getActivity());
    mDialog.setCallback(new BluetoothDialog.Callback() {
      @Override public void onSelect(BluetoothDevice device) {
        pairWith(device);
      }

      @Override public void onCancel() {
        // do nothing
      }
    });
    mDialog.setAdapter(mDeviceAdapter);

    initUi(v);
    return v;
  }

  /**
   * The setting view is made visible and clickable only when AppPrefs reports the notification
   * listener as disabled; otherwise it keeps its layout visibility and gets no listener.
   */
  private void initUi(View view) {
    mFirstBt = (Button) view.findViewById(R.id.first_bt);
    mSecondBt = (Button) view.findViewById(R.id.second_bt);
    mThirdBt = (Button) view.findViewById(R.id.third_bt);
    mFourthBt = (Button) view.findViewById(R.id.fourth_bt);
    mFifthBt = (Button) view.findViewById(R.id.fifth_bt);
    mSixthBt = (Button) view.findViewById(R.id.sixth_bt);

    mFirstTv = (TextView) view.findViewById(R.id.first_tv);
    mSecondTv = (TextView) view.findViewById(R.id.second_tv);
    mThirdTv = (TextView) view.findViewById(R.id.third_tv);
    mFourthTv = (TextView) view.findViewById(R.id.fourth_tv);
    mFifthTv = (TextView) view.findViewById(R.id.fifth_tv);
    mSixthTv = (TextView) view.findViewById(R.id.sixth_tv);

    mFirstBt.setOnClickListener(this);
    mSecondBt.setOnClickListener(this);
    mThirdBt.setOnClickListener(this);
    mFourthBt.setOnClickListener(this);
    mFifthBt.setOnClickListener(this);
    mSixthBt.setOnClickListener(this);
    view.findViewById(R.id.cancel).setOnClickListener(this);
    view.findViewById(R.id.more).setOnClickListener(this);
    view.findViewById(R.id.later).setOnClickListener(this);

    if (!AppPrefs.isNotificationListenerEnabled(getActivity().getApplicationContext())) {
      View settingView = view.findViewById(R.id.setting);
      settingView.setVisibility(View.VISIBLE);
      settingView.setOnClickListener(this);
    }
  }

  @Override public void onStart() {
    super.onStart();

    // The receiver is registered before the scan starts, so ACTION_FOUND broadcasts from the new
    // scan can reach it.
    getActivity().registerReceiver(mBtActionReceiver, BT_EVENT_FILTER);

    startDiscovery();
  }

  @Override public void onStop() {
    // Pending reveals are removed first so none of them touches a slot after the adapter is
    // cleared below; resetting the flags makes the next onStart replay the animations.
    mHandler.removeCallbacksAndMessages(null);
    mHasShownFirstBt = false;
    mHasShownSecondBt = false;
    mHasShownThirdBt = false;
    mHasShownFourthBt = false;
    mHasShownFifthBt = false;
    mHasShownSixthBt = false;
    stopDiscovery();
    getActivity().unregisterReceiver(mBtActionReceiver);
    super.onStop();
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // The dialog is dismissed so its window does not outlive the activity.
    if (mDialog != null) {
      mDialog.dismiss();
    }
  }

  /**
   * Clears the adapter's cache, cancels any scan already running, then starts a new one.
   */
  private void startDiscovery() {
    mDeviceAdapter.clearCache();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter.isDiscovering()) {
      adapter.cancelDiscovery();
    }
    adapter.startDiscovery();
  }

  /**
   * Adds the device with its RSSI, redraws the slots, and refreshes the dialog list only while the
   * dialog is showing.
   */
  private void onDeviceFound(BluetoothDevice device, BluetoothClass btClass, short rssi) {
    mDeviceAdapter.add(device, null, null, rssi);
    showBluetoothCircles();
    if (mDialog.isShowing()) {
      showDeviceList();
    }
  }

  /**
   * For each of the first six positions below the current count, the first call schedules that
   * slot's reveal at (index + 1) * DELAY; later calls rewrite the icon and name in place. For
   * example, a call with 3 devices schedules slots 0 to 2 at 200, 400 and 600 ms; a later call
   * with 4 devices updates slots 0 to 2 at once and schedules slot 3 at 800 ms from that call.
   * Each runnable reads its adapter item when it runs, not when it is scheduled.
   */
  private void showBluetoothCircles() {
    int size = mDeviceAdapter.getCount();

    if (size > 0) {
      if (!mHasShownFirstBt) {
        mHasShownFirstBt = true;

        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            mFirstBt.setVisibility(View.VISIBLE);
            mFirstBt.setBackgroundResource(mDeviceAdapter.getItem(0).getIconRes());
            // The button starts transparent at 10% scale and bounces to full size over 600 ms,
            // while its label fades in over 400 ms.
            mFirstBt.setAlpha(0f);
            mFirstBt.setScaleX(0.1f);
            mFirstBt.setScaleY(0.1f);
            mFirstBt.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(600)
                .setInterpolator(new BounceInterpolator())
                .start();

            mFirstTv.setVisibility(View.VISIBLE);
            mFirstTv.setText(mDeviceAdapter.getItem(0).name);
            mFirstTv.setAlpha(0f);
            mFirstTv.animate()
                .alpha(1.0f)
                .setDuration(400)
                .start();
          }
        }, DELAY);
      } else {
        mFirstBt.setBackgroundResource(mDeviceAdapter.getItem(0).getIconRes());
        mFirstTv.setText(mDeviceAdapter.getItem(0).name);
      }
    }
    if (size > 1) {
      if (!mHasShownSecondBt) {
        mHasShownSecondBt = true;

        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            mSecondBt.setVisibility(View.VISIBLE);
            mSecondBt.setBackgroundResource(mDeviceAdapter.getItem(1).getIconRes());
            mSecondBt.setAlpha(0f);
            mSecondBt.setScaleX(0.1f);
            mSecondBt.setScaleY(0.1f);
            mSecondBt.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(600)
                .setInterpolator(new BounceInterpolator())
                .start();

            mSecondTv.setVisibility(View.VISIBLE);
            mSecondTv.setText(mDeviceAdapter.getItem(1).name);
            mSecondTv.setAlpha(0f);
            mSecondTv.animate()
                .alpha(1.0f)
                .setDuration(400)
                .start();
          }
        }, 2 * DELAY);
      } else {
        mSecondBt.setBackgroundResource(mDeviceAdapter.getItem(1).getIconRes());
        mSecondTv.setText(mDeviceAdapter.getItem(1).name);
      }
    }

    if (size > 2) {
      if (!mHasShownThirdBt) {
        mHasShownThirdBt = true;

        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            mThirdBt.setVisibility(View.VISIBLE);
            mThirdBt.setBackgroundResource(mDeviceAdapter.getItem(2).getIconRes());
            mThirdBt.setAlpha(0f);
            mThirdBt.setScaleX(0.1f);
            mThirdBt.setScaleY(0.1f);
            mThirdBt.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(600)
                .setInterpolator(new BounceInterpolator())
                .start();

            mThirdTv.setVisibility(View.VISIBLE);
            mThirdTv.setText(mDeviceAdapter.getItem(2).name);
            mThirdTv.setAlpha(0f);
            mThirdTv.animate()
                .alpha(1.0f)
                .setDuration(400)
                .start();
          }
        }, 3 * DELAY);
      } else {
        mThirdBt.setBackgroundResource(mDeviceAdapter.getItem(2).getIconRes());
        mThirdTv.setText(mDeviceAdapter.getItem(2).name);
      }
    }

    if (size > 3) {
      if (!mHasShownFourthBt) {
        mHasShownFourthBt = true;

        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            mFourthBt.setVisibility(View.VISIBLE);
            mFourthBt.setBackgroundResource(mDeviceAdapter.getItem(3).getIconRes());
            mFourthBt.setAlpha(0f);
            mFourthBt.setScaleX(0.1f);
            mFourthBt.setScaleY(0.1f);
            mFourthBt.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(600)
                .setInterpolator(new BounceInterpolator())
                .start();

            mFourthTv.setVisibility(View.VISIBLE);
            mFourthTv.setText(mDeviceAdapter.getItem(3).name);
            mFourthTv.setAlpha(0f);
            mFourthTv.animate()
                .alpha(1.0f)
                .setDuration(400)
                .start();
          }
        }, 4 * DELAY);
      } else {
        mFourthBt.setBackgroundResource(mDeviceAdapter.getItem(3).getIconRes());
        mFourthTv.setText(mDeviceAdapter.getItem(3).name);
      }
    }

    if (size > 4) {
      if (!mHasShownFifthBt) {
        mHasShownFifthBt = true;

        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            mFifthBt.setVisibility(View.VISIBLE);
            mFifthBt.setBackgroundResource(mDeviceAdapter.getItem(4).getIconRes());
            mFifthBt.setAlpha(0f);
            mFifthBt.setScaleX(0.1f);
            mFifthBt.setScaleY(0.1f);
            mFifthBt.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(600)
                .setInterpolator(new BounceInterpolator())
                .start();

            mFifthTv.setVisibility(View.VISIBLE);
            mFifthTv.setText(mDeviceAdapter.getItem(4).name);
            mFifthTv.setAlpha(0f);
            mFifthTv.animate()
                .alpha(1.0f)
                .setDuration(400)
                .start();
          }
        }, 5 * DELAY);
      } else {
        mFifthBt.setBackgroundResource(mDeviceAdapter.getItem(4).getIconRes());
        mFifthTv.setText(mDeviceAdapter.getItem(4).name);
      }
    }

    if (size > 5) {
      if (!mHasShownSixthBt) {
        mHasShownSixthBt = true;

        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            mSixthBt.setVisibility(View.VISIBLE);
            mSixthBt.setBackgroundResource(mDeviceAdapter.getItem(5).getIconRes());
            mSixthBt.setAlpha(0f);
            mSixthBt.setScaleX(0.1f);
            mSixthBt.setScaleY(0.1f);
            mSixthBt.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(600)
                .setInterpolator(new BounceInterpolator())
                .start();

            mSixthTv.setVisibility(View.VISIBLE);
            mSixthTv.setText(mDeviceAdapter.getItem(5).name);
            mSixthTv.setAlpha(0f);
            mSixthTv.animate()
                .alpha(1.0f)
                .setDuration(400)
                .start();

            // If more than six devices were already counted when the sixth slot appears, the code
            // waits 400 ms more, refreshes all six slots and marks the animations done, so later
            // finds refresh directly.
            if (mNeedRepositionBt) {
              mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                  repositionDevice();
                  mNeedRepositionBt = false;
                  mAllAnimationDone = true;
                }
              }, 400);
            }
          }
        }, 6 * DELAY);
      } else {
        mSixthBt.setBackgroundResource(mDeviceAdapter.getItem(5).getIconRes());
        mSixthTv.setText(mDeviceAdapter.getItem(5).name);
      }
    }

    // Before the sixth reveal has run, only the flag is set and that reveal performs the refresh;
    // once mAllAnimationDone is set, the refresh happens here at once.
    if (size > 6) {
      mNeedRepositionBt = true;
      if (mAllAnimationDone) {
        repositionDevice();
        mNeedRepositionBt = false;
      }
    }
  }

  /**
   * Rewrites all six slots from adapter items 0 to 5. Both callers reach it only after more than
   * six devices were counted, so these positions exist.
   */
  private void repositionDevice() {
    mFirstBt.setBackgroundResource(mDeviceAdapter.getItem(0).getIconRes());
    mFirstTv.setText(mDeviceAdapter.getItem(0).name);
    mSecondBt.setBackgroundResource(mDeviceAdapter.getItem(1).getIconRes());
    mSecondTv.setText(mDeviceAdapter.getItem(1).name);
    mThirdBt.setBackgroundResource(mDeviceAdapter.getItem(2).getIconRes());
    mThirdTv.setText(mDeviceAdapter.getItem(2).name);
    mFourthBt.setBackgroundResource(mDeviceAdapter.getItem(3).getIconRes());
    mFourthTv.setText(mDeviceAdapter.getItem(3).name);
    mFifthBt.setBackgroundResource(mDeviceAdapter.getItem(4).getIconRes());
    mFifthTv.setText(mDeviceAdapter.getItem(4).name);
    mSixthBt.setBackgroundResource(mDeviceAdapter.getItem(5).getIconRes());
    mSixthTv.setText(mDeviceAdapter.getItem(5).name);
  }

  private void showDeviceList() {
    // Makes the dialog's list redraw from the shared adapter.
    mDeviceAdapter.notifyDataSetChanged();
  }

  private void stopDiscovery() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    adapter.cancelDiscovery();

    // Empties the adapter completely, which goes further than the clearCache call in
    // startDiscovery.
    mDeviceAdapter.clear();
  }

  /**
   * A null device is ignored. A name that fails the region check shows a toast and stops here. An
   * already bonded device has its bond removed first, so pairing starts fresh. The callback is
   * posted to the handler, so it runs after the current click or broadcast handling returns.
   */
  private void pairWith(BluetoothDevice device) {
    if (device != null) {
      if (!isVersionMatched(device.getName())) {
        Toast.makeText(getActivity(), R.string.tips_hand_pair_mismatch, Toast.LENGTH_SHORT).show();
        return;
      }

      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        BluetoothBondHelper.removeBond(device);
      }
      mHandler.post(new Runnable() {
        @Override public void run() {
          mStateCallback.pairDevice(device);
        }
      });
    }
  }

  /**
   * Returns true exactly when VersionUtils.isOverseas and isI18nWatch give the same answer: true
   * with true, or false with false. True with false returns false.
   */
  private boolean isVersionMatched(String name) {
    boolean isForeign = VersionUtils.isOverseas(getActivity());
    boolean isI18nWatch = VersionUtils.isI18nWatch(name);

    return (isForeign && isI18nWatch) || (!isForeign && !isI18nWatch);
  }

  /**
   * Runs on the main thread while registered between onStart and onStop.
   */
  private final BroadcastReceiver mBtActionReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        BluetoothClass deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
        // Falls back to BluetoothDeviceAdapter.UNKNOWN_RSSI when the broadcast carries no RSSI.
        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
            BluetoothDeviceAdapter.UNKNOWN_RSSI);
        onDeviceFound(device, deviceClass, rssi);
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        // A finished scan is restarted only while the fragment is visible, so the device list
        // keeps growing as long as the screen is shown.
        if (isVisible()) {
          BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
          if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
          }
          adapter.startDiscovery();
        }
      } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        // Only the change to the off state is reported as btDisable.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            == BluetoothAdapter.STATE_OFF) {
          mStateCallback.btDisable();
          // The device dialog is closed as well.
          if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
          }
        }
      }
    }
  };

  /**
   * Slot buttons map to adapter positions 0 to 5; cancel only finishes the activity, while later
   * also records the skip.
   */
  @Override public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.cancel) {
      getActivity().finish();
    } else if (id == R.id.more) {
      mDialog.show();
    } else if (id == R.id.first_bt) {
      pairWithDevice(0);
    } else if (id == R.id.second_bt) {
      pairWithDevice(1);
    } else if (id == R.id.third_bt) {
      pairWithDevice(2);
    } else if (id == R.id.fourth_bt) {
      pairWithDevice(3);
    } else if (id == R.id.fifth_bt) {
      pairWithDevice(4);
    } else if (id == R.id.sixth_bt) {
      pairWithDevice(5);
    } else if (id == R.id.setting) {
      try {
        // The settings screen is opened by its action string; if no activity handles it, the
        // exception is caught and the tap does nothing.
        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
      } catch (ActivityNotFoundException e) {
        // do nothing
      }
    } else if (id == R.id.later) {
      // The skip is recorded before leaving for the main page.
      AppPrefs.markSetupSkipped(getActivity().getApplicationContext());
      jumpToMainPage();
    }
  }

  private void pairWithDevice(int position) {
    // Taps on a slot whose position is not in the adapter are ignored, for example after
    // stopDiscovery has cleared the list.
    if (mDeviceAdapter.getCount() > position) {
      pairWith(mDeviceAdapter.getItem(position).device);
    }
  }

  private void jumpToMainPage() {
    Intent intent = new Intent(getActivity(), MainActivity.class);
    // NEW_TASK with CLEAR_TASK removes the existing task's activities, so MainActivity starts as
    // the only one.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    getActivity().startActivity(intent);
    getActivity().finish();
  }

  /**
   * Shows the shared adapter as a list. The cancel button and a tap on a row with a device both
   * report to the Callback and then cancel the dialog.
   */
  static class BluetoothDialog extends Dialog implements View.OnClickListener,
      AdapterView.OnItemClickListener {

    ListView mListView;
    Callback mCallback;

    public BluetoothDialog(Context context) {
      // With the DialogWhenLarge theme, the dialog fills the screen on small displays and floats
      // on large ones.
      super(context, android.R.style.Theme_Holo_Light_DialogWhenLarge);
      init();
    }

    private void init() {
      // The title feature must be requested before setContentView, or Android throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.dialog_bluetooth_device_list);

      mListView = (ListView) findViewById(R.id.list);
      mListView.setOnItemClickListener(this);

      findViewById(R.id.cancel).setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
      mCallback = callback;
    }

    /**
     * Works only after init has created mListView, which happens in the constructor.
     */
    public void setAdapter(BluetoothDeviceAdapter adapter) {
      mListView.setAdapter(adapter);
    }

    @Override public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.cancel) {
        if (mCallback != null) {
          mCallback.onCancel();
        }
        cancel();
      }
    }

    /**
     * A row whose device is null shows a toast and leaves the dialog open for another choice.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      BluetoothDeviceAdapter.BtDevice btDevice =
          ((BluetoothDeviceAdapter) mListView.getAdapter()).getItem(position);
      BluetoothDevice device = btDevice.device;
      if (device != null) {
        if (mCallback != null) {
          mCallback.onSelect(device);
        }
        cancel();
      } else {
        Toast.makeText(getContext(), R.string.choose_pair_device, Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * onSelect receives the chosen device before the dialog cancels; onCancel is called only by
     * the cancel button.
     */
    public interface Callback {
      public void onSelect(BluetoothDevice firstDevice);

      public void onCancel();
    }
  }
}
