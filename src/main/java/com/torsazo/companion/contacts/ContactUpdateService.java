/*
 * Keeps a watch's copy of the phone's recent calls and contacts in line with the phone, through
 * data items it puts and deletes under two feature paths. Static start helpers queue an intent,
 * and onHandleIntent routes it by action. A full sync puts every call from the last three days and
 * every contact that has a phone number, records each path it writes, then deletes any item of
 * those features that was not written. The incremental call and contact syncs instead read the
 * watch's items, then re-put the changed ones, delete those gone from the phone and put new ones.
 * The contact path also compares the current contacts permission with the saved last result to
 * message the watch and raise or clear one error notification.
 */
package com.torsazo.companion.contacts;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.operation.PopUpMananger;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.contacts.CallsRecord;
import com.torsazo.wear.contacts.KeepedContact;
import com.torsazo.wear.contacts.PhoneNumberInfo;
import com.torsazo.wear.util.ImageUtils;
import com.torsazo.wear.util.WearPathUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import companion.misc.ContactPreferences;
import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.DataMap;
import companion.misc.DataMapItem;
import companion.misc.DataRequest;
import companion.misc.IoUtils;
import companion.misc.LogManager2;
import companion.misc.SettingsStore;

/**
 * Runs on IntentService's single worker thread, so queued intents are handled one at a time and
 * the fields below need no locking.
 */
public class ContactUpdateService extends IntentService {
  private static final String TAG = "ContactUpdateService";

  /**
   * Each action string is matched in onHandleIntent. ACTION_HELP is only sent by the
   * notification's PendingIntent, while the other three are sent by the static start helpers.
   */
  private static final String ACTION_SYNC = "com.torsazo.companion.contacts.action.SYNC";
  private static final String ACTION_SYNC_CALL = "com.torsazo.companion.contacts.action.SYNC_CALL";
  private static final String ACTION_SYNC_CONTACT = "com.torsazo.companion.contacts.action.SYNC_CONTACT";
  private static final String ACTION_HELP = "com.torsazo.companion.contacts.action.Browse_HELP";
  /**
   * One ID is shared by showSyncErrorNotification and both cancel calls, so a new error replaces
   * the old notification and a granted permission removes it.
   */
  private static final int SYNC_ERROR_NOTIFICATION_ID = 998;

  /**
   * Feature names serve two purposes: they build item paths through WearPathUtils.pathWithFeature,
   * and they pick out this service's items when scanning the watch's data.
   */
  private static final String FEATURE_CALL_RECORD = "call_record_feature";
  private static final String FEATURE_KEEPED_CONTACT = "keeped_contact_feature";

  /**
   * Set after the first full sync on this instance. It blocks repeat ACTION_SYNC handling, and
   * once true readKeepedContacts stops preloading photo versions.
   */
  private boolean synced;
  /**
   * Written only by checkPermission and then saved as the last permission result.
   */
  private boolean hasAccess;

  public ContactUpdateService() {
    super("ContactUpdateService");
    synced = false;
  }

