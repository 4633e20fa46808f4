/*
 * Shows and edits the two zones of a dual-time watch face on the phone, then sends the chosen list
 * to the watch. When the TransmitionClient is connected, onCreate parses the saved list into
 * timeZones, hands it to the TimeZoneFace2 preview and writes it into two rows of text views.
 * Without a connection the activity finishes. Picking a row opens TimeZoneListActivity with
 * request code 1, and the result replaces that slot through setTimeZone. A refresh loop redraws
 * the preview and row times every 100 ms: scheduleRefresh posts message 0, and onMessage re-posts
 * it until onDestroy removes the pending one. The settings menu action sends the package name and
 * the JSON list on two message paths.
 */
package com.torsazo.companion.watchface.timezone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.base.BaseActivity;
import com.torsazo.companion.bean.WatchFaceMessage;
import com.torsazo.watch.TransmitionClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mms.CallbackHandler;
import mms.MessageCallback;
import mms.MessageEncoder;
import mms.TimeFormatUtils;

public class TimeZone2ConfigActivity extends BaseActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener, MessageCallback {
  /**
   * TimeUnit.MILLISECONDS.toMillis(100) is just 100, the spacing of the refresh ticks computed in
   * onMessage.
   */
  private static final long refreshIntervalMillis = TimeUnit.MILLISECONDS.toMillis(100);

  private TextView firstZoneNameView;
  private TextView firstZoneOffsetView;
  private TextView firstZoneTimeView;
  private TextView secondZoneNameView;
  private TextView secondZoneOffsetView;
  private TextView secondZoneTimeView;

