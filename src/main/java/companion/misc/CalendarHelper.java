/*
 * Reads rows from the Android calendar provider's events and reminders tables into lists of
 * column-name maps, turns them into JSON for the watch, and writes watch-side edits back to the
 * phone. Reads go queryEvents → queryEventsWithSelection → cursorToList → cursorToMap, and
 * filterExpiredEvents then drops ended rows before queryEventsJson serializes the rest. Writes go
 * applyChanges → updateEvents/updateReminders → updateEvent/updateReminder. Each writer re-reads
 * the phone row, compares it with the watch's "last" snapshot, and updates only if the row still
 * matches. Results go out through EventCompleteMessage.sendCountResult. All members are static,
 * and no mutable state is shared between calls.
 */
package companion.misc;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.torsazo.ticwear.apps.calendar.CalEvent;
import com.torsazo.ticwear.apps.calendar.CalendarSyncIntentService;
import com.torsazo.ticwear.apps.calendar.EventCompleteMessage;
import com.torsazo.ticwear.apps.calendar.EventRecurrence;
import com.torsazo.watch.TransmitionClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CalendarHelper {
    /**
     * Prefix of the debug log line in which cursorToList reports how many rows it collected.
     */
    private static final String lineFeed = "DataMap lists size is :";
    private static final String TAG = "Calendarhelper";

    /**
     * DTEND is compared against the current time, which is filled in each time a query uses this
     * selection. Recurring rows pass regardless of DTEND and are judged later by filterExpiredEvents.
     */
    private static final String upcomingSelection = "( " + Events.DTEND + " > %d"
            + " or " + CalendarContract.Events.RRULE + " is not null ) AND "
            + CalendarContract.Events.DELETED + " == 0";

    /**
     * Converts every remaining row of the cursor into a column map. A null cursor gives null and
     * an empty cursor gives an empty list. The loop stops early if the cursor gets closed. The
     * caller still owns the cursor and must close it.
     */
    private static List<Map<String, Object>> cursorToList(Cursor cursor) {
        List<Map<String, Object>> list = null;

        if (cursor == null) {
            return null;
        } else {
            // Sized from getCount so the list rarely grows while rows are added.
            list = new ArrayList(cursor.getCount());
            while (!cursor.isClosed() && cursor.moveToNext()) {
                Map<String, Object> map = new HashMap<>();
                map = cursorToMap(cursor);
                if (map != null) {
                    // cursorToMap leaves out NULL columns, so both keys are present only when both
                    // values are non-null. Such rows keep DURATION and lose DTEND, which leaves a
                    // single length field for the watch.
                    if (map.containsKey(Events.DURATION) && map.containsKey(Events.DTEND)) {
                        map.remove(Events.DTEND);
                    }
                    list.add(map);
                }
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, lineFeed + list.size());
            }
        }
        return list;
    }

    /**
     * Reads only the cursor's current row and never moves the cursor. SQL integers become Long,
     * floats become Float, strings become String and blobs become byte[]. FIELD_TYPE_NULL has no
     * case, so a null column is simply absent from the map. Callers rely on these types, for
     * example updateReminder casts MINUTES straight to long.
     */
    public static Map<String, Object> cursorToMap(Cursor cursor) {
        Map<String, Object> map = new HashMap<>();
        int n = cursor.getColumnCount();
        for (int i = 0; i < n; ++i) {
            int type = cursor.getType(i);
            String key = cursor.getColumnName(i);
            switch (type) {
                case Cursor.FIELD_TYPE_STRING:
                    map.put(key, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    map.put(key, cursor.getFloat(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    map.put(key, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    map.put(key, cursor.getBlob(i));
                    break;
            }
        }
        return map;
    }

    /**
     * 从数据类别中取出事件，并把符合条件的事件添加到列表参数中
     *
     * @param events      将要用于添加符合条件的事件的列表
     * @param cursor      包含一个或多个事件的数据类别。
     * @param ignoreGmail true：保留全部事件；false：剔除组织者为 Google 群组日历的事件
     */
    public static void buildEventsFromCursor(List<Map<String, Object>> events, Cursor cursor, boolean ignoreGmail) {
        // Keeps the last converted row; a null value means the row was rejected by the organizer
        // check and is not added.
        Map<String, Object> event = null;

        if (cursor == null || events == null) {
            Log.e(TAG, "buildEventsFromCursor: null cursor or null events list!");
            return;
        }

        // With no rows, the caller's list is left unchanged.
        if (cursor.getCount() == 0) {
            return;
        }

        // Reads from the cursor's current position onward, so a freshly queried cursor, which
        // starts before the first row, yields every row.
        while (cursor.moveToNext()) {
            event = cursorToEvent(cursor, ignoreGmail);
            if (event != null) {
                events.add(event);
            }
        }
    }

    /**
     * 判断Google事件类型是否剔除，将剔除无效的event
     *
     * @param cursor      选择指定范围event事件的Cursor
     * @param ignoreGmail 为 false 时剔除组织者为 Google 群组日历的事件
     * @return {@code event} 成功返回事件数据；否则返回null;
     */
    public static Map<String, Object> cursorToEvent(Cursor cursor, boolean ignoreGmail) {
        // The organizer check runs only when ORGANIZER is a non-null column, because cursorToMap
        // omits nulls. Example: ignoreGmail false and an organizer containing the group-calendar
        // host gives null, and buildEventsFromCursor skips the row. With ignoreGmail true, every
        // row is returned.
        Map<String, Object> event = cursorToMap(cursor);
        if (event.containsKey(Events.ORGANIZER)) {//有选择设置时，排除不需要的google类型事件
            String source = String.valueOf(event.get(Events.ORGANIZER));
            if (source != null && source.contains("group.v.calendar.google.com")
                    && !ignoreGmail) {
                return null;
            }
        }

        return event;
    }

    /**
     * Sends nothing, and reports nothing, unless both the node id and the text are non-empty.
     */
    public static void sendToWatch(String nodeId, String countStr) {
        if (!TextUtils.isEmpty(nodeId) && !TextUtils.isEmpty(countStr)) {
            TransmitionClient.getInstance().sendMessage(nodeId, countStr);
        }
    }

    /**
     * 请求 Event 数据
     */
    public static String queryEventsJson(ContentResolver contentResolver) {
        // filterExpiredEvents returns an empty list for a null input, so a failed query still
        // serializes to "[]" here rather than to null.
        List<Map<String, Object>> list = filterExpiredEvents(queryEvents(contentResolver));//剔除不需要同步的事件
        String result = null;
        if (list != null) {
            result = JSON.toJSONString(list);
        }

        return result;
    }

    /**
     * 过滤已过期事件
     *
     * @param list 从日历表里读取到的数据集
     * @return 已过滤的数据集
     */
    public static List<Map<String, Object>> filterExpiredEvents(List<Map<String, Object>> list) {
        // Every non-null map is added first and removed later if judged ended or unreadable, so
        // each branch below only has to call remove.
        List<Map<String, Object>> result = new ArrayList<>();
        // A single parser instance serves every row; parse is called again for each recurring row.
        EventRecurrence recurrence = new EventRecurrence();//解析重复规则的类，可以解析并提供获取规则参数的方法
        //数据校验
        if (list == null || list.size() <= 0) {
            return result;
        }
        for (Map<String, Object> map : list) {
            if (map != null) {
                result.add(map);//对非法事件进行过滤

                // Branch for recurring events: the end is taken from the rule's UNTIL or COUNT,
                // not from the row's DTEND.
                if (map.containsKey(Events.RRULE) && !TextUtils.isEmpty((String) map.get(Events.RRULE))) {//判断循环事件的列表（按循环事件处理）
                    String rruleSting = (String) map.get(Events.RRULE);
                    String timeZone = (String) map.get(Events.EVENT_TIMEZONE);
                    if (!TextUtils.isEmpty(rruleSting)) {
                        try {
                            // A rule that fails to parse drops its row, and the loop moves on to
                            // the next map.
                            recurrence.parse(rruleSting);//解析重复规则
                        } catch (Exception e) {
                            result.remove(map);
                            DebugLogger.warn(TAG, "Parse error", e);
                            continue;
                        }
                        // With no UNTIL, the row is dropped only when count is positive and
                        // RecurrenceCounter.countOccurrences returns 0 for it. A rule whose count
                        // is not positive is kept.
                        if (TextUtils.isEmpty(recurrence.until)) {//没有截止日期，则按发生次数计算
                            if (recurrence.count > 0 && RecurrenceCounter.countOccurrences(recurrence) == 0) {
                                result.remove(map);
                            }
                        } else {
                            DebugLogger.warn(TAG, recurrence.until);
                            // The end is computed in the event's own time zone, so a date-only
                            // UNTIL means midnight there.
                            Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
                            String calDateStr = recurrence.until;
                            // UNTIL is read either as a date or as a compact UTC timestamp with a
                            // trailing 'Z'. A row whose UNTIL cannot be read is dropped, as one
                            // whose rule cannot be parsed is.
                            boolean dateOnly = calDateStr.length() == 8;
                            // The 8-character form is parsed through endCal, so it uses the
                            // event's zone. The timestamp form is switched to UTC to match its
                            // trailing 'Z'.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateOnly ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'");
                            simpleDateFormat.setCalendar(endCal);
                            if (!dateOnly) {
                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            }
                            try {
                                endCal.setTime(simpleDateFormat.parse(calDateStr));
                                if (dateOnly) {
                                    // A date-only UNTIL covers that whole day, so the cutoff moves
                                    // to midnight at the start of the next day. An event whose
                                    // UNTIL is today stays until today ends in its zone.
                                    endCal.add(Calendar.DAY_OF_MONTH, 1);
                                }
                            } catch (ParseException e) {
                                result.remove(map);
                                DebugLogger.warn(TAG, "Parse error", e);
                                continue;
                            }
                            // Compared in epoch milliseconds; an end already in the past drops the
                            // row.
                            if (endCal.getTime().getTime() < System.currentTimeMillis()) {
                                result.remove(map);
                            }
                        }
                    }
                } else if (map.containsKey(Events.DTEND)) {//没有循环事件，应该判断是否是过期处理（按普通事件处理）
                    long dtEnd = getLongValue(map, Events.DTEND);
                    // getLongValue returns -1 for a missing or non-numeric-typed value, so only a
                    // real positive end time can expire a row.
                    if (dtEnd > 0) {
                        if (dtEnd < System.currentTimeMillis()) {//如果是过期事件的话，则剔除。
                            result.remove(map);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Fills the %d in upcomingSelection with the current time in milliseconds. Locale.US keeps the
     * digits ASCII so the SQL stays valid in any locale. Columns come from
     * CalEvent.EVENT_PROJECTION.
     */
    public static List<Map<String, Object>> queryEvents(ContentResolver contentResolver) {
        return queryEventsWithSelection(contentResolver, CalEvent.EVENT_PROJECTION,
                String.format(Locale.US, upcomingSelection, System.currentTimeMillis()));
    }

    /**
     * Same upcoming/recurring filter but with a caller-chosen projection; getAlarmEventIds passes
     * null, which asks the provider for all columns.
     */
    public static List<Map<String, Object>> queryEventsWithProjection(ContentResolver contentResolver, String[] projection) {
        return queryEventsWithSelection(contentResolver, projection,
                String.format(Locale.US, upcomingSelection, System.currentTimeMillis()));
    }

    /**
     * 查询多个事件实例组成数据集合对象
     *
     * @return 实例列表
     */
    public static List<Map<String, Object>> queryEventsWithSelection(ContentResolver contentResolver, String[] projection, String selection) {
        // Returns null when the cursor is null or any exception occurs, and an empty list when no
        // row matches, so callers must check for null.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "get event instances into Datamap lists.");
        }
        List<Map<String, Object>> list = null;

        try {
            Cursor mCursor = contentResolver.query(
                    Events.CONTENT_URI,
                    projection,
                    selection,
                    null,
                    null);

            if (mCursor == null) {
                Log.e(TAG, "query calendar contract event failed. mCursor is null.");
                return list;
            }

            // The finally block closes the cursor even if a row conversion throws.
            try {
                list = cursorToList(mCursor);
            } finally {
                mCursor.close();
            }

        } catch (Exception e) {
            // Any exception from the query or the conversion ends here and the method returns
            // null.
            DebugLogger.warn(TAG, "Query calendar data error", e);
            list = null;
        }
        return list;
    }

    /**
     * Long values are returned as they are, and String values are parsed as decimal. Anything
     * else, including Float or a missing key or a null map, gives -1, which callers read as "no
     * usable value".
     */
    private static long getLongValue(Map<String, Object> map, String key) {
        if (map != null && !TextUtils.isEmpty(key)) {
            Object value = map.get(key);
            if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof String) {
                return Long.parseLong((String) value);
            }
        }

        return -1;
    }

    /**
     * Serializes the reminder rows of the given event ids. It returns null when the list is null
     * or empty, unlike queryEventsJson, which gives "[]".
     */
    public static String queryEventsByIdsJson(ContentResolver contentResolver, List<String> ids) {
        List<Map<String, Object>> list = queryRemindersByEventIds(contentResolver, ids);
        String result = null;
        if (list != null && !list.isEmpty()) {
            result = JSON.toJSONString(list);
        }

        return result;
    }

    /**
     * 查询指定事件ID对应的提醒记录
     *
     * @param ids 事件集合ID
     * @return 提醒记录列表
     */
    public static List<Map<String, Object>> queryRemindersByEventIds(ContentResolver contentResolver, List<String> ids) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "get event into Datamap lists.");
        }

        String selectionID = "";
        // ids must be non-null; its size fixes both the placeholder count and the argument array.
        String[] selectionArgs = new String[ids.size()];
        // 构造 SQL 中 IN 操作所需要的占位符及参数
        for (int i = 0; i < ids.size(); i++) {
            // Builds one "?" per id, so the ids are bound as arguments and never pasted into the
            // SQL. Example: three ids give "event_id in ( ? , ? , ? )" with the three strings as
            // selectionArgs.
            if (i == 0) {
                selectionID += "?";
            } else {
                selectionID += " , ?";
            }
            selectionArgs[i] = ids.get(i);
        }

        List<Map<String, Object>> list = null;
        try {
            String selection = CalendarContract.Reminders.EVENT_ID + " in ( " + selectionID + " )";
            Cursor mCursor = contentResolver.query(
                    Reminders.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    null);
            if (mCursor == null) {
                Log.e(TAG, "query calendar contract reminder failed. mCursor is null.");
                return list;
            }

            try {
                list = cursorToList(mCursor);
            } finally {
                mCursor.close();
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
            list = null;
        }

        return list;
    }

    /**
     * 根据事件ID，获取相应的事件
     *
     * @param eventId 事件的唯一标识
     * @return 查询到事件信息返回到封装到list对象中
     */
    public static List<Map<String, Object>> queryEventById(Context mCtx, long eventId) {
        // Returns null for a null context or a non-positive id. Otherwise it returns a list that
        // may be empty, for instance when the query returns no cursor, in which case
        // buildEventsFromCursor only logs.
        Cursor cursor = null;
        List<Map<String, Object>> events = null;
        if (mCtx != null && eventId > 0) {

            Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);//根据事件id，生成对应的带后缀Uri
            try {
                ContentResolver cr = mCtx.getContentResolver();
                cursor = cr.query(uri, null, null, null, null);

                events = new ArrayList<>();

                // ignoreGmail true keeps every row, including group-calendar ones.
                buildEventsFromCursor(events, cursor, true);//从数据中把结果放进list当中

                // This loop only logs each column of each row and does not change the list.
                for (int i = 0; i < events.size(); i++) {
                    Map<String, Object> map = events.get(i);
                    if (map != null) {
                        Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, Object> entry = iter.next();
                            String key = entry.getKey();
                            Object val = entry.getValue();
                            DebugLogger.debug(TAG, "Key = " + key + ", Value = " + val);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return events;
    }

    /**
     * 根据提醒ID，获取相应的提醒记录
     *
     * @return 查询到的提醒记录列表
     */
    public static List<Map<String, Object>> queryReminderById(Context mCtx, int reminderId) {
        // Returns null for a null context or a non-positive id; otherwise a list of matching
        // reminder rows, possibly empty.
        Cursor cursor = null;
        List<Map<String, Object>> reminders = null;
        if (mCtx != null && reminderId > 0) {
            try {
                reminders = new ArrayList<>();

                //定义全球唯一资源标识符
                Uri uri = Uri.parse("content://com.android.calendar/reminders");

                // The id is an int, so concatenating it yields only digits in the selection.
                String eventSelection = Reminders._ID + " = " + reminderId;

                ContentResolver cr = mCtx.getContentResolver();

                cursor = cr.query(uri, null, eventSelection, null, null, null);

                // ignoreGmail false applies the organizer check, which matters only if a row
                // carries an ORGANIZER column.
                buildEventsFromCursor(reminders, cursor, false);

                DebugLogger.debug(TAG, "" + reminders.size());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return reminders;
    }

    /**
     * 更新手机端数据库event表中的事件
     *
     * @param eventChange 修改前后的事件数据
     */
    private static void updateEvent(Context context, EventCompleteMessage completeListener, CalendarChanges.EventChange eventChange) {
        // Writes only when the phone row still has the start and end the watch last saw and the
        // watch changed the start or the length. Every path that finds a row reports a count, with
        // 0 when nothing is written.
        if (eventChange != null) {
            List<Map<String, Object>> eventList = queryEventById(context, eventChange.eventId);
            if (eventList != null && eventList.size() > 0) {
                Map<String, Object> map = eventList.get(0);
                if (map != null) {
                    long lastStartTime = eventChange.lastStartTime;
                    long lastEndTime = eventChange.lastEndTime;
                    // All durations in this method are in seconds; the times are in milliseconds.
                    long lastDuration = (lastEndTime - lastStartTime) / 1000;
                    if (!TextUtils.isEmpty(eventChange.lastDuration)) {
                        String duration = eventChange.lastDuration;
                        if (!TextUtils.isEmpty(duration) && duration.length() > 0) {
                            // Strips the first and last characters of the duration text. "P3600S"
                            // becomes "3600" and is used. "PT1H" becomes "T1", fails isDigitsOnly,
                            // and the value computed from the times is kept.
                            duration = duration.substring(1, duration.length() - 1);

                            if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
                                lastDuration = Long.parseLong(duration);
                            }
                        }
                    }

                    // A zero end is rebuilt from the duration. Example: start 1,000,000 ms with
                    // 3600 s gives an end of 4,600,000 ms.
                    if (lastEndTime == 0) {
                        lastEndTime = lastStartTime + lastDuration * 1000;
                    }

                    long updateStartTime = eventChange.updateStartTime;
                    long updateEndTime = eventChange.updateEndTime;
                    long updateDuration = (updateEndTime - updateStartTime) / 1000;

                    long duration = 0;
                    // The phone row's DURATION is reduced to whole seconds in the same way as the
                    // watch's value.
                    if (map.containsKey(Events.DURATION)) {
                        String phoneDurationStr = (String) map.get(Events.DURATION);
                        if (!TextUtils.isEmpty(phoneDurationStr) && phoneDurationStr.length() > 0) {
                            phoneDurationStr = phoneDurationStr.substring(1, phoneDurationStr.length() - 1);

                            if (!TextUtils.isEmpty(phoneDurationStr) && TextUtils.isDigitsOnly(phoneDurationStr)) {
                                duration = Long.parseLong(phoneDurationStr);
                            }
                        }
                    }

                    long dtStart = 0;
                    // cursorToMap stores integer columns as Long; a String is parsed as a
                    // fallback.
                    if (map.containsKey(Events.DTSTART)) {
                        Object start = map.get(Events.DTSTART);
                        if (start instanceof String) {
                            dtStart = Long.parseLong((String) map.get(Events.DTSTART));
                        } else if (start instanceof Long) {
                            dtStart = (long) map.get(Events.DTSTART);
                        }
                    }

                    long dtEnd = 0;
                    // Rows from queryEventById keep both columns, so DTEND is absent only when it
                    // is NULL. The end is then start plus DURATION. Example: start 1,000,000 ms
                    // and 1800 s give 2,800,000 ms.
                    if (map.containsKey(Events.DTEND)) {
                        Object end = map.get(Events.DTEND);
                        if (end instanceof String) {
                            dtEnd = Long.parseLong((String) map.get(Events.DTEND));
                        } else if (end instanceof Long) {
                            dtEnd = (long) map.get(Events.DTEND);
                        }
                    } else {
                        if (duration > 0) {
                            dtEnd = dtStart + duration * 1000;
                        }
                    }

                    // The phone's own length in seconds; it is 0 or less when neither DTEND nor a
                    // positive DURATION was found.
                    long phoneDuration = (dtEnd - dtStart) / 1000;
                    // First two terms: the phone row is unchanged since the watch's snapshot. Last
                    // term: the watch actually moved the start or changed the length.
                    if (dtStart == lastStartTime && dtEnd == lastEndTime && (updateStartTime != lastStartTime || updateDuration != lastDuration)) {
                        ContentValues values = new ContentValues();

                        if (lastStartTime != updateStartTime) {
                            values.put(Events.DTSTART, updateStartTime);
                        }

                        String rrule = "";
                        if (map.containsKey(Events.RRULE)) {
                            rrule = (String) map.get(Events.RRULE);
                        }

                        String durationStr = "";
                        if (phoneDuration > 0) {
                            durationStr = "P" + updateDuration + "S";
                        }

                        if (lastEndTime != updateEndTime) {
                            values.put(Events.DTEND, updateEndTime);
                        }

                        // Recurring rows get their rule back and, if the phone had a positive
                        // length, DURATION as "P<seconds>S". DTEND is then cleared, replacing any
                        // DTEND put above, because ContentValues keeps the last value for a key.
                        // Example: a new start of 1,000,000 ms and a new end of 4,600,000 ms give
                        // "P3600S".
                        if (!TextUtils.isEmpty(rrule)) {
                            values.put(Events.RRULE, rrule);

                            if (phoneDuration > 0) {
                                values.put(Events.DURATION, "P" + updateDuration + "S");
                            }

                            values.put(Events.DTEND, (Long) null);
                        } else {
                            // Non-recurring rows always receive the new end, whether or not it
                            // changed.
                            values.put(Events.DTEND, updateEndTime);
                        }

                        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventChange.eventId);
                        int count = context.getContentResolver().update(uri, values, null, null);
                        DebugLogger.info(TAG, "Event Updated " + count + " calendar entry.");
                        // Reports the number of rows the provider says it updated, normally 0 or
                        // 1.
                        completeListener.sendCountResult(count);
                    } else {
                        completeListener.sendCountResult(0);
                    }
                }
            } else {
                // With no phone row for the id, the watch gets 0 and CalendarSyncIntentService is
                // started.
                completeListener.sendCountResult(0);

                Intent intent = new Intent(context, CalendarSyncIntentService.class);
                context.startService(intent);
            }
        }

    }

    /**
     * 更新手机端数据库reminder表中的闹铃
     *
     * @param reminderChange   修改前后的提醒数据
     * @param completeListener 本地更新操作完成后回调
     */
    private static void updateReminder(Context context, EventCompleteMessage completeListener, CalendarChanges.ReminderChange reminderChange) {
        // reminderChange must be non-null. A write happens only when the phone's minutes equal the
        // watch's last value and differ from the new one. Example: phone 10, last 10, new 15
        // updates the row; phone 15 does nothing. Unlike updateEvent, a skipped change sends no
        // callback.
        int reminderId = reminderChange.reminderId;
        int lastMinutes = reminderChange.lastMinutes;
        int updateMinutes = reminderChange.updateMinutes;

        List<Map<String, Object>> reminderList = queryReminderById(context, reminderId);
        if (reminderList != null && reminderList.size() > 0) {
            Map<String, Object> map = reminderList.get(0);
            if (map != null) {
                long minutes = 0;
                if (map.containsKey(Reminders.MINUTES)) {
                    // The cast holds because cursorToMap stores integer columns as Long.
                    minutes = (long) map.get(Reminders.MINUTES);
                }

                if (minutes == lastMinutes && minutes != updateMinutes) {
                    Uri uri = Uri.parse("content://com.android.calendar/reminders");

                    ContentValues values = new ContentValues();
                    values.put(Reminders.MINUTES, updateMinutes);
                    String subEventSelection = Reminders._ID + " = " + reminderId;

                    ContentResolver cr = context.getContentResolver();
                    // The selection limits the update to the one reminder row with this id.
                    int count = cr.update(uri, values, subEventSelection, null);

                    DebugLogger.info(TAG, "Reminder Updated " + count + " calendar entry.");
                    completeListener.sendCountResult(count);
                }
            }
        }
    }

    /**
     * 更新手机端数据库表中的事件或闹铃
     *
     * @param calendarMessage  更新事件的集合
     * @param completeListener 本地更新操作完成后回调
     */
    public static void applyChanges(Context context, EventCompleteMessage completeListener, CalendarChanges calendarMessage) {
        // A null message does nothing. Events are applied before reminders, and each change sends
        // at most one count through completeListener.
        if (calendarMessage != null) {

            List<CalendarChanges.EventChange> eventChanges = calendarMessage.getEventChanges();
            List<CalendarChanges.ReminderChange> reminderChanges = calendarMessage.getReminderChanges();

            updateEvents(context, completeListener, eventChanges);

            updateReminders(context, completeListener, reminderChanges);
        }
    }

    /**
     * 更新手机端数据库event表中的事件
     *
     * @param eventChanges     事件列表
     * @param completeListener 本地更新操作完成后回调
     */
    private static void updateEvents(Context context, EventCompleteMessage completeListener,
                                     List<CalendarChanges.EventChange> eventChanges) {
        // Changes are applied one at a time in list order; each re-queries its own row.
        if (eventChanges != null && !eventChanges.isEmpty()) {

            for (CalendarChanges.EventChange eventChange : eventChanges) {
                updateEvent(context, completeListener, eventChange);
            }
        }
    }

    /**
     * 更新手机端数据库reminder表中的闹铃
     *
     * @param reminderChanges  闹铃列表
     * @param completeListener 本地更新操作完成后回调
     */
    private static void updateReminders(Context context, EventCompleteMessage completeListener,
                                        List<CalendarChanges.ReminderChange> reminderChanges) {
        if (reminderChanges != null && !reminderChanges.isEmpty()) {

            for (CalendarChanges.ReminderChange reminderChange : reminderChanges) {
                updateReminder(context, completeListener, reminderChange);
            }
        }
    }

    /**
     * 查询带有闹铃的事件ID集合
     *
     * @return 事件ID集合
     */
    public static List<String> getAlarmEventIds(Context mCtx) {
        List<String> eventIdList = null;

        // All columns of upcoming or recurring non-deleted events; no expiry filtering beyond the
        // SQL selection is applied here.
        List<Map<String, Object>> mapList = queryEventsWithProjection(mCtx.getContentResolver(), null);
        // Returns null when the query fails or finds no rows, and otherwise a list that may be
        // empty.
        if (mapList == null || mapList.isEmpty()) {
            return eventIdList;
        }

        eventIdList = new ArrayList<>();
        Map<String, Object> map;
        for (int i = 0; i < mapList.size(); i++) {
            map = mapList.get(i);
            if (null != map && map.containsKey("hasAlarm")) {
                Object obj = map.get("hasAlarm");
                String alarm = "";
                // cursorToMap delivers hasAlarm as Long; the String and Integer cases accept other
                // map sources.
                if (obj instanceof String) {
                    alarm = (String) obj;
                } else if (obj instanceof Integer) {
                    alarm = String.valueOf((Integer) obj);
                } else if (obj instanceof Long) {
                    alarm = String.valueOf((Long) obj);
                }

                // Only the exact value 1 counts; the id is taken from the row's "_id" column as
                // text.
                if (null != obj && "1".equals(alarm)) {
                    eventIdList.add(map.get("_id").toString());
                }
            }
        }

        return eventIdList;
    }
}
