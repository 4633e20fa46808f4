package com.torsazo.watch.apps.call;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/** The contacts provider (com.android.contacts) for phone lookups and photo rows. */
public class FakeContactsProvider extends ContentProvider {
    /** number → {display name, photo id} */
    final Map<String, Object[]> contacts = new HashMap<>();
    /** photo data row id → photo bytes */
    final Map<String, byte[]> photos = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.getPath().startsWith("/phone_lookup/")) {
            Object[] contact = contacts.get(uri.getLastPathSegment());
            if (contact != null) {
                cursor.addRow(contact);
            }
        } else if (uri.equals(ContactsContract.Data.CONTENT_URI) && photos.containsKey(selectionArgs[0])) {
            cursor.addRow(new Object[] {photos.get(selectionArgs[0])});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