  /**
   * Ordered zone slots: index 0 is the first row and gets isCurrent from setTimeZone, and index 1
   * is the second. The same list object goes to the preview, to the picker intent and into the
   * JSON sent to the watch.
   */
  private ArrayList<TimeZoneData> timeZones = new ArrayList<TimeZoneData>();
  private TimeZoneFace2 timeZoneFace;
  private TransmitionClient transmitionClient;
  /**
   * Settings store holding the saved zone list; this activity listens to it for changes between
   * onCreate and onDestroy.
   */
  WatchFacesDataSetting settings;
  /**
   * Read from the "package_name" extra and sent on the change-current-watch path; it stays null
   * when the extra is absent.
   */
  String packageName;
  /**
   * Created only when the client is connected, so code outside the refresh loop checks it for
   * null.
   */
  private CallbackHandler refreshHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_timezone2_configuration);

    if (getIntent() != null) {
      packageName = getIntent().getStringExtra("package_name");
    }

    if (getActionBar() != null) {
      getActionBar().setTitle(R.string.watchface_timezone2_name);
    }

    firstZoneNameView = (TextView) findViewById(R.id.zone_name_first);
    firstZoneOffsetView = (TextView) findViewById(R.id.zone_offset_first);
    firstZoneTimeView = (TextView) findViewById(R.id.zone_time_first);
    secondZoneNameView = (TextView) findViewById(R.id.zone_name_second);
    secondZoneOffsetView = (TextView) findViewById(R.id.zone_offset_second);
    secondZoneTimeView = (TextView) findViewById(R.id.zone_time_second);

    timeZoneFace = (TimeZoneFace2) findViewById(R.id.time_zone_face);
    Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    firstZoneTimeView.setTypeface(roboto);
    secondZoneTimeView.setTypeface(roboto);

    transmitionClient = TransmitionClient.getInstance();
    settings = WatchFacesDataSetting.getInstance(this);
    // The listener is added before the connection check, so the removal in onDestroy has a
    // matching add even when the activity finishes at once.
    settings.addDataChangedListener(this);
    // Without a connection nothing is loaded and refreshHandler stays null.
    if (!transmitionClient.isConnected()) {
      finish();
    } else {
      loadTimeZones(settings.getMultipleTimeZone2Data());
      // An empty payload goes out on the configuration path before the refresh loop starts.
      transmitionClient.sendMessage("/watchface/timezone2_cofiguration", "");
      refreshHandler = new CallbackHandler(this);
      scheduleRefresh();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    timeZoneFace.setTimeZones(timeZones);
    refreshViews();
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    settings.removeDatachangedListener(this);
    // The handler exists only if onCreate found a connection; removing message 0 keeps the loop
    // from ticking again after destroy.
    if (refreshHandler != null) {
      refreshHandler.removeMessages(0);
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the one onChooseTimeZone uses to start the picker; a missing index extra
    // falls back to slot 0.
    if (requestCode == 1 && resultCode == RESULT_OK) {
      String zoneId;
      int idx = data.getIntExtra("extra_index", 0);
      @SuppressWarnings("unchecked")
      HashMap<String, String> timeZoneInfo =
          (HashMap<String, String>) data.getSerializableExtra("extra_timezone");
      // The picker returns a map whose "id" is the zone and whose "name" is cut down by
      // extractCityName to the text in parentheses.
      zoneId = timeZoneInfo.get("id");
      setTimeZone(idx, zoneId, extractCityName(timeZoneInfo.get("name")));
    }
  }

  /**
   * HOUR_OF_DAY gives the 24-hour clock; hours and minutes each go through
   * TimeFormatUtils.twoDigits and are joined by a colon.
   */
  private String formatTime(Calendar calendar) {
    return TimeFormatUtils.twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
        + TimeFormatUtils.twoDigits(calendar.get(Calendar.MINUTE));
  }

  /**
   * Click handler for a zone row: the view id picks the slot, and the whole current list goes
   * along as a serializable extra.
   */
  public void onChooseTimeZone(View view) {
    Intent intent = new Intent(this, TimeZoneListActivity.class);
    intent.putExtra("extra_index", getTimeZoneIndex(view.getId()));
    intent.putExtra("extra_timezone", timeZones);
    startActivityForResult(intent, 1);
  }

  /**
   * Only btn_second_zone maps to slot 1; any other view id, including the first row, maps to slot
   * 0.
   */
  private int getTimeZoneIndex(int viewId) {
    int idx;
    if (viewId == R.id.btn_second_zone) {
      idx = 1;
    } else {
      idx = 0;
    }
    return idx;
  }

  /**
   * Replaces slot idx in place, so the other entries keep their positions. An idx beyond the list
   * size after the removal appends the zone at the end. The id "none" clears the slot, and later
   * entries shift down.
   */
  private void setTimeZone(int idx, String zoneId, String zoneName) {
    if (timeZones.size() > idx) {
      timeZones.remove(idx);
    }
    if (!"none".equals(zoneId)) {
      TimeZoneData timeZoneData = new TimeZoneData();
      timeZoneData.id = zoneId;
      timeZoneData.displayName = zoneName;
      // Only slot 0 is flagged current, and TimeZoneData.compareTo orders flagged entries first.
      if (idx == 0) {
        timeZoneData.isCurrent = true;
      }
      // With [A, B] and idx 1, B is removed, leaving size 1, and the new zone C goes in at min(1,
      // 1) = 1, giving [A, C]. With an empty list and idx 1, it goes in at index 0.
      timeZones.add(Math.min(idx, timeZones.size()), timeZoneData);
    }
    timeZoneFace.setTimeZones(timeZones);
    refreshViews();
  }

  private void loadTimeZones(String timeZoneDatas) {
    // A null result from the parser leaves the current list and the views untouched.
    List<TimeZoneData> zoneDatas = JSON.parseArray(timeZoneDatas, TimeZoneData.class);
    if (zoneDatas != null) {
      // The list is cleared and refilled in place, so timeZones keeps the same object.
      timeZones.clear();
      timeZones.addAll(zoneDatas);
      timeZoneFace.setTimeZones(timeZones);
      refreshViews();
    }
  }

  private String describeDayAndOffset(String timezoneId) {
    String describe = "";
    // A zone whose id equals the phone's default zone id gets only the current-zone label.
    if (TimeZone.getDefault().getID().equals(timezoneId)) {
      describe = getResources().getString(R.string.watchface_timezone_watch_current_time_zone);
    } else {
      StringBuilder sb = new StringBuilder();
      TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
      Calendar calendar = Calendar.getInstance(timeZone);
      Calendar watchCalendar = Calendar.getInstance();
      // year is included so that the comparison also holds across new year
      int zoneDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
      int watchDay = watchCalendar.get(Calendar.YEAR) * 1000
          + watchCalendar.get(Calendar.DAY_OF_YEAR);
      if (zoneDay > watchDay) {
        sb.append(getResources().getString(
            R.string.watchface_timezone_watch_tomorrow_time_zone));
      } else if (zoneDay < watchDay) {
        sb.append(getResources().getString(
            R.string.watchface_timezone_watch_yesterday_time_zone));
      } else {
        sb.append(getResources().getString(
            R.string.watchface_timezone_watch_current_time_zone));
      }
      sb.append(getResources().getString(R.string.watchface_timezone_time_zone_diff));
      long currentMillis = System.currentTimeMillis();
      int diffMillis;
      // Both offsets are taken at the same instant, so daylight saving in either zone counts. For
      // example, a zone at +5:30 against a default of +0 gives 19,800,000 ms.
      diffMillis = timeZone.getOffset(currentMillis)
          - TimeZone.getDefault().getOffset(currentMillis);
      int absDiffMillis = Math.abs(diffMillis);
      // Integer division truncates to whole hours, so 19,800,000 / 3,600,000 = 5 is shown as plus
      // 5 hours. Any gap under an hour, such as 30 minutes, gives 0, and the result becomes the
      // current-zone label alone, dropping the day text built above.
      if ((absDiffMillis / (1000 * 3600)) == 0) {
        describe = getResources().getString(R.string.watchface_timezone_watch_current_time_zone);
      } else {
        if (diffMillis < 0) {
          sb.append(getResources().getString(R.string.watchface_timezone_time_zone_minus));
        } else {
          sb.append(getResources().getString(R.string.watchface_timezone_time_zone_plus));
        }
        sb.append(absDiffMillis / (1000 * 3600)).append(
            getResources().getString(R.string.watchface_timezone_unit_hour));
        describe = sb.toString();
      }
    }
    return describe;
  }

  /**
   * Returns the text between the first "(" and the first ")", so "Asia (Tokyo)" gives "Tokyo". If
   * either bracket is missing, the pair is empty, or ")" comes before "(", the whole name is
   * returned.
   */
  private String extractCityName(String orishName) {
    String name;
    int startOfSecondPart = orishName.indexOf("(");
    int endOfSecondPart = orishName.indexOf(")");
    if (startOfSecondPart > -1 && endOfSecondPart > -1
        && endOfSecondPart - startOfSecondPart > 1) {
      name = orishName.substring(startOfSecondPart + 1, endOfSecondPart);
    } else {
      name = orishName;
    }
    return name;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.customtime_config, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean successful = false;
    // Two messages go out in order: first the encoded package name on the change-current-watch
    // path, then the zone list as JSON on the configuration path.
    if (item.getItemId() == R.id.action_settings) {
      WatchFaceMessage message = new WatchFaceMessage();
      message.setMessage(packageName);
      TransmitionClient.getInstance().sendMessage(
          "/watchface/change_current_watch",
          MessageEncoder.encode(message));
      transmitionClient.sendMessage("/watchface/timezone2_cofiguration",
          JSON.toJSONString(timeZones));
      successful = true;
    } else {
      successful = super.onOptionsItemSelected(item);
    }
    return successful;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only keys for this face's zone list trigger a reload from settings.
    if (settings.isKeyForTimeZone2(key)) {
      loadTimeZones(settings.getMultipleTimeZone2Data());
    }
  }

  // dispatch message
  @Override
  public void onMessage(Message msg) {
    // update UI periodically
    timeZoneFace.invalidate();
    refreshViews();
    long timeMs = System.currentTimeMillis();
    // The delay lines the next tick up with the next multiple of the interval since the epoch. At
    // a time ending in 1234 ms, 1234 % 100 = 34, so the delay is 66 ms.
    long delayMs =
        refreshIntervalMillis - (timeMs % refreshIntervalMillis);
    // Re-posting here keeps the loop running after scheduleRefresh starts it.
    refreshHandler.sendEmptyMessageDelayed(0, delayMs);
  }

  private void refreshViews() {
    int timeCount = timeZones.size();
    // Rows are written only when at least two zones exist; with fewer, the text views keep
    // whatever they showed before.
    if (timeCount > 1) {
      TimeZoneData info = timeZones.get(0);
      firstZoneNameView.setText(info.displayName);
      Calendar today = Calendar.getInstance(TimeZone.getTimeZone(info.id));
      firstZoneTimeView.setText(formatTime(today));
      firstZoneOffsetView.setText(describeDayAndOffset(info.id));

      info = timeZones.get(1);
      secondZoneNameView.setText(info.displayName);
      today = Calendar.getInstance(TimeZone.getTimeZone(info.id));
      secondZoneTimeView.setText(formatTime(today));
      secondZoneOffsetView.setText(describeDayAndOffset(info.id));
    }
  }

  private void scheduleRefresh() {
    // Dropping any queued message 0 first keeps a single chain of ticks running.
    refreshHandler.removeMessages(0);
    refreshHandler.sendEmptyMessage(0);
  }
}
