package com.torsazo.wear.contacts;

import companion.misc.DataMap;

/**
 * One call-log entry as the watch keeps it, under /call_record_feature/<number>/<date>. Keys:
 * "number" (String), "type" (int, CallLog.Calls.TYPE), "date" (long, ms), "name" (String, the
 * cached name, may be absent).
 */
public class CallsRecord {
    private static final String KEY_NUMBER = "number";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DATE = "date";
    private static final String KEY_NAME = "name";

    public String number;
    public int type;
    public long date;
    public String name;

    public static void encodeToDataMap(CallsRecord record, DataMap dataMap) {
        dataMap.putString(KEY_NUMBER, record.number);
        dataMap.putInt(KEY_TYPE, record.type);
        dataMap.putLong(KEY_DATE, record.date);
        if (record.name != null) {
            dataMap.putString(KEY_NAME, record.name);
        }
    }

    /** Missing keys give null / 0, so a map without a call gives a record whose number is null. */
    public static CallsRecord decodeFromDataMap(DataMap dataMap) {
        CallsRecord record = new CallsRecord();
        record.number = dataMap.getString(KEY_NUMBER);
        record.type = dataMap.getInt(KEY_TYPE);
        record.date = dataMap.getLong(KEY_DATE);
        record.name = dataMap.getString(KEY_NAME);
        return record;
    }
}
