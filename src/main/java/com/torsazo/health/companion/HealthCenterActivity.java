/*
 * Shows a day-by-day health screen where a date picker and a ViewPager stay in step, and runs a
 * manual cloud sync with a spinning icon and a result toast. onCreate builds one date label per
 * timestamp from SyncManager, then points both the picker and the pager at the newest entry. The
 * picker callbacks and the today button update currentIndex and move the pager, while a page swipe
 * nudges the picker one step. A tap on sync calls startSync, which arms a timeout toast, and then
 * sends a push command. SyncResultHandler later posts the success or specific-failure toast on the
 * shared Handler, and ToastRunnable ends the sync through stopSync.
 */
package com.torsazo.health.companion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.annotation.StringRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.health.companion.ui.DatePicker;
import com.torsazo.log.page.PageTracker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import companion.misc.AgreementDialog;
import companion.misc.AgreementManager;
import companion.misc.BaseActivity;
import companion.misc.CompanionTracker;
import companion.misc.ConfirmDialog;
import companion.misc.HealthDataSync;
import companion.misc.HealthDetailPager;
import companion.misc.OldTracker;
import companion.misc.R;
import companion.misc.SyncManager;
import companion.misc.SyncResults;

public class HealthCenterActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
    View.OnClickListener, DatePicker.OnDateScrollListener, DatePicker.OnDateChangedListener,
    SyncManager.SyncListener {
  private ImageView syncIcon;
  private ImageView profileIcon;
  private ImageView todayIcon;
  private DatePicker datePicker;
  private ViewPager viewPager;
  private List<Long> timestamps;
  private List<String> dateLabels = new ArrayList<>();
  /**
   * Index of the date chosen in the picker; it starts at -1 and is set to the last label in
   * onCreate, which means the newest date.
   */
  private int currentIndex = -1;
  /**
   * Last value passed to onDateScrolled; the pager only jumps to currentIndex while this is 0.
   */
  private int pickedIndex;
  private int todayMargin;
  private int datePickerSize;
  private Handler syncHandler;
  /**
   * Wall-clock time before which a sync result toast is held back, so the spin animation runs at
   * least the configured delay.
   */
  private long syncDeadline;
  private SyncManager syncManager;
  private ConfirmDialog loadingDialog;
  /**
   * Both tasks run on syncHandler; SyncResultHandler replaces successTask with one carrying the
   * chosen message, and stopSync cancels whichever instances are current.
   */
  Runnable successTask = new ToastRunnable(R.string.health_main_sync_success);
  Runnable failureTask = new ToastRunnable(R.string.health_main_sync_failed);

  @Override
  protected PageTracker getPageTracker() {
    return CompanionTracker.getInstance().getPageTracker("health");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_health_center);

    syncManager = SyncManager.getInstance(this);
    loadingDialog = new ConfirmDialog(this);
    loadingDialog.setMessage(" ");

    reportPageState(true);

    findViewById(R.id.base_titlebar_back).setOnClickListener(this);
    Typeface typeface = Typeface.createFromAsset(this.getResources().getAssets(),
        "fonts/DIN-Regular.otf");
    ((TextView) findViewById(R.id.title)).setTypeface(typeface);
    todayIcon = (ImageView) findViewById(R.id.today);
    todayIcon.setOnClickListener(this);
    // Any locale whose language code does not contain "zh" gets the English today icon instead of
    // the layout default.
    if (!getResources().getConfiguration().locale.getLanguage().contains("zh")) {
      todayIcon.setImageResource(R.drawable.ic_health_data_today_en);
    }
    todayMargin = getResources().getDimensionPixelSize(R.dimen.health_detail_today_margint);
    datePickerSize = getResources().getDimensionPixelSize(R.dimen.health_detail_date_picker_size);
    syncIcon = (ImageView) findViewById(R.id.sync);
    profileIcon = (ImageView) findViewById(R.id.profile);
    datePicker = (DatePicker) findViewById(R.id.date_picker);
    datePicker.setOnScrollListener(this);
    datePicker.setOnValueChangedListener(this);
    viewPager = (ViewPager) findViewById(R.id.view_pager);
    viewPager.setOnPageChangeListener(this);
    // Keeps one page on each side of the current one alive; pages further away go through
    // destroyItem and release.
    viewPager.setOffscreenPageLimit(1);

    // Get date (timestamp)
    timestamps = syncManager.getTimestamps();
    // Format the time label for pages
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd E", Locale.getDefault());
    // Builds one label per timestamp, in the same order, so picker value i and timestamp i refer
    // to the same day; each label shows the year, month and day plus the short weekday name.
    for (int i = 0; i < timestamps.size(); i++) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timestamps.get(i));
      dateLabels.add(dateFormat.format(cal.getTime()));
    }
    datePicker.setWrapSelectorWheel(false);
    datePicker.setDisplayedValues(dateLabels.toArray(new String[0]));
    datePicker.setMinValue(0);
    datePicker.setMaxValue(dateLabels.size() - 1);
    // Starts on the last label, which is treated as today, so the today shortcut is hidden.
    datePicker.setValue(dateLabels.size() - 1);
    currentIndex = dateLabels.size() - 1;
    todayIcon.setVisibility(View.GONE);

    DayPagerAdapter adapter = new DayPagerAdapter();
    viewPager.setAdapter(adapter);
    viewPager.setCurrentItem(currentIndex);
    syncIcon.setOnClickListener(this);
    profileIcon.setOnClickListener(this);
    syncHandler = new Handler();
    syncManager.addListener(this);

    // The agreement dialog is shown on top of the fully built screen only when AgreementManager
    // reports that acceptance is still needed.
    if (AgreementManager.getInstance().needsAgreement(this)) {
      AgreementDialog dialog = new AgreementDialog(this);
      dialog.show();
    }
  }

  @Override
  protected void onDestroy() {
    // Detaching the adapter first lets the pager destroy its pages, so each HealthDetailPager is
    // released before the listener and timers go away.
    viewPager.setAdapter(null);
    syncManager.removeListener(this);
    if (loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
    // Cancels the pending toast tasks so neither can fire a toast after the activity is gone.
    stopSync();
    reportPageState(false);
    super.onDestroy();
  }

  public static void reportPageState(boolean isStart) {
    if (isStart) {
      OldTracker.getInstance().trackPageEvent(
          "com.torsazo.companion.health.EntireHealthCenter", "page_start");
    } else {
      OldTracker.getInstance().trackPageEvent(
          "com.torsazo.companion.health.EntireHealthCenter", "page_stop");
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Pushing to the cloud waits for an active, connected Wi-Fi network, but the full pull below
    // runs on every resume.
    if (isWifiConnected()) {
      DataSyncService.sendCommand(this, "cmd_push_cloud");
    }
    HealthDataSync.startFullPull(this);
  }

  /**
   * Returns false when there is no active network, so mobile data or no connection both count as
   * not on Wi-Fi.
   */
  private boolean isWifiConnected() {
    final ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected()
            && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.profile) {
      OldTracker.getInstance().trackClick("health_go_profile");
      CompanionTracker.getInstance()
              .getBuilderFactory("fitness")
              .click()
              .page("health_center")
              .button("health_info")
              .track();
      AgreementManager.getInstance().showAgreement(this);
    } else if (v.getId() == R.id.sync) {
      OldTracker.getInstance().trackClick("health_sync");
      startSync();
      // Expects one result, matching the single push command sent with this Messenger; once that
      // result arrives, the toast is scheduled.
      SyncResultHandler handler = new SyncResultHandler(this, 1);
      DataSyncService.sendCommand(this, "cmd_push_cloud", new Messenger(handler));
    } else if (v.getId() == R.id.base_titlebar_back) {
      finish();
    } else if (v.getId() == R.id.today) {
      // Scroll to today
      datePicker.setValue(dateLabels.size() - 1);
      currentIndex = dateLabels.size() - 1;
      // Moves the pager only if the last scroll callback reported 0; otherwise the pager follows
      // once the picker's scroll reports 0.
      scrollViewPagerTo(pickedIndex, currentIndex);
      todayIcon.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }


  // DatePicker.OnDateScrollListener
  @Override
  public void onDateScrolled(DatePicker view, int oldVal) {
    // Stores the picker's reported scroll value, then tries to move the pager; while it is
    // non-zero scrollViewPagerTo does nothing.
    pickedIndex = oldVal;
    scrollViewPagerTo(pickedIndex, currentIndex);
  }

  // DatePicker.OnDateChangedListener
  @Override
  public void onDateChanged(DatePicker picker, int oldVal, int newVal) {
    currentIndex = newVal;
    // The today shortcut is visible whenever the picked date is not the last one.
    if (newVal == dateLabels.size() - 1) {
      todayIcon.setVisibility(View.GONE);
    } else {
      todayIcon.setVisibility(View.VISIBLE);
    }
    scrollViewPagerTo(pickedIndex, currentIndex);
  }

  // ViewPager.onPageChangeListener
  @Override
  public void onPageSelected(int position) {
    // A swipe only nudges the picker one step toward the new page; currentIndex is changed in
    // onDateChanged and the today button, not here. The >= 0 check skips the time before onCreate
    // has set it.
    if (currentIndex != position && currentIndex >= 0) {
      if (position > currentIndex) {
        datePicker.smoothScroll(true);
      } else {
        datePicker.smoothScroll(false);
      }
    }
  }

  private void scrollViewPagerTo(int oldVal, int newVal) {
    // Jumps without animation, and only when the picker has settled (value 0) and the pager is not
    // already on the target, so repeated callbacks do not restart the move.
    if (oldVal == 0 && newVal != viewPager.getCurrentItem()) {
      viewPager.setCurrentItem(newVal, false);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

  @Override
  public void onPageScrollStateChanged(int state) {}


  // implement the interface SyncListener, update the dialog of loading
  @Override
  public void setLoadingVisible(boolean visible) {
    // Show and dismiss are both guarded by isShowing, so repeated calls with the same value do
    // nothing.
    if (visible) {
      if (!loadingDialog.isShowing()) {
        loadingDialog.show();
      }
    } else {
      if (loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
      // until the change of health data is done, we update the pages
      if (viewPager.getAdapter() != null) {
        // notifyDataSetChanged makes the pager call getItemPosition for each live page, which
        // reloads that page's data in place.
        viewPager.getAdapter().notifyDataSetChanged();
      }
    }
  }

  private void startSync() {
    // Clears any earlier timers and animation first, so repeated taps never stack toasts.
    stopSync();
    if (syncIcon != null) {
      RotateAnimation animation =
          new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
          Animation.RELATIVE_TO_SELF, 0.5f);
      animation.setInterpolator(new LinearInterpolator());
      // A repeat count of -1 keeps the icon spinning until stopSync clears the animation.
      animation.setRepeatCount(-1);
      animation.setDuration(
          getResources().getInteger(R.integer.health_anim_duration_sync_rotate));
      syncIcon.startAnimation(animation);
    }
    syncDeadline =
        System.currentTimeMillis()
          + getResources().getInteger(R.integer.health_anim_duration_sync_delay);
    int timeout = getResources().getInteger(R.integer.health_timeout_sync);
    // If no result arrives within the timeout, failureTask shows the failure toast and stops the
    // spinner; a result that arrives first runs stopSync, which removes this task.
    syncHandler.postDelayed(failureTask, timeout);
  }

  private void stopSync() {
    syncHandler.removeCallbacks(successTask);
    syncHandler.removeCallbacks(failureTask);
    if (syncIcon != null) {
      syncIcon.clearAnimation();
    }
  }

  // It only refreshes all data of the pages but does not refresh the Views
  class DayPagerAdapter extends PagerAdapter {
    @Override
    public int getCount() {
      return timestamps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      return o instanceof HealthDetailPager && view == ((HealthDetailPager) o).getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      HealthDetailPager pager = (HealthDetailPager) object;
      container.removeView(pager.getView());
      pager.release();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Page positions run in reverse of the timestamp list: with 7 timestamps, position 0 loads
      // index 6 and position 6 loads index 0.
      int index = timestamps.size() - 1 - position;
      HealthDetailPager healthPage = new HealthDetailPager(container, index);
      container.addView(healthPage.getView());
      healthPage.load();
      return healthPage;
    }

    @Override
    public int getItemPosition(Object object) {
      if (object instanceof HealthDetailPager) {
        ((HealthDetailPager) object).refreshAdapter();
      }
      // The default result keeps each existing view in place, so only the page data is refreshed.
      return super.getItemPosition(object);
    }
  }

  /**
   * Counts down the expected sync results, collects the failed ones, and after the last one
   * schedules the toast on the activity's handler. A WeakReference keeps it from holding the
   * activity, and results that arrive after the activity is collected are dropped.
   */
  static class SyncResultHandler extends SyncResults.Callback {
    private final WeakReference<HealthCenterActivity> activityRef;
    private final List<SyncResults.Result> failures;
    private int pendingCount = 0;

    public SyncResultHandler(HealthCenterActivity activity, int syncServiceCount) {
      activityRef = new WeakReference<>(activity);
      failures = new ArrayList<>(syncServiceCount);
      pendingCount = syncServiceCount;
    }

    @Override
    public void onSyncResult(SyncResults.Result result) {
      if (!result.success) {
        failures.add(result);
      }
      --pendingCount;
      if (pendingCount <= 0) {
        final HealthCenterActivity activity = activityRef.get();
        if (activity == null) {
          return;
        }
        // Holds the toast until syncDeadline: if the deadline is 1500 ms after the tap and the
        // result comes back after 400 ms, the toast waits another 1100 ms; a late result gets
        // delay 0.
        long delay = activity.syncDeadline - System.currentTimeMillis();
        if (delay < 0) {
          delay = 0;
        }
        // Replaces the activity's successTask so that stopSync and onDestroy cancel this new
        // instance.
        activity.successTask = activity.new ToastRunnable(pickFailureMessage());
        activity.syncHandler.postDelayed(activity.successTask, delay);
      }
    }

    @StringRes
    private int pickFailureMessage() {
      // With no failures the message is success. Otherwise it starts as generic failure. A failure
      // from another class sets the sports-failed message. The first DataSyncService failure ends
      // the loop: code 1 gives health-failed, 2 or 3 network-failed, 4 auth-failed, and any other
      // code keeps the message set so far. For failures [other, DataSyncService code 4] the result
      // is auth-failed.
      @StringRes int messageRes = R.string.health_main_sync_success;
      if (!failures.isEmpty()) {
        messageRes = R.string.health_main_sync_failed;
        for (SyncResults.Result result : failures) {
          if (DataSyncService.class.getName().equals(result.className)) {
            final int code = (Integer) result.errorCode;
            switch (code) {
              case 1:
                messageRes = R.string.health_main_sync_health_failed;
                break;
              case 2:
              case 3:
                messageRes = R.string.health_main_sync_network_failed;
                break;
              case 4:
                messageRes = R.string.health_main_sync_auth_failed;
                break;
              default:
                break;
            }
            break;
          } else {
            messageRes = R.string.health_main_sync_sports_failed;
          }
        }
      }
      return messageRes;
    }
  }

  class ToastRunnable implements Runnable {
    @StringRes
    private final int messageRes;

    public ToastRunnable(@StringRes int messageRes) {
      this.messageRes = messageRes;
    }

    @Override
    public void run() {
      Toast.makeText(HealthCenterActivity.this, messageRes, Toast.LENGTH_SHORT).show();
      // Stopping after the toast clears both pending tasks and the spinner, whichever of them
      // fires first.
      stopSync();
    }
  }
}
