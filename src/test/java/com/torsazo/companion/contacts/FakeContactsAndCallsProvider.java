package com.torsazo.companion.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * The contacts (com.android.contacts) and call-log (call_log) providers for tests, over an
 * in-memory database: contacts, data, data/phones (the phone rows of data), calls. Changes notify
 * the Uri they were made on.
 */
public class FakeContactsAndCallsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, starred INTEGER DEFAULT 0, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 INTEGER, data15 BLOB, data_version INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1 && segments.get(1).equals("phones")) {
            selection = TextUtils.isEmpty(selection) ? "mimetype = 'vnd.android.cursor.item/phone_v2'"
                    : "(" + selection + ") AND mimetype = 'vnd.android.cursor.item/phone_v2'";
        }
        return db.query(segments.get(0), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update(uri.getPathSegments().get(0), values, selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(uri.getPathSegments().get(0), selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