  /**
   * @param intent an intent with action
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // The action is assumed non-null; an intent with no action matches no branch and does nothing.
    final String action = intent.getAction();
    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "onHandleIntent action=" + action);
    }
    if (ACTION_SYNC.equals(action)) {
      // Only the first ACTION_SYNC reaching this service instance runs a full sync; later ones are
      // ignored until a new instance is created.
      if (!synced) {
        handleSync();
        synced = true;
      }
    } else if (ACTION_SYNC_CALL.equals(action)) {
      handleCallsSync();
    } else if (ACTION_SYNC_CONTACT.equals(action)) {
      if (LogManager2.isEnabled()) {
        LogManager2.debug(TAG, "check permission before sync contacts");
      }
      checkPermission();
    } else if (ACTION_HELP.equals(action)) {
      // Opens the help page in BrowserActivity. NEW_TASK is needed because a service has no
      // activity task to start into.
      Intent browserIntent = new Intent(this, BrowserActivity.class);
      browserIntent.putExtra("url", getString(R.string.contact_help_url));
      browserIntent.putExtra("can_goback",false);
      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(browserIntent);
      // Opening help counts as seeing the contacts error, which clears the flag that
      // showSyncErrorNotification sets to false.
      ContactPreferences.setMessageSeen(getApplicationContext(), true);
      if (LogManager2.isEnabled()) {
        LogManager2.debug(TAG, "set message seen to true");
      }
    }
  }

  /**
   * Compares current access with the saved last result to tell the watch which of three states
   * applies. It then always runs the incremental contact sync, and saves the current result last
   * so the next call can detect a change.
   */
  public void checkPermission() {
    hasAccess = hasContactsAccess();
    boolean lastAccessResult = ContactPreferences.isLastContactPermissionGranted(getApplicationContext());
    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "last permission is " + lastAccessResult);
    }

    // Never granted and still denied: the watch is asked to request permission and the user gets
    // the error notification.
    if (!lastAccessResult && !hasAccess) {
      TransmitionClient.getInstance().sendMessage("/contact/require_contact_permisson", "none");
      showSyncErrorNotification();
    } else if (hasAccess) {
      //has permission, send message to watch to update the status.
      TransmitionClient.getInstance().sendMessage("/contact/contact_permisson_is_available", "available");
      NotificationManager notficationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notficationManager.cancel(SYNC_ERROR_NOTIFICATION_ID);
      ContactPreferences.setMessageSeen(getApplicationContext(), true);
    } else if (lastAccessResult && !hasAccess) {
      // permission was granted before but has been taken away
      if (LogManager2.isEnabled()) {
        LogManager2.debug(TAG, "Seems companion has no permission to reach contacts!!!");
      }
      TransmitionClient.getInstance().sendMessage("/contact/contact_permisson_is_cancel", "cancel");
      showSyncErrorNotification();
    }

    // Runs even without access. In that case readKeepedContacts returns no contacts, so every
    // contact item already on the watch is deleted.
    handleContactsSync();
    ContactPreferences.setLastContactPermission(getApplicationContext(), hasAccess);
  }

  public static void startSync(Context context) {
    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "startActionSync");
    }
    Intent intent = new Intent(context, ContactUpdateService.class);
    intent.setAction(ACTION_SYNC);
    context.startService(intent);
  }

  /**
   * The reason string is only logged; it does not change what the sync does.
   */
  public static void startCallsSync(Context context, String reason) {
    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "startCallsSync: " + reason);
    }
    Intent intent = new Intent(context, ContactUpdateService.class);
    intent.setAction(ACTION_SYNC_CALL);
    context.startService(intent);
  }

  public static void startContactsSync(Context context, String reason) {
    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "startContactsSync: " + reason);
    }
    Intent intent = new Intent(context, ContactUpdateService.class);
    intent.setAction(ACTION_SYNC_CONTACT);
    context.startService(intent);
  }

  /**
   * Pushes call records and contacts to the watch, then removes stale data items.
   */
  private void handleSync() {
    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "handleActionSync");
    }
    // Collects the path of every item put during this pass. Both uploads must run before
    // cleanStaleDataItems, or items just written would be removed as stale.
    Set<String> usedPaths = new HashSet<String>();
    uploadCallRecords(usedPaths);
    syncContacts(usedPaths);
    cleanStaleDataItems(usedPaths);
  }

  private void syncContacts(final Set<String> usedPaths) {
    // Same messaging as checkPermission's granted and denied branches, but without comparing to
    // the last result, so the watch is told the state on every full sync.
    if (hasContactsAccess()) {
      ContactPreferences.setLastContactPermission(getApplicationContext(), true);
      TransmitionClient.getInstance().sendMessage("/contact/contact_permisson_is_available", "available");
      NotificationManager notficationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notficationManager.cancel(SYNC_ERROR_NOTIFICATION_ID);
      ContactPreferences.setMessageSeen(getApplicationContext(), true);
    } else {
      ContactPreferences.setLastContactPermission(getApplicationContext(), false);
      TransmitionClient.getInstance().sendMessage("/contact/require_contact_permisson", "none");
      showSyncErrorNotification();
    }

    // Photos are loaded one contact at a time, and each bitmap is dropped right after encoding so
    // only one decoded photo is held at a time.
    final SparseArray<KeepedContact> phoneContacts = readKeepedContacts();
    for (int i = 0; i < phoneContacts.size(); ++i) {
      final KeepedContact contact = phoneContacts.valueAt(i);
      loadHeadPhoto(contact);
      putKeepedContact(usedPaths, contact);
      contact.headInfo.headBitmap = null;
    }
  }

  private void uploadCallRecords(Set<String> usedPaths) {
    // The map is keyed by number and date, so duplicate rows for the same call collapse into one
    // record before upload.
    final Map<String, CallsRecord> localCalls = readCallRecords();

    for (Map.Entry<String, CallsRecord> e : localCalls.entrySet()) {
      putCallRecord(usedPaths, e.getValue());
    }
  }

  private void putCallRecord(Set<String> usedPaths, CallsRecord record) {
    // For example, number "123" with date 5000 gives the record part "/123/5000", prefixed with
    // the call-record feature.
    String path = WearPathUtils.pathWithFeature(FEATURE_CALL_RECORD, buildRecordPath(record.number, record.date));
    DataRequest request = DataRequest.create(path);
    request.prepare();
    DataMap dataMap = request.getDataMap();
    CallsRecord.encodeToDataMap(record, dataMap);

    // The put result is not awaited, so failures here are not detected; the path is still recorded
    // as used.
    SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), request.toPutDataRequest());

    usedPaths.add(path);

    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "putDataCallDataItem: uri= " + request.getUri());
    }
  }

  private void putKeepedContact(Set<String> usedPaths, KeepedContact contact) {
    String path = WearPathUtils.pathWithFeature(FEATURE_KEEPED_CONTACT, "/" + contact.contactId);
    DataRequest request = DataRequest.create(path);
    request.prepare();
    DataMap dataMap = request.getDataMap();
    KeepedContact.encodeToDataMap(contact, dataMap);

    SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), request.toPutDataRequest());

    usedPaths.add(path);

    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "putKeepedContactItem: uri= " + request.getUri());
    }
  }

  /**
   * Deletes this service's items whose paths were not written in the current full sync. It waits
   * up to five seconds for the item list and does nothing if that fails, so no item is removed on
   * a failed read.
   */
  private void cleanStaleDataItems(Set<String> usedPaths) {
    DataItemBuffer dataItemBuffer = SettingsStore.dataApi
        .getDataItems(TorsazoClient.getInstance()).await(5, TimeUnit.SECONDS);

    if (!dataItemBuffer.getStatus().isSuccess()) {
      if (LogManager2.isEnabled()) {
        LogManager2.warn(TAG, "Can't get data items for clean: " + dataItemBuffer.getStatus());
      }
      return;
    }

    try {
      for (DataItem item : dataItemBuffer) {
        Uri itemUri = item.getUri();
        // Items of other features are left alone, so only call records and contacts are ever
        // deleted here.
        if (!WearPathUtils.isForFeature(itemUri, FEATURE_CALL_RECORD)
            && !WearPathUtils.isForFeature(itemUri, FEATURE_KEEPED_CONTACT)) {
          continue;
        }
        // The comparison relies on the URI path matching exactly the string passed to
        // DataRequest.create when the item was put.
        if (!usedPaths.contains(itemUri.getPath())) {
          if (LogManager2.isEnabled()) {
            LogManager2.debug(TAG, "Removing useless DataItem at: " + itemUri.getPath());
          }
          SettingsStore.dataApi.deleteDataItems(TorsazoClient.getInstance(), itemUri);
        }
      }
    } finally {
      // The buffer is released in finally so it is freed even if a delete call throws.
      dataItemBuffer.release();
    }

    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "clean data items done");
    }
  }

  @NonNull
  private Map<String, CallsRecord> readCallRecords() {
    // Column order matters: the loop reads the cursor by index 0 to 3 in this order.
    final String[] projection = new String[]{
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.CACHED_NAME,
    };
    //select call records from the last three days.
    long CALLS_DELTA_TIME = 3600 * 1000 * 24 * 3L;
    // The cutoff is now minus 259,200,000 ms (3600 * 1000 * 24 * 3), so only calls newer than
    // three days are returned, newest first.
    String selections = "date>?";
    String strGreateThanThreeDays = String.valueOf(System.currentTimeMillis() - CALLS_DELTA_TIME);
    String[] whereArgs = {strGreateThanThreeDays};

    Cursor cursor = getContentResolver().query(
        CallLog.Calls.CONTENT_URI, projection, selections, whereArgs, CallLog.Calls.DATE + " DESC ");

    final Map<String, CallsRecord> callRecords = new HashMap<>();
    if (cursor == null) {
      return callRecords;
    }
    try {
      while (cursor.moveToNext()) {
          String phoneNumber = cursor.getString(0);
          if (!TextUtils.isEmpty(phoneNumber)) {
            // Spaces, hyphens and underscores are stripped, so "12-34 5_6" becomes "123456". A
            // number that is empty before or after stripping is skipped.
            phoneNumber = phoneNumber.replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
          }

          if (TextUtils.isEmpty(phoneNumber)) {
            continue;
          }

          CallsRecord callsRecord = new CallsRecord();
          callsRecord.number = phoneNumber;
          callsRecord.type = cursor.getInt(1);
          callsRecord.date = cursor.getLong(2);
          callsRecord.name = cursor.getString(3);

          // The same number_date key is rebuilt in handleCallsSync to match watch items against
          // these records.
          callRecords.put(callsRecord.number + "_" + callsRecord.date, callsRecord);
      }
    } catch (Exception e) {
      if (LogManager2.isEnabled()) {
        LogManager2.error(TAG, "readCallRecords exception", e);
      }
    } finally {
      IoUtils.closeQuietly(cursor);
    }

    return callRecords;
  }

  /**
   * Access is inferred from the query result: it returns false when the cursor is null or has zero
   * rows, and true otherwise.
   */
  private boolean hasContactsAccess() {
    final String[] projection = {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
    };

    Cursor cursor = getContentResolver().query(
        ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
    boolean contactExists = true;
    try {
      if (cursor == null
          || cursor.getCount() == 0) {
        contactExists = false;
        // Logged without the isEnabled guard used everywhere else.
        LogManager2.debug(TAG, "companion has no permission to reach contacts!!!");
      }
    } finally {
      IoUtils.closeQuietly(cursor);
    }
    return contactExists;
  }

  @NonNull
  private SparseArray<KeepedContact> readKeepedContacts() {
    final String[] projection = {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
    };

    /*
     * smartisan's dial support set favorite img for their contact,
     * which is not the same as normal brighness -- starred.
     */
    Cursor cursor = getContentResolver().query(
        ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);

    final SparseArray<KeepedContact> contacts = new SparseArray<>();

    if (cursor == null) {
      return contacts;
    }

    // On this manufacturer the phone rows carry an extra DATA15 column that is read as a
    // per-number star flag.
    final boolean FEATURE_CONTACT_STAR_SMARTISAN = "smartisan".equals(Build.MANUFACTURER);

    try {
      while (cursor.moveToNext()) {
        int id = cursor.getInt(0);
        int starred = cursor.getInt(1);
        String displayName = cursor.getString(2);

        final String[] projection_phone = new String[]{
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
        };

        final String[] projection_phone_smartisan = new String[]{
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.Data.DATA15,
        };

        // The contact ID is an int read from the provider, so it is concatenated directly into the
        // selection.
        String whereClause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id;

        Cursor phoneCursor = null;
        if (FEATURE_CONTACT_STAR_SMARTISAN) {
          phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
              projection_phone_smartisan, whereClause, null, null);
        } else {
          phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
              projection_phone, whereClause, null, null);
        }

        if (phoneCursor != null) {
          try {
            while (phoneCursor.moveToNext()) {
              String phoneNumber = phoneCursor.getString(0);
              if (!TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = phoneNumber.replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
              }

              if (TextUtils.isEmpty(phoneNumber)) {
                continue;
              }
              int type = phoneCursor.getInt(1);
              if (FEATURE_CONTACT_STAR_SMARTISAN) {
                int smartisan_starred = phoneCursor.getInt(2);
                if (smartisan_starred == 1) {
                  if (LogManager2.isEnabled()) {
                    LogManager2.debug(TAG, "There is a star in smartisan");
                  }
                  // Once any number of the contact has the flag, starred stays 1 for its later
                  // rows too, because it is only reset when the next contact row is read.
                  starred = 1;
                }
              }

              KeepedContact contact = contacts.get(id);
              if (contact == null) {
                contact = new KeepedContact();
                contact.contactId = id;
                contact.starred = starred;
                contact.displayName = displayName;
                // Preloads the photo version only before the first full sync on this instance.
                // Otherwise the version stays at whatever KeepedContact sets by default until a
                // photo is loaded.
                if (!synced) {
                  //load head version
                  loadHeadVersion(contact);
                }
                contacts.put(id, contact);
              }

              PhoneNumberInfo info = new PhoneNumberInfo();
              if (FEATURE_CONTACT_STAR_SMARTISAN) {
                // In smartisan, if one contact is starred, it's numbers should all be starred
                contact.starred = starred;
              }
              info.number = phoneNumber;
              info.type = type;
              contact.phoneNumbers.add(info);

            }
          } finally {
            IoUtils.closeQuietly(phoneCursor);
          }
        }
      }
    } finally {
      IoUtils.closeQuietly(cursor);
    }
    return contacts;
  }

  /**
   * Reads DATA_VERSION from the first photo data row of the contact, leaving headVersion untouched
   * when the contact has no photo row.
   */
  private void loadHeadVersion(KeepedContact contact) {
    final long id = contact.contactId;
    Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[]{ContactsContract.Data.DATA_VERSION},
        ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
        new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
        null);
    if (cursor != null) {
      try {
        if (cursor.moveToNext()) {
          contact.headInfo.headVersion = cursor.getInt(0);
        }
      } finally {
        IoUtils.closeQuietly(cursor);
      }
    }
  }

  /**
   * Fallback photo source: decodes the thumbnail blob stored in the photo data row and takes its
   * version from the same row. Any failure is logged and the contact keeps no bitmap.
   */
  private void loadHeadBitmap(KeepedContact contact) {
    Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.Data.DATA_VERSION},
        ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
        new String[]{String.valueOf(contact.contactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
        null);
    if (cursor != null) {
      try {
        if (cursor.moveToNext()) {
          byte[] photo = cursor.getBlob(0);
          if (photo != null) {
            Bitmap bm = BitmapFactory.decodeStream(
                new ByteArrayInputStream(photo));
            if (bm != null) {
              contact.headInfo.headBitmap = ImageUtils.compressForWatchHead(bm);
              contact.headInfo.headVersion = cursor.getInt(1);
              // The original is recycled only when compression returned a new bitmap, because
              // recycling the stored one would make it unusable for encoding.
              if (bm != contact.headInfo.headBitmap) {
                bm.recycle();
              }
            }
          }
        }
      } catch (Exception e) {
        if (LogManager2.isEnabled()) {
          LogManager2.error(TAG, "getPhoto failed!", e);
        }
      } finally {
        IoUtils.closeQuietly(cursor);
      }
    }
  }

  /**
   * Loads the contact's full-size display photo into headInfo. The data-row query only confirms a
   * photo row exists and supplies its version, while the pixels come from the contact's
   * display_photo URI.
   */
  private void loadHeadPhoto(KeepedContact contact) {
    final long id = contact.contactId;
    Cursor cursor = null;
    cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.Data.DATA_VERSION},
        ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
        new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
        null);

    Uri uri = ContactsContract.Contacts.CONTENT_URI;
    uri = ContentUris.withAppendedId(uri, id);
    uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

    FileInputStream inputStream = null;
    AssetFileDescriptor fd = null;
    if (cursor != null) {
      try {
        if (cursor.moveToNext()) {
          // openAssetFileDescriptor throws FileNotFoundException, an IOException, when the contact
          // has no display photo file, which sends control to the thumbnail fallback below.
          fd = getContentResolver().openAssetFileDescriptor(uri, "r");
          if (fd != null) {
            inputStream = fd.createInputStream();
            Bitmap bm = null;
            bm = BitmapFactory.decodeStream(inputStream);
            if (bm != null) {
              contact.headInfo.headBitmap = ImageUtils.compressForWatchHead(bm);
              contact.headInfo.headVersion = cursor.getInt(1);
              if (bm != contact.headInfo.headBitmap) {
                bm.recycle();
              }
            }
          }
        }
      } catch (IOException e) {
        if (LogManager2.isEnabled()) {
          LogManager2.error(TAG, "getPhoto failed! " + contact.displayName, e);
        }
        // Called while this cursor is still open; loadHeadBitmap runs its own query and closes
        // only its own cursor.
        loadHeadBitmap(contact);
      } finally {
        if (inputStream != null) {
          IoUtils.closeQuietly(inputStream);
        }
        if (fd != null) {
          IoUtils.closeQuietly(fd);
        }
        // Closes all three resources whether or not decoding or the fallback succeeded.
        IoUtils.closeQuietly(cursor);
      }
    }
  }

  /**
   * Reconciles the watch's call records with the last three days of local calls. Returns false
   * only when the watch's items can't be read within five seconds, and in that case nothing is
   * changed.
   */
  private boolean handleCallsSync() {
    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "handle calls sync");
    }
    DataItemBuffer dataItemBuffer = SettingsStore.dataApi
        .getDataItems(TorsazoClient.getInstance()).await(5000, TimeUnit.MILLISECONDS);
    if (!dataItemBuffer.getStatus().isSuccess()) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, "Can't get data item for unuesd watch face.");
      }
      return false;
    }

    // Remote records older than three days are absent from this map, so the loop below deletes
    // them from the watch.
    Map<String, CallsRecord> localCalls = readCallRecords();
    Map<String, CallsRecord> remoteCalls = new HashMap<String, CallsRecord>();

    try {
      for (DataItem dataItem : dataItemBuffer) {
        Uri itemUri = dataItem.getUri();
        if (!WearPathUtils.isForFeature(itemUri, FEATURE_CALL_RECORD)) {
          continue;
        }

        final DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
        final DataMap dataMap = dataMapItem.getDataMap();

        CallsRecord callsRecord = CallsRecord.decodeFromDataMap(dataMap);
        // Decoded items without a number can't form a key, so they are skipped and never deleted
        // here.
        if (callsRecord.number == null) {
          continue;
        }
        String key = callsRecord.number + "_" + callsRecord.date;
        remoteCalls.put(key, callsRecord);
        String path = WearPathUtils.pathWithFeature(FEATURE_CALL_RECORD, buildRecordPath(callsRecord.number, callsRecord.date));

        CallsRecord newCallsRecord = localCalls.get(key);
        if (newCallsRecord != null) {
          // update if the cached name has changed.
          // connect call log between phone and watch by phone_number and date
          if (isCallRecordChanged(callsRecord, newCallsRecord)) {
            DataRequest request = DataRequest.create(path);
            request.prepare();
            DataMap newDataMap = request.getDataMap();
            CallsRecord.encodeToDataMap(newCallsRecord, newDataMap);
            if (LogManager2.isEnabled()) {
              LogManager2.debug(TAG, "send changed call record,path=" + path);
            }
            SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), request.toPutDataRequest());
          }
        } else {
          //delete calls record which has been deleted in phone
          if (LogManager2.isEnabled()) {
            LogManager2.debug(TAG, "send delete call record,uri=" + dataItem.getUri());
          }
          SettingsStore.dataApi.deleteDataItems(TorsazoClient.getInstance(), dataItem.getUri());
        }
      }

      // load phone call records which has been not send to wear
      // add them to watch
      for (HashMap.Entry<String,CallsRecord> s : localCalls.entrySet()) {
        CallsRecord callsRecord = remoteCalls.get(s.getValue().number+"_"+s.getValue().date);
        if (callsRecord == null) {
          //local contacts has added calls records, will be sent to watch
          String path = WearPathUtils.pathWithFeature(FEATURE_CALL_RECORD, buildRecordPath(s.getValue().number, s.getValue().date));
          DataRequest request = DataRequest.create(path);
          request.prepare();
          DataMap newDataMap = request.getDataMap();
          CallsRecord.encodeToDataMap(s.getValue(), newDataMap);
          if (LogManager2.isEnabled()) {
            LogManager2.debug(TAG, "send added call record,path=" + path);
          }
          SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), request.toPutDataRequest());
        }
      }
    } finally {
      dataItemBuffer.release();
    }
    return true;
  }

  /**
   * Reconciles the watch's contact items with the local contacts by contact ID. It re-puts changed
   * contacts, deletes those no longer on the phone or without numbers, and puts new ones. Returns
   * false only when the watch's items can't be read in time.
   */
  private boolean handleContactsSync() {
    if (LogManager2.isEnabled()) {
      LogManager2.debug(TAG, "handle contacts sync");
    }
    DataItemBuffer dataItemBuffer = SettingsStore.dataApi
        .getDataItems(TorsazoClient.getInstance()).await(5, TimeUnit.SECONDS);

    if (!dataItemBuffer.getStatus().isSuccess()) {
      if (LogManager2.isEnabled()) {
        LogManager2.warn(TAG, "Can't get data items for contacts sync: " + dataItemBuffer.getStatus());
      }
      return false;
    }

    final SparseArray<KeepedContact> localContacts = readKeepedContacts();
    final SparseArray<KeepedContact> remoteContacts = new SparseArray<>();
    try {
      for (DataItem item : dataItemBuffer) {
        Uri itemUri = item.getUri();
        if (!WearPathUtils.isForFeature(itemUri, FEATURE_KEEPED_CONTACT)) {
          continue;
        }
        final DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
        final DataMap dataMap = dataMapItem.getDataMap();

        // Items that fail to decode are skipped, so they are neither updated nor deleted.
        final KeepedContact remoteContact = KeepedContact.decodeFromDataMap(dataMap, false);
        if (remoteContact == null) {
          if (LogManager2.isEnabled()) {
            LogManager2.debug(TAG, "cannot decode item: " + itemUri);
          }
          continue;
        }
        remoteContacts.put(remoteContact.contactId, remoteContact);
        final KeepedContact localContact = localContacts.get(remoteContact.contactId);
        if (localContact != null) {
          final String path = WearPathUtils.pathWithFeature(FEATURE_KEEPED_CONTACT,
              "/" + remoteContact.contactId);
          if (KeepedContact.isContactChanged(remoteContact, localContact)){
            if (LogManager2.isEnabled()) {
              LogManager2.debug(TAG, "update item: " + itemUri);
            }

            // The photo is loaded only when a change was detected, so unchanged contacts are never
            // sent again and their photos are never decoded.
            loadHeadPhoto(localContact);

            final DataRequest request = DataRequest.create(path);
            request.prepare();
            final DataMap dataMaps = request.getDataMap();
            KeepedContact.encodeToDataMap(localContact, dataMaps);
            SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), request.toPutDataRequest());
          }
        } else {
          if (LogManager2.isEnabled()) {
            LogManager2.debug(TAG, "remove item: " + itemUri);
          }
          SettingsStore.dataApi.deleteDataItems(TorsazoClient.getInstance(), itemUri);
        }
      }

      // check whether local contacts has out-changed and sync them to watch
      for (int i = 0; i < localContacts.size(); ++i) {
        final KeepedContact localContact = localContacts.valueAt(i);
        final KeepedContact remoteContact = remoteContacts.get(localContact.contactId);
        if (remoteContact == null) {
          final DataRequest request = DataRequest.create(
              WearPathUtils.pathWithFeature(FEATURE_KEEPED_CONTACT,
                  "/" + localContact.contactId));
          request.prepare();
          final DataMap dataMaps = request.getDataMap();
          //local contacts has added contact, sync them to watch

          loadHeadPhoto(localContact);

          KeepedContact.encodeToDataMap(localContact, dataMaps);
          if (LogManager2.isEnabled()) {
            LogManager2.debug(TAG, "insert item: " + request.getUri());
          }
          SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), request.toPutDataRequest());

          //saving memory, release since sent to watch
          localContact.headInfo.headBitmap = null;
        }
      }

    } finally {
      dataItemBuffer.release();
    }

    return true;
  }

  /**
   * @param number
   * @param date
   * @return (/ + number)/date
   */
  private String buildRecordPath(final String number, final long date) {
    // Ensures exactly one leading slash: "123" and 5000 give "/123/5000", and "//12" and 5 give
    // "/12/5" because replaceFirst collapses the leading run of slashes.
    String add = number;
    if (!number.startsWith("/")) {
      add = "/" + number;
    } else {
      add = number.replaceFirst("/+", "/");
    }
    return add + "/" + date;
  }

  private boolean isCallRecordChanged(CallsRecord c0, CallsRecord c1) {
    // A null-safe comparison of the cached names, so a name appearing, disappearing or changing
    // all count as a change.
    return notEqual(c1.name, c0.name);
  }

  private boolean notEqual(Object a, Object b) {
    // Tracing the branches: both null returns false; exactly one null returns true; both non-null
    // returns !a.equals(b).
    if (a != null || b == null) {
      if (b != null || a == null) {
        if (a != null || b != null) {
          return !a.equals(b);
        } else {
          return false;
        }
      } else {
        return true;
      }
    } else {
      return true;
    }
  }

  /**
   * Posts the contacts error under the shared ID. Tapping it starts this service with ACTION_HELP,
   * and setAutoCancel removes the notification on tap.
   */
  private void showSyncErrorNotification() {

    Context context = getApplicationContext();

    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager notficationManager
        = (NotificationManager) getSystemService(ns);

    Intent notifyIntent = new Intent(getApplicationContext(), ContactUpdateService.class);
    notifyIntent.setAction(ACTION_HELP);
    final PendingIntent notifyPendingIntent =
        PendingIntent.getService(
            this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    notficationManager.notify(SYNC_ERROR_NOTIFICATION_ID,
        new Notification.Builder(getApplicationContext())
            .setSmallIcon(getNotificationIcon())
            .setContentTitle(getResources().getString(R.string.app_name))
            .setContentText(getResources().getString(R.string.contact_sync_error))
            .setContentIntent(notifyPendingIntent)
            .setWhen(System.currentTimeMillis())
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true).build());
    PopUpMananger.getInstance().offerTask(PopUpMananger.PopUpTask.CONTACT);
    // Marks the message unseen. Opening help or regaining access sets it back to seen.
    ContactPreferences.setMessageSeen(getApplicationContext(), false);
  }

  private int getNotificationIcon() {
    // API levels above 20 get R.drawable.tic; older levels get the launcher icon.
    if (Build.VERSION.SDK_INT > 20) {
      return R.drawable.tic;
    } else {
      return R.drawable.ic_launcher;
    }
  }
}
