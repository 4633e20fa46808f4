/*
 * Serves the quickmessages table through three URI forms: the whole table, one row by _id, and an
 * order URI that moves one row to the front. Rows are ranked by quickmessage_order. An insert gets
 * one more than the current maximum, and the order URI sets a row to one below the current
 * minimum, so the default sort of order then _id lists presets as arranged. Successful inserts and
 * every update or delete notify the content resolver on their URI, so registered observers and
 * cursors hear of the change.
 */
package com.torsazo.stream.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import companion.misc.SmsDatabaseHelper;
import companion.misc.SmsUris;

public class SmsContentProvider extends ContentProvider {
	
	private SmsDatabaseHelper dbHelper;

	/**
	 * Match codes returned by uriMatcher. Each operation switches on them and throws
	 * UnsupportedOperationException for anything else, including NO_MATCH.
	 */
	private static final int QUICK_MESSAGES = 200;
	private static final int QUICK_MESSAGES_ID = 201;
	private static final int QUICK_MESSAGE_ORDER = 202;

	private static final UriMatcher uriMatcher = buildUriMatcher();
	
	/**
	 * "#" matches one numeric path segment, so quickmessages/12 maps to the single-row code and
	 * quickmessages/updateorder/12 to the order code.
	 */
	private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.torsazo.companion.sms", "quickmessages", QUICK_MESSAGES);
        matcher.addURI("com.torsazo.companion.sms", "quickmessages/#", QUICK_MESSAGES_ID);
        matcher.addURI("com.torsazo.companion.sms", "quickmessages/updateorder/#",
                QUICK_MESSAGE_ORDER);
        return matcher;
    }

	@Override
	public boolean onCreate() {
        Context context = getContext();
        dbHelper = new SmsDatabaseHelper(context);
        return (dbHelper != null);
	}

	@Override
	public String getType(Uri uri) {
		String mimeType;
        switch (uriMatcher.match(uri)) {
        case QUICK_MESSAGES: 
        	mimeType = "vnd.android.cursor.dir/vnd.quickmessage";
        	break;
        case QUICK_MESSAGES_ID: 
        	mimeType = "vnd.android.cursor.item/vnd.quickmessage";
        	break;
        // The order URI has no MIME type here, so getType throws for it just as it does for an
        // unmatched URI.
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
		return mimeType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		String orderBy;
        switch (uriMatcher.match(uri)) {
		case QUICK_MESSAGES: {
			qb.setTables("quickmessages");
			// With no sort order given, rows come back by quickmessage_order, and equal orders are
			// broken by _id.
			orderBy = sortOrder == null ? "quickmessage_order, _id" : sortOrder;
			break;
        }
        case QUICK_MESSAGES_ID: {
			qb.setTables("quickmessages");
			// The id from the URI is added to the WHERE clause, and the query builder combines it
			// with any selection passed in.
			qb.appendWhere("_id = " + SmsUris.QuickMessages.extractId(uri));
			orderBy = sortOrder;
			break;
        }
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        
        final Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        
        // The cursor watches the same URI it was queried with, so a change notified on that URI
        // marks it for refresh.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int order;
		Cursor cursor;
        switch (uriMatcher.match(uri)) {
        case QUICK_MESSAGES:
        	//get max order
        	order = 100;
        	cursor = db.query("quickmessages", new String[]{"max(quickmessage_order)"}, null, null, null, null, null);
        	if (cursor != null && cursor.moveToFirst()) {
        		order = cursor.getInt(0) + 1;
        	}
        	if (cursor != null) 
        		cursor.close();
        	//add order to value
        	values.put("quickmessage_order", order);
        	
        	long id = db.insertOrThrow("quickmessages", null, values);
        	// The item URI for the new _id is both the URI notified on and the value returned to
        	// the caller.
        	Uri itemUri = SmsUris.QuickMessages.buildItemUri(String.valueOf(id));
        	if (id != -1) {	        	
	        	Context context = getContext();	        
	        	context.getContentResolver().notifyChange(itemUri, null);
	        	result = itemUri;
        	}
        	break;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		String primaryId;
        switch (uriMatcher.match(uri)) {
		case QUICK_MESSAGES: {
        	count = db.update("quickmessages", values, selection, selectionArgs);
        	break;
        }
        case QUICK_MESSAGES_ID: {
        	primaryId = SmsUris.QuickMessages.extractId(uri);
        	count = db.update("quickmessages", values, "_id = ?", new String[]{primaryId});
        	break;
        }
        case QUICK_MESSAGE_ORDER:
        	count = moveToTop(db, SmsUris.QuickMessages.extractId(uri));
        	break;
        default: {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        }
        // Observers are notified even when no row changed, such as an update that matched 0 rows.
        getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Gives the row the current minimum order minus one. If that would be 0 (the minimum was 1),
	 * every row is first raised by 100 and the target then gets 100; for example, orders 1, 2, 3
	 * become 101, 102, 103 and the moved row gets 100. Returns the number of rows updated, which
	 * is 0 when the minimum query yields no row or no row has the id.
	 */
	private int moveToTop(SQLiteDatabase db, String id) {
		int rows = 0;
    	Cursor cursor;
		int order;
    	cursor = db.query("quickmessages", new String[]{"min(quickmessage_order)"}, null, null, null, null, null);
    	if (cursor != null && cursor.moveToFirst()) {
    		order = cursor.getInt(0) - 1;
    		cursor.close();
    		// open space if needed
    		if (order == 0) {
    			db.execSQL("update quickmessages set quickmessage_order=quickmessage_order+100");
    			order += 100;
    		}
    		// place the message before the current first one
    		ContentValues values = new ContentValues();
    		values.put("quickmessage_order", order);
			rows = db.update("quickmessages", values,
					"_id = ?", new String[] { id });
    	} else {
    		// close cursor in case it has data but we did not 
    		//    find a row (possible)
    		if (cursor != null) 
    			cursor.close();
    	}
    	
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		String primaryId;
        switch (uriMatcher.match(uri)) {
		case QUICK_MESSAGES: {
        	count = db.delete("quickmessages", selection, selectionArgs);
        	break;
        }
        case QUICK_MESSAGES_ID: {
        	primaryId = SmsUris.QuickMessages.extractId(uri);
        	count = db.delete("quickmessages", "_id = ?", new String[]{primaryId});
        	break;
        }
        default: {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        }
        // Notified on the URI that was used, whether a whole-table or a single-row delete, and
        // even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
