/*
 * Shows and edits up to three zones of a world-time watch face on the phone and sends the chosen
 * list to the watch. When the TransmitionClient is connected, onCreate parses the saved list into
 * timeZones, hands it to the TimeZoneFace preview and fills three rows of text views. It also
 * registers the third row for a delete context menu; without a connection it finishes. Rows open
 * TimeZoneListActivity with request code 1, and the result goes through setTimeZone, while the
 * context menu removes slot 2. A refresh loop of message 0 redraws the preview and row times once
 * a minute until onDestroy, and the settings menu action sends the package name, then the JSON
 * list.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mms.CallbackHandler;
import mms.MessageCallback;
import mms.MessageEncoder;
import mms.TimeFormatUtils;

public class TimeZoneConfigActivity extends BaseActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener, MessageCallback {

  private TextView firstZoneNameView;
  private TextView firstZoneOffsetView;
  private TextView firstZoneTimeView;
  private TextView secondZoneNameView;
  private TextView secondZoneOffsetView;
  private TextView secondZoneTimeView;
  private TextView thirdZoneNameView;
  private TextView thirdZoneOffsetView;
  private TextView thirdZoneTimeView;

  /**
   * Ordered slots for rows one to three; index 0 gets isCurrent from setTimeZone. The same object
   * goes to the preview, which sorts it in place when it holds three entries, to the picker intent
   * and into the JSON sent to the watch.
   */
  private ArrayList<TimeZoneData> timeZones = new ArrayList<TimeZoneData>();

  private TimeZoneFace timeZoneFace;

  private TransmitionClient transmitionClient;

  WatchFacesDataSetting settings;
  /**
   * Read from the "package_name" extra and sent on the change-current-watch path; it stays null
   * when the extra is absent.
   */
  String packageName;
  /**
   * One minute, or 60,000 ms: the spacing of the refresh ticks computed in onMessage.
   */
  private static final long refreshIntervalMillis =
      TimeUnit.MINUTES.toMillis(1);

  /**
   * Created only when the client is connected, hence the null check in onDestroy.
   */
  private CallbackHandler refreshHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_timezone_configuration);

    if (getIntent() != null) {
      packageName = getIntent().getStringExtra("package_name");
    }

    if (getActionBar() != null) {
      getActionBar().setTitle(R.string.watchface_timezone_name);
    }

    firstZoneNameView = (TextView) findViewById(R.id.zone_name_first);
    firstZoneOffsetView = (TextView) findViewById(R.id.zone_offset_first);
    firstZoneTimeView = (TextView) findViewById(R.id.zone_time_first);
    secondZoneNameView = (TextView) findViewById(R.id.zone_name_second);
    secondZoneOffsetView = (TextView) findViewById(R.id.zone_offset_second);
    secondZoneTimeView = (TextView) findViewById(R.id.zone_time_second);
    thirdZoneNameView = (TextView) findViewById(R.id.zone_name_third);
    thirdZoneOffsetView = (TextView) findViewById(R.id.zone_offset_third);
    thirdZoneTimeView = (TextView) findViewById(R.id.zone_time_third);

    timeZoneFace = (TimeZoneFace) findViewById(R.id.time_zone_face);
    Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    firstZoneTimeView.setTypeface(roboto);
    secondZoneTimeView.setTypeface(roboto);
    thirdZoneTimeView.setTypeface(roboto);

    transmitionClient = TransmitionClient.getInstance();
    settings = WatchFacesDataSetting.getInstance(this);
    // The listener is added before the connection check, so the removal in onDestroy has a
    // matching add even when the activity finishes at once.
    settings.addDataChangedListener(this);
    if (!transmitionClient.isConnected()) {
      finish();
    } else {
      loadTimeZones(settings.getMultipleTimeZoneData());
      // An empty payload goes out on the configuration path before the refresh loop starts.
      transmitionClient.sendMessage("/watchface/timezone_cofiguration", "");
      refreshHandler = new CallbackHandler(this);
      scheduleRefresh();

      // Long-pressing the third row opens the menu built in onCreateContextMenu.
      registerForContextMenu(findViewById(R.id.time_zone_third));
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    if (v.getId() == R.id.time_zone_third) {
      // The delete item is offered only when a third zone exists; otherwise the menu gets no
      // items.
      if (timeZones.size() > 2) {
        menu.add(0, 0, 0, R.string.watchface_timezone_menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Any selected item removes slot 2, since delete is the only item ever added. The size check
    // keeps remove(2) from throwing on a shorter list.
    if (timeZones.size() > 2) {
      timeZones.remove(2);
    }
    timeZoneFace.setTimeZones(timeZones);
    // With two zones left, refreshViews resets the third row to its default texts.
    refreshViews();
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    settings.removeDatachangedListener(this);
    if (refreshHandler != null) {
      refreshHandler.removeMessages(0);
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1 && resultCode == RESULT_OK) {
      String zoneId;
      String zoneName;
      int idx = data.getIntExtra("extra_index", 0);
      @SuppressWarnings("unchecked")
      HashMap<String, String> timeZoneInfo =
          (HashMap<String, String>) data.getSerializableExtra("extra_timezone");
      // A third-slot result without a zone map clears that slot: the id "none" makes setTimeZone
      // remove the entry and add nothing.
      if (idx == 2 && timeZoneInfo == null) {
        zoneId = "none";
        zoneName = null;
      } else {
        // Otherwise the map's "id" gives the zone, and its "name", cut down by extractCityName,
        // gives the label.
        zoneId = timeZoneInfo.get("id");
        zoneName = extractCityName(timeZoneInfo.get("name"));
      }
      setTimeZone(idx, zoneId, zoneName);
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
   * Click handler shared by the rows: the view id picks the slot, and the current list goes along
   * as a serializable extra.
   */
  public void onChooseTimeZone(View view) {
    Intent intent = new Intent(this, TimeZoneListActivity.class);
    intent.putExtra("extra_index", getTimeZoneIndex(view.getId()));
    intent.putExtra("extra_timezone", timeZones);
    startActivityForResult(intent, 1);
  }

  /**
   * btn_second_zone maps to 1, time_zone_third to 2, and every other id to 0.
   */
  private int getTimeZoneIndex(int viewId) {
    int idx;
    if (viewId == R.id.btn_second_zone) {
      idx = 1;
    } else if (viewId == R.id.time_zone_third) {
      idx = 2;
    } else {
      idx = 0;
    }
    return idx;
  }

  /**
   * Replaces slot idx in place, so the other entries keep their positions. An idx beyond the list
   * size after the removal appends the zone at the end. The id "none" clears the slot.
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
      // With [A, B, C] and idx 2, C is removed and the new zone D goes in at min(2, 2) = 2, giving
      // [A, B, D]. With [A] and idx 2, nothing is removed and D goes in at index 1.
      timeZones.add(Math.min(idx, timeZones.size()), timeZoneData);
    }
    // With three entries the preview sorts timeZones in place, so an entry flagged isCurrent is at
    // index 0 before refreshViews reads it.
    timeZoneFace.setTimeZones(timeZones);
    refreshViews();
  }

  private void loadTimeZones(String timeZoneDatas) {
    // A null result from the parser leaves the current list and the views untouched.
    List<TimeZoneData> zoneDatas = JSON.parseArray(timeZoneDatas, TimeZoneData.class);
    if (zoneDatas != null) {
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
      // example, a zone at -3:00 against a default of +1:00 gives -14,400,000 ms.
      diffMillis = timeZone.getOffset(currentMillis)
          - TimeZone.getDefault().getOffset(currentMillis);
      int absDiffMillis = Math.abs(diffMillis);
      // Integer division truncates to whole hours: 14,400,000 / 3,600,000 = 4, shown as minus 4
      // hours. A gap under an hour, such as 30 minutes, gives 0, and the result becomes the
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
    // The encoded package name goes out first on the change-current-watch path, then the zone list
    // as JSON on the configuration path.
    if (item.getItemId() == R.id.action_settings) {
      WatchFaceMessage message = new WatchFaceMessage();
      message.setMessage(packageName);
      TransmitionClient.getInstance().sendMessage(
          "/watchface/change_current_watch",
          MessageEncoder.encode(message));
      // With three zones, sorting puts isCurrent entries first before sending. Collections.sort is
      // stable, so the other entries keep their relative order.
      if (timeZones.size() > 2) {
        Collections.sort(timeZones);
      }
      transmitionClient.sendMessage("/watchface/timezone_cofiguration",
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
    if (settings.isKeyForTimeZone(key)) {
      loadTimeZones(settings.getMultipleTimeZoneData());
    }
  }

  // dispatch message
  @Override
  public void onMessage(Message msg) {
    // update UI periodically
    timeZoneFace.invalidate();
    refreshViews();
    long timeMs = System.currentTimeMillis();
    // The delay lines the next tick up with the next whole minute counted from the epoch. At
    // 45,500 ms past such a minute, the delay is 60,000 - 45,500 = 14,500 ms.
    long delayMs =
        refreshIntervalMillis - (timeMs % refreshIntervalMillis);
    // Re-posting here keeps the loop running after scheduleRefresh starts it; onDestroy removes
    // the pending message.
    refreshHandler.sendEmptyMessageDelayed(0, delayMs);
  }

  private void refreshViews() {
    int timeCount = timeZones.size();
    // The first two rows are written only when at least two zones exist; with fewer, they keep
    // their previous text.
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
    if (timeCount > 2) {
      TimeZoneData info = timeZones.get(2);
      thirdZoneNameView.setText(info.displayName);
      Calendar today = Calendar.getInstance(TimeZone.getTimeZone(info.id));
      thirdZoneTimeView.setText(formatTime(today));
      thirdZoneOffsetView.setText(describeDayAndOffset(info.id));
    } else {
      thirdZoneNameView.setText(R.string.watchface_timezone_default_third_name);
      thirdZoneOffsetView.setText(R.string.watchface_timezone_default_third_offset);
      thirdZoneTimeView.setText("");
    }
  }

  private void scheduleRefresh() {
    // Dropping any queued message 0 first keeps a single chain of ticks running.
    refreshHandler.removeMessages(0);
    refreshHandler.sendEmptyMessage(0);
  }
}
