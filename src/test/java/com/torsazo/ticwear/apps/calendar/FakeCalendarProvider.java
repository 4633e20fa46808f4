package com.torsazo.ticwear.apps.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * The system calendar provider (com.android.calendar) for tests, over an in-memory database:
 * events, events/#, instances/when/<begin>/<end> (instances overlapping the window), reminders.
 */
public class FakeCalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder events = new StringBuilder("CREATE TABLE events (_id INTEGER PRIMARY KEY");
        for (String column : CalEvent.EVENT_PROJECTION) {
            if (!column.equals("_id")) {
                events.append(", ").append(column);
            }
        }
        db.execSQL(events.append(", hasAlarm INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)").toString());
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER,"
                + " end INTEGER, title TEXT, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER,"
                + " method INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("instances")) {
            selection = and(selection, "begin <= " + Long.parseLong(segments.get(3))
                    + " AND end >= " + Long.parseLong(segments.get(2)));
        }
        return db.query(segments.get(0), projection, and(selection, byId(segments)), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> segments = uri.getPathSegments();
        return db.update(segments.get(0), values, and(selection, byId(segments)), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String byId(List<String> segments) {
        return segments.size() == 2 ? "_id = " + Long.parseLong(segments.get(1)) : null;
    }

    private static String and(String a, String b) {
        return TextUtils.isEmpty(a) ? b : TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }
}
