package com.torsazo.stream.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import java.util.List;

/** The system SMS ("sms") and MMS ("mms") providers, over one in-memory database. */
public class FakeTelephonyProvider extends ContentProvider {

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT,"
                + " date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, date INTEGER, read INTEGER)");
        db.execSQL("CREATE TABLE addr (msg_id INTEGER, address TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE part (mid INTEGER, ct TEXT, text TEXT)");
        return true;
    }

    /** {table, where} for content://sms[/box][/id], content://mms/inbox, /part, /<id>/addr. */
    private String[] target(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        String table;
        String where = null;
        if ("sms".equals(uri.getAuthority())) {
            table = "sms";
            if (last.matches("\\d+")) {
                where = "_id = " + last;
            }
        } else if ("addr".equals(last)) {
            table = "addr";
            where = "msg_id = " + path.get(0);
        } else {
            table = "part".equals(last) ? "part" : "pdu";
        }
        return new String[] {table, DatabaseUtils.concatenateWhere(where, selection)};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        String[] t = target(uri, selection);
        return db.query(t[0], projection, t[1], args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(target(uri, null)[0], null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri, selection);
        return db.update(t[0], values, t[1], args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
