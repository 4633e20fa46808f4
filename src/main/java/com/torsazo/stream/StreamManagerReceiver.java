/*
 * Carries notifications between the phone and a connected watch through a data-item and message
 * API, and handles the watch's replies. Outgoing notifications are stored as data items under
 * "/notify/<key>". The StatusBarNotification route (postNotification2) builds a DataMap of
 * identity fields, content fields and pages; the NotificationData route marshals a Parcel. Removal
 * and pruning rebuild the same path through the getNotificationKey overloads, so all three
 * overloads must keep one key format. receiveMessage turns incoming watch messages into local
 * broadcasts, SMS sends or blacklist changes. notificationFromDataItem reverses the DataMap
 * encoding into a NotificationCompat notification whose intents carry the identity bundle from
 * NotificationInfo.
 */
package com.torsazo.stream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Gravity;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSON;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.NotificationActivity;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.companion.R;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.timesync.DateTimeData;
import com.torsazo.wear.stream.RemoteInputConverter;
import com.torsazo.wear.util.AssetUtil;
import com.torsazo.wear.util.CharSequenceUtil;
import com.torsazo.wear.util.ImageUtils;
import com.torsazo.wear.util.LegacyNotificationUtil;
import com.torsazo.wear.util.TransformationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import companion.misc.ConnectedResult;
import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.DataMap;
import companion.misc.DataMapItem;
import companion.misc.JsonUtils;
import companion.misc.LogManager2;
import companion.misc.Logger2;
import companion.misc.PutDataMapRequest;
import companion.misc.SettingsStore;
import companion.misc.SmsHelper;
import companion.misc.SmsUris;

/**
 * Only receiveMessage and addApplicationToBlack are instance methods. Every other member is static
 * and is called without an instance.
 */
public class StreamManagerReceiver implements MessageTargetReceiver {
    /**
     * getDefaultSms returns this name when the platform reports no default SMS app. The blacklist
     * handler also matches it and swaps in the real default SMS package.
     */
    public static final String NOTIFICATION_SMS_PACKAGE_NAME = "com.android.mms";
    private static final String TAG = "StreamManagerReceiver";

    /**
     * Sends a DateTimeData snapshot to the watch as a message: the current epoch millis, the
     * default zone ID and the 24-hour setting. Nothing is stored as a data item, so a watch that
     * is not connected at the moment of sending does not receive it.
     */
    public static void syncTimeToWear(Context context) {
        TorsazoApiClient apiClient = TorsazoClient.getInstance(context);

        DateTimeData data = new DateTimeData();
        data.companionTime = System.currentTimeMillis();
        data.timeZone = TimeZone.getDefault().getID();
        data.is24Hour = DateFormat.is24HourFormat(context);

        // The JSON text is sent as raw bytes from getBytes(), which uses the platform default
        // charset. The watch must decode it with the same charset.
        String value = JSON.toJSONString(data);
        LogManager2.info(TAG, "syncTimeToWear %s", value);
        SettingsStore.messageApi.sendMessage(apiClient, "xxx",
                "/datetime/time_changed", value.getBytes());
    }

    /**
     * Chooses a branch by exact match on the message path; any other path is ignored. Each branch
     * catches Exception and only logs it, so a malformed payload never reaches the dispatcher.
     */
    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        CompanionApplication application = CompanionApplication.getInstance();
        if (messageContext.getMessageEvent().getPath().equals(
                "/notify/notification_send_action")) {
            // Unlike the other three paths, this payload is a serialized DataMap, not JSON text.
            DataMap dataMap = DataMap.fromByteArray(messageContext.getMessageEvent().getData());
            String pkg = dataMap.getString("torsazo_pkg");
            String tag = dataMap.getString("torsazo_tag");
            String key = dataMap.getString("torsazo_key");
            int id = dataMap.getInt("torsazo_id");
            int index = dataMap.getInt("action_index");
            boolean isWear = dataMap.getBoolean("is_wearable_action");
            // Without torsazo_pkg the action is dropped.
            if (pkg != null) {
                try {
                    String pkgName = pkg;
                    // "com.torsazo.op.qq" and "com.torsazo.op.sms" are the markers postNotification2
                    // writes into torsazo_pkg in place of the real package when the notification
                    // carries the extras.qq or extra.sms flag. They are not installed packages, so
                    // the broadcast names this app's package instead.
                    if ("com.torsazo.op.qq".equals(pkg)
                            || "com.torsazo.op.sms".equals(pkg)) {
                        pkgName = messageContext.getContext().getPackageName();
                    }
                    // The intent goes through LocalBroadcastManager, so only receivers registered
                    // in this process see it. The action index and the wearable flag let the
                    // receiver pick the entry from the matching action list.
                    Intent intent = new Intent(
                            "send.notification.action.from.wear");
                    intent.putExtra("packageName", pkgName);
                    intent.putExtra("id", id);
                    intent.putExtra("tag", tag);
                    intent.putExtra("key", key);
                    intent.putExtra("action_index", index);
                    intent.putExtra("is_wearable", isWear);
                    // remote_input_results is optional. It is added only when the DataMap has it
                    // and the conversion returns a non-null Bundle, so the receiver must accept
                    // intents without it.
                    if (dataMap.containsKey("remote_input_results")) {
                        Bundle bundle = RemoteInputConverter.getRemoteInputResultsFromDataMap(dataMap.getDataMap("remote_input_results"));
                        if (bundle != null) {
                            intent.putExtra("remote_input_results", bundle);
                        }
                    }
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                } catch (Exception e) {
                    Logger2.error(TAG,
                            "Fail to parse the content from message api: /notify/notification_open_on_phone");
                }
            }
        } else if (messageContext.getMessageEvent().getPath().equals(
                "/notify/notification_open_on_phone")) {
            // The bytes are decoded with the platform default charset before they are parsed as
            // JSON.
            byte[] data = messageContext.getMessageEvent().getData();
            String json = new String(data);
            try {
                // A payload that parses to null is dropped without a broadcast. Unparseable text
                // throws and ends in the catch below.
                NotificationInfo info = JsonUtils.fromJson(json, NotificationInfo.class);
                if (info != null) {
                    String pkgName = info.packageName;
                    if ("com.torsazo.op.qq".equals(pkgName)
                            || "com.torsazo.op.sms".equals(pkgName)) {
                        pkgName = messageContext.getContext().getPackageName();
                    }
                    // The open request carries only the identity fields: no action index and no
                    // remote input results.
                    Intent intent = new Intent("open.notification.from.wear");
                    intent.putExtra("packageName", pkgName);
                    intent.putExtra("id", info.id);
                    intent.putExtra("tag", info.tag);
                    intent.putExtra("key", info.key);
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                }
            } catch (Exception e) {
                Logger2.error(TAG,
                        "Fail to parse the content from message api: /notify/notification_open_on_phone");
            }
        } else if (messageContext.getMessageEvent().getPath().equals(
                "/notify/notification_reply_sms")) {
            byte[] data = messageContext.getMessageEvent().getData();
            String json = new String(data);
            try {
                // The reply payload maps onto SMSContext, so the watch must send "number" and
                // "body" fields.
                SMSContext smsContext = JsonUtils.fromJson(json, SMSContext.class);
                if (smsContext != null) {
                    Context appContext = messageContext.getContext();
                    String number = smsContext.number;
                    String body = smsContext.body;
                    // Multi-SIM devices use the sendSms overload with the trailing -1L argument.
                    // Single-SIM devices use the three-argument form.
                    if (SmsHelper.isMultiSim()) {
                        SmsHelper.sendSms(appContext, number, body, -1L);
                    } else {
                        SmsHelper.sendSms(appContext, number, body);
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG,
                        "Fail to parse the content from message api: /notify/notification_reply_sms");
            }
        } else if (messageContext.getMessageEvent().getPath().equals(
                "/notify/notification_add_black_list")) {
            byte[] data = messageContext.getMessageEvent().getData();
            String json = new String(data);
            try {
                NotificationInfo info = JsonUtils.fromJson(json, NotificationInfo.class);
                if (info != null) {
                    // A null packageName throws here and is handled by the catch below. The
                    // fallback SMS name is replaced by the actual default SMS package, so the
                    // blacklist names the package that really posts SMS notifications.
                    if (info.packageName.equals(NOTIFICATION_SMS_PACKAGE_NAME)) {
                        info.packageName = getDefaultSms(messageContext.getContext());
                    }
                    Context appContext = messageContext.getContext();
                    // The two markers are not packages, so they switch off the matching message
                    // preference instead of adding a blacklist entry.
                    if ("com.torsazo.op.qq".equals(info.packageName)) {
                        NotificationActivity.getPref(appContext).edit().putBoolean("message_qq", false).apply();
                    } else if ("com.torsazo.op.sms".equals(info.packageName)) {
                        NotificationActivity.getPref(appContext).edit().putBoolean("message_sms", false).apply();
                    } else {
                        addApplicationToBlack(appContext, info.packageName);
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG,
                        "Fail to parse the content from message api: /notify/notification_add_black_list");
            }
        }
    }

    /**
     * Only the global message-vibrate setting is read. The packageName argument is not consulted,
     * so every package gets the same answer.
     */
    public static boolean getVibration(Context context, String packageName) {
        return NotificationDataSetting.getIsMessageVibrate(context);
    }

    /**
     * Queries SMS rows sorted newest first and reads only the first row. The address is returned
     * only when that row is unread (read == 0). Example: if the newest message is read, the result
     * is null even when older messages are unread. A null cursor also yields null.
     */
    private static String getSmsAddress(Context context) {
        String number = null;
        Cursor cursor = context.getContentResolver().query(SmsUris.SMS_URI, null, null, null, "date desc");
        if (cursor != null) {
            // On an empty result the count check stops before any column is read. The cursor is
            // closed whether or not a row was found.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int is_read = cursor.getInt(cursor.getColumnIndex("read"));
                if (is_read == 0) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    number = address;
                }
            }
            cursor.close();
        }
        return number;
    }

    private void addApplicationToBlack(Context context, String packageName) {
        NotificationDataSetting.setBlacklistFromWatch(context, packageName);
    }

    /**
     * The vibration flag is set on the NotificationData before postNotification marshals it, so
     * the flag travels inside the parcel.
     */
    public static void postNotificationToWatch(Context context, NotificationData data) {
        data.setVibration(getVibration(context, data.getPackageName()));
        postNotification(context, data);
    }

    /**
     * Same route as postNotificationToWatch, but the NotificationData is built from the listener's
     * StatusBarNotification.
     */
    public static void postNotificationToWatch3(Context context, StatusBarNotification statusBarNotification) {
        NotificationData data = new NotificationData(context, statusBarNotification);
        data.setVibration(getVibration(context, statusBarNotification.getPackageName()));
        Logger2.debug(TAG, "/notification post packagename=" + statusBarNotification.getPackageName());
        postNotification(context, data);
    }

    /**
     * Writes the NotificationData into a Parcel, rewinds it, takes the marshalled bytes and
     * recycles the Parcel. The data item holds only those bytes, so the watch must unmarshal them
     * with the same NotificationData parcel layout. The path comes from
     * getNotificationKey(NotificationData), which the removal overloads must reproduce.
     */
    private static void postNotification(Context context, NotificationData data) {
        TorsazoApiClient apiClient = TorsazoClient.getInstance(context);

        PutDataRequest dataItem = PutDataRequest.create(
                "/notify/" + getNotificationKey(data));
        // A Parcel from obtain() must be recycled after use. The byte array taken by marshall() is
        // what outlives it.
        Parcel p = Parcel.obtain();
        data.writeToParcel(p, 0);
        p.setDataPosition(0);
        byte[] bytes = p.marshall();
        p.recycle();
        dataItem.setData(bytes);

        // The item is marked urgent before it is put; nothing else differs from a normal put.
        dataItem.setUrgent();
        Logger2.debug(TAG, "put data request: " + dataItem.getUri());
        SettingsStore.dataApi.putDataItem(apiClient, dataItem);
    }

    /**
     * Converts the StatusBarNotification the same way postNotificationToWatch3 does, so the
     * computed path matches the posted one.
     */
    public static String removeNotificationToWatch(Context context,
            StatusBarNotification statusBarNotification) {
        NotificationData notifyData = new NotificationData(context, statusBarNotification);
        return removeNotificationToWatch(context, notifyData);
    }

    /**
     * Deletes asynchronously. The method returns once the connected-node request is issued, and
     * the delete runs later in the callback. A null extras Bundle does nothing.
     */
    public static void removeNotificationToWatch(final Context context, final Bundle extras) {
        if (extras == null) {
            return;
        }
        final TorsazoApiClient apiClient = TorsazoClient.getInstance(context);
        final String path = "/notify/" + getNotificationKey(extras);
        SettingsStore.nodeApi.getConnectedNodes(apiClient).setResultCallback(
                new ResultCallback<ConnectedResult.Result>() {
                    @Override
                    public void onResult(ConnectedResult.Result getConnectedNodesResult) {
                        // If the node lookup fails, nothing is deleted and nothing is logged.
                        if (getConnectedNodesResult.getStatus().isSuccess()) {
                            Uri removeUri = new Uri.Builder().scheme("wear")
                                    .authority(getConnectedNodesResult.getNode().getId())
                                    .path(path).build();
                            Logger2.debug(TAG, "delete data request: " + removeUri);
                            SettingsStore.dataApi.deleteDataItems(apiClient, removeUri);
                        }
                    }
                });
    }

    /**
     * Builds the "wear:" URI from the path alone, with no node authority, and returns the path so
     * callers can compare it with what was posted.
     */
    public static String removeNotificationToWatch(Context context, NotificationData notifyData) {
        Logger2.debug(TAG, "/notification remove packagename=" + notifyData.getPackageName());
        TorsazoApiClient apiClient = TorsazoClient.getInstance(context);

        // The path matches the posted item only when getNotificationKey(NotificationData) yields
        // the same key that was used at posting time.
        String path = "/notify/" + getNotificationKey(notifyData);
        Uri removeUri = new Uri.Builder().scheme("wear")
                .path(path).build();
        Logger2.debug(TAG, "delete data request: " + removeUri);
        SettingsStore.dataApi.deleteDataItems(apiClient, removeUri);
        return path;
    }

    /**
     * Entry point for the listener service. The service is also the Context for icon, package and
     * ranking lookups in postNotification2.
     */
    public static void postNotificationToWatch2(NotificationListenerService context,
            StatusBarNotification statusBarNotification) {
        postNotification2(context, statusBarNotification);
    }

    /**
     * The key is "packageName/id/tag", or "packageName/key".
     */
    public static String getNotificationKey(NotificationData notifyData) {
        try {
            if (notifyData.getKey() != null) {
                return notifyData.getPackageName() + '/' + URLEncoder.encode(
                        notifyData.getKey(), "UTF-8");
            }

            // The tag is URL-encoded so that a '/' or other reserved character inside it cannot
            // add segments to the data path.
            String tag = notifyData.getTag() != null ?
                    URLEncoder.encode(notifyData.getTag(), "UTF-8") : null;
            // A null tag is concatenated as the literal text "null". Example: id 5 with no tag
            // gives "a.b/5/null", and the other overloads produce the same text.
            return notifyData.getPackageName() + '/' + notifyData.getId() + '/' + tag;
        } catch (Exception e) {
            Logger2.debug(TAG, "Fail to load UTF-8 charset", e);
        }
        return "";
    }

    /**
     * The key is "packageName/id/tag", or "packageName/key".
     */
    public static String getNotificationKey(Bundle b) {
        try {
            String key = null;
            String tag = null;
            String packageName = null;
            // id defaults to 0 when absent, so a Bundle without an id produces "<pkg>/0/<tag>".
            int id = 0;

            if (b.containsKey("key")) {
                key = b.getString("key");
            }
            if (b.containsKey("tag")) {
                tag = b.getString("tag");
            }
            if (b.containsKey("packageName")) {
                packageName = b.getString("packageName");
            }
            if (b.containsKey("id")) {
                id = b.getInt("id");
            }

            // As in the other overloads, a key takes priority and id and tag are then ignored.
            if (key != null) {
                return packageName + '/' + URLEncoder.encode(key, "UTF-8");
            }

            tag = tag != null ?
                    URLEncoder.encode(tag, "UTF-8") : null;
            return packageName + '/' + id + '/' + tag;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The key is "packageName/id/tag", or "packageName/key".
     */
    @SuppressLint("NewApi")
    public static String getNotificationKey(StatusBarNotification statusBarNotification) {
        try {
            // StatusBarNotification.getKey() exists only from Lollipop on, so older devices always
            // get the id/tag form.
            if (isLollipop() && statusBarNotification.getKey() != null) {
                return statusBarNotification.getPackageName() + '/' + URLEncoder.encode(
                        statusBarNotification.getKey(), "UTF-8");
            }

            String tag = statusBarNotification.getTag() != null ?
                    URLEncoder.encode(statusBarNotification.getTag(), "UTF-8") : null;
            return statusBarNotification.getPackageName() + '/' + statusBarNotification.getId() + '/' + tag;
        } catch (Exception e) {
            Logger2.debug(TAG, "Fail to load UTF-8 charset", e);
        }
        return "";
    }

    /**
     * Deletes every "/notify" data item whose path does not belong to one of the given active
     * notifications. A null or empty array produces an empty active list, so every "/notify" item
     * is deleted.
     */
    public static void deleteNotification(Context context,
            StatusBarNotification[] statusBarNotifications) {

        // Each active path comes from getNotiDataUri, which builds it exactly as postNotification2
        // does, so equal notifications compare as equal strings.
        int length = statusBarNotifications == null ? 0 : statusBarNotifications.length;
        ArrayList<String> activeNotifis = new ArrayList<>(length);
        for (int loop = 0; loop < length; loop++) {
            String key = getNotiDataUri(statusBarNotifications[loop]);
            activeNotifis.add(key);
        }

        TorsazoApiClient apiClient = TorsazoClient.getInstance(context);
        // The data item fetch is awaited before the loop runs. A null buffer ends the method
        // without deleting anything.
        DataItemBuffer dataItems = SettingsStore.dataApi.getDataItems(apiClient).await();
        if (dataItems == null) {
            return;
        }

        // Paths are compared as whole strings against the active list. A failed delete is printed
        // and the loop continues with the next item.
        for (int loop = 0; loop < dataItems.getCount(); loop++) {
            DataItem dataItem = dataItems.get(loop);
            if (dataItem.getUri().getPath().startsWith("/notify")
                    && !activeNotifis.contains(dataItem.getUri().getPath())) {
                try {
                    SettingsStore.dataApi.deleteDataItems(apiClient, dataItem.getUri());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The buffer is released only after every item has been inspected. The early return above
        // has no buffer to release.
        dataItems.release();
    }

    /**
     * Builds the same request postNotification2 builds and reads the path back from it, so the
     * comparison uses the path as the request object reports it, not a hand-built string.
     */
    private static String getNotiDataUri(StatusBarNotification statusBarNotification) {
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(
                "/notify/" + getNotificationKey(statusBarNotification));
        dataMapRequest.prepare();
        return dataMapRequest.getRequest().getUri().getPath();
    }

    /**
     * Builds one DataMap item in a fixed order: identity fields, SMS fields, app name, optional
     * key, the content fields, then pages, and finally the put. notificationFromDataItem reads the
     * same names.
     */
    @SuppressLint("NewApi")
    private static void postNotification2(NotificationListenerService context,
            StatusBarNotification sbn) {
        // prepare() is called on the request before getDataMap is filled, as getNotiDataUri does
        // too, so both see the request in the same state.
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(
                "/notify/" + getNotificationKey(sbn));
        dataMapRequest.prepare();

        Notification notification = sbn.getNotification();
        // The Notification from the listener is modified here. When message vibration is on and
        // the notification has no pattern, a one-element array is set, so the content step writes
        // a "vibrate" entry.
        if (getVibration(context, sbn.getPackageName()) && notification.vibrate == null) {
            notification.vibrate = new long[] {1};
        }

        TorsazoApiClient apiClient = TorsazoClient.getInstance(context);

        DataMap notificationDataMap = dataMapRequest.getDataMap();

        Bundle bundle = NotificationCompat.getExtras(notification);
        String pkg = sbn.getPackageName();
        // extra.sms is checked before extras.qq, so a notification carrying both flags is sent
        // with the SMS marker.
        if (bundle.getBoolean("extra.sms", false)) {
            pkg = "com.torsazo.op.sms";
        } else if (bundle.getBoolean("extras.qq", false)) {
            pkg = "com.torsazo.op.qq";
        }
        notificationDataMap.put("torsazo_pkg", pkg);
        notificationDataMap.put("torsazo_tag", sbn.getTag());
        notificationDataMap.put("torsazo_id", sbn.getId());
        // torsazo_is_sms and the address are added only when the posting package is the default SMS
        // app. The address may be null; see getSmsAddress.
        if (sbn.getPackageName().equals(getDefaultSms(context))) {
            notificationDataMap.put("torsazo_is_sms", true);
            notificationDataMap.put("torsazo_sms_address", getSmsAddress(context));
        }
        // SMS notifications get a localized label. Other packages get their PackageManager label.
        // An unknown package gets no torsazo_app_name entry, and the trace is printed.
        if (SmsHelper.isSmsNotification(context, notification)) {
            notificationDataMap.put("torsazo_app_name", context.getString(R.string.notification_sms));
        } else {
            final PackageManager pm = context.getPackageManager();
            try {
                notificationDataMap.put("torsazo_app_name", pm.getApplicationLabel(
                        pm.getApplicationInfo(sbn.getPackageName(), PackageManager.GET_META_DATA)).toString());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // sbn.getKey() needs Lollipop. Older devices send no torsazo_key, and
        // notificationFromDataItem reads it only when present.
        if (isLollipop()) {
            notificationDataMap.put("torsazo_key", sbn.getKey());
        }
        // The top-level content fields go into the same DataMap as the identity fields, so one
        // item holds both.
        postNotification(context, notificationDataMap, notification, sbn);

        // Each page gets its own DataMap, filled by the same content routine with the parent's
        // sbn. Page icons and actions are therefore resolved against the parent package.
        // notificationFromBundle turns each page back into a page notification.
        List<Notification> pages = new NotificationCompat.WearableExtender(notification).getPages();
        if (!pages.isEmpty()) {
            ArrayList<DataMap> pageDataMaps = new ArrayList<DataMap>();
            for (Notification page : pages) {
                DataMap pageDataMap = new DataMap();
                postNotification(context, pageDataMap, page, sbn);
                pageDataMaps.add(pageDataMap);
            }
            notificationDataMap.put("pages", pageDataMaps);
        }

        // The put comes last so that the "pages" list is already part of the sent item.
        SettingsStore.dataApi.putDataItem(apiClient, dataMapRequest.getRequest());
    }

    /**
     * Fills one DataMap with display text, alert fields, icons, wearable hints, actions, grouping
     * and the interruption flag. Most optional entries are written only when they differ from a
     * default, and notificationFromBundle reads absent entries with those same defaults.
     */
    @SuppressLint("NewApi")
    private static void postNotification(NotificationListenerService context, DataMap dataMap,
            Notification notification, StatusBarNotification sbn) {
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender(notification);

        Bundle extras = NotificationCompat.getExtras(notification);
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence bigText = NotificationUtils.getNotificationBigText(notification);

        // The RemoteViews fallback runs only when title, text and big text are all empty and a
        // contentView exists.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text) && TextUtils.isEmpty(bigText)) {
            RemoteViews contentView = notification.contentView;
            if (contentView != null) {
                Pair pair = RemoteViewExtractor.extractRemoteViewText(context, contentView);
                title = (CharSequence) pair.first;
                text = (CharSequence) pair.second;

                // If the RemoteViews give nothing either, the ticker becomes the title when its
                // length suits a title; otherwise it becomes the text.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)
                        && !TextUtils.isEmpty(notification.tickerText)) {
                    if (RemoteViewExtractor.isTitleAppropriateLength(notification.tickerText)) {
                        title = notification.tickerText;
                    } else {
                        text = notification.tickerText;
                    }
                }
            }
        }

        // title_html and text_html are written in every case, unlike big_text_html and
        // sub_text_html, which depend on a non-null value.
        dataMap.put("title_html",
                CharSequenceUtil.charSequenceToHtml(title, ""));
        dataMap.put("text_html",
                CharSequenceUtil.charSequenceToHtml(text, ""));
        if (bigText != null) {
            dataMap.put("big_text_html",
                    CharSequenceUtil.charSequenceToHtml(bigText, ""));
        }
        CharSequence subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        if (subText != null) {
            dataMap.put("sub_text_html",
                    CharSequenceUtil.charSequenceToHtml(subText, ""));
        }
        // when, priority, uses_chronometer, defaults and has_sound are always written. Only the
        // presence of a sound is sent, not its URI.
        dataMap.put("when", notification.when);
        dataMap.put("priority", notification.priority);
        dataMap.put("uses_chronometer",
                extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        dataMap.put("defaults", notification.defaults);
        // notificationFromBundle turns has_sound into DEFAULT_SOUND, so a custom sound plays as
        // the default sound on the other side.
        dataMap.put("has_sound", notification.sound != null);
        if (notification.vibrate != null) {
            dataMap.put("vibrate", notification.vibrate);
        }
        if ((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0) {
            dataMap.put("only_alert_once", true);
        }

        // An icon id of 0 means the notification has no small icon, so no "icon" asset is written.
        // The resource is loaded from the posting package.
        if (notification.icon != 0) {
            Asset iconAsset = AssetUtil.loadBitmapAssetFromResourcesForWearable(context, sbn.getPackageName(), notification.icon);
            if (iconAsset != null) {
                dataMap.put("icon", iconAsset);
            }
        }

        // The app icon package follows the same precedence as the torsazo_pkg marker: the SMS flag
        // maps to the default SMS package, the QQ flag to a fixed package name, and otherwise the
        // posting package is used.
        String pkgName = sbn.getPackageName();
        if (extras.getBoolean("extra.sms", false)) {
            pkgName = getDefaultSms(context);
        } else if (extras.getBoolean("extras.qq", false)) {
            pkgName = "com.tencent.mobileqq";
        }
        populateAppIconInDataMap(dataMap, context, pkgName);

        // The large icon and the background go through fitToSize(320); the big picture is scaled
        // down within a 320 by 320 bound.
        Bitmap b = LegacyNotificationUtil.getLargeIcon(context, extras);
        if (b != null) {
            Asset asset = AssetUtil
                    .createAssetFromBitmap(TransformationUtils.fitToSize(320, b));
            dataMap.put("large_icon", asset);
        }

        // EXTRA_PICTURE is cast to Bitmap; a missing picture yields null and is skipped.
        b = (Bitmap)extras.getParcelable(Notification.EXTRA_PICTURE);
        if (b != null) {
            Asset asset = AssetUtil
                    .createAssetFromBitmap(TransformationUtils.scaleDownBitmap(b, 320, 320));
            dataMap.put("big_picture", asset);
        }

        // The background comes from the wearable extender, not from the notification extras.
        b = extender.getBackground();
        if (b != null) {
            Asset asset = AssetUtil
                    .createAssetFromBitmap(TransformationUtils.fitToSize(320, b));
            dataMap.put("background", asset);
        }

        if (extender.getContentIcon() != 0) {
            Asset contentIconAsset = AssetUtil.loadBitmapAssetFromResourcesForWearable(context, sbn.getPackageName(),
                    extender.getContentIcon());
            if (contentIconAsset != null) {
                dataMap.put("content_icon", contentIconAsset);
            }
        }

        // The content icon gravity, content action, gravity, size preset, custom height and screen
        // timeout are sent only when they differ from the defaults (END, -1, BOTTOM, SIZE_DEFAULT,
        // 0, SHORT). notificationFromBundle passes these same values as fallbacks.
        if (extender.getContentIconGravity() != Gravity.END) {
            dataMap.put("content_icon_gravity", extender.getContentIconGravity());
        }
        if (extender.getContentAction() != -1) {
            dataMap.put("content_action_index", extender.getContentAction());
        }
        if (extender.getGravity() != Gravity.BOTTOM) {
            dataMap.put("gravity", extender.getGravity());
        }
        if (extender.getCustomSizePreset() != Notification.WearableExtender.SIZE_DEFAULT) {
            dataMap.put("size_preset", extender.getCustomSizePreset());
        }
        if (extender.getCustomContentHeight() != 0) {
            dataMap.put("custom_content_height", extender.getCustomContentHeight());
        }
        if (extender.getStartScrollBottom()) {
            dataMap.put("start_scroll_bottom", true);
        }

        if (extender.getHintAvoidBackgroundClipping()) {
            dataMap.put("avoid_background_clipping", true);
        }
        if (extender.getHintScreenTimeout() != Notification.WearableExtender.SCREEN_TIMEOUT_SHORT) {
            dataMap.put("screen_timeout", extender.getHintScreenTimeout());
        }

        // Each inbox line is converted separately, keeping the array order and length. Example:
        // two lines give a two-element "inbox_lines" array.
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null) {
            String[] textLines = new String[lines.length];
            for (int i = 0; i < lines.length; i++) {
                textLines[i] = CharSequenceUtil.charSequenceToHtml(lines[i], "");
            }
            dataMap.put("inbox_lines", textLines);
        }

        // Wearable-only actions and ordinary actions are kept in separate lists. An action's
        // position in its list later becomes action_index, and is_wearable_action says which list
        // the index refers to.
        if (!extender.getActions().isEmpty()) {
            ArrayList<DataMap> wearableActionsDataMap = getDataListForActions(context, sbn.getPackageName(),
                    extender.getActions());
            dataMap.put("wearable_actions", wearableActionsDataMap);
        }

        // Actions are collected through NotificationCompat.getAction in index order, so list
        // position i is action i of the notification.
        int actionCount = NotificationCompat.getActionCount(notification);
        if (actionCount > 0) {
            ArrayList<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
            for (int i = 0; i < actionCount; i++) {
                actions.add(NotificationCompat.getAction(notification, i));
            }
            ArrayList<DataMap> actionDataMaps = getDataListForActions(context, sbn.getPackageName(), actions);
            dataMap.put("actions", actionDataMaps);
        }

        // Only the presence of a content intent is sent. The PendingIntent itself stays on this
        // device, and opening goes back through the "open on phone" message.
        if (notification.contentIntent != null) {
            dataMap.put("has_content_intent", true);
        }

        // is_group_summary is written only when the notification has a group key.
        String groupKey = LegacyNotificationUtil.getGroup(notification);
        if (groupKey != null) {
            dataMap.put("group_key", groupKey);
            dataMap.put("is_group_summary",
                    LegacyNotificationUtil.isGroupSummary(notification));
        }

        String sortKey = LegacyNotificationUtil.getSortKey(notification);
        if (sortKey != null) {
            dataMap.put("sort_key", sortKey);
        }
        if (extender.getHintHideIcon()) {
            dataMap.put("hint_hide_icon", true);
        }
        if (extender.getHintShowBackgroundOnly()) {
            dataMap.put("hint_show_background_only", true);
        }
        if (extender.getHintHideIcon()) {
            dataMap.put("", true);
        }

        // On Lollipop and later, the current ranking is looked up by key. "false" is written only
        // when the ranking is found and does not match the interruption filter. An absent entry is
        // read as true on the receiving side.
        if (isLollipop()) {
            NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
            if (context.getCurrentRanking().getRanking(sbn.getKey(), ranking)
                    && !ranking.matchesInterruptionFilter()) {
                dataMap.put("matches_interruption_filter", false);
            }
        }
    }

    /**
     * Serializes each action to a DataMap: title, filtered remote inputs, icon, and wearable
     * labels when the action has extras. The output has one entry per input action in the same
     * order, so indices stay aligned with action_index.
     */
    private static ArrayList<DataMap> getDataListForActions(Context context, String pkgName, List<Action> actions) {

        // The list is sized to the action count, and each action adds exactly one map even when
        // its fields are empty.
        ArrayList<DataMap> dataMaps = new ArrayList<DataMap>(actions.size());
        for (Action action : actions) {
            DataMap actionDataMap = new DataMap();

            actionDataMap.put("title_html",
                    CharSequenceUtil.charSequenceToHtml(action.title, ""));

            // Remote inputs that remoteInputToData rejects are left out. If none remain, no
            // "remote_inputs" entry is written at all.
            RemoteInput[] remoteInputs = action.getRemoteInputs();
            if (remoteInputs != null) {
                ArrayList<DataMap> remoteInputDataMaps = new ArrayList<DataMap>(remoteInputs.length);
                for (int i = 0; i < remoteInputs.length; i++) {
                    DataMap remoteInputDataMap = remoteInputToData(pkgName, remoteInputs[i]);
                    if (remoteInputDataMap != null) {
                        remoteInputDataMaps.add(remoteInputDataMap);
                    }
                }
                if (!remoteInputDataMaps.isEmpty()) {
                    actionDataMap.put("remote_inputs",
                            remoteInputDataMaps);
                }
            }
            BitmapFactory.Options options = AssetUtil.getBitmapOptionsForWearable();
            // Doubling inTargetDensity makes BitmapFactory scale the icon up twice as much.
            // Example: a target of 160 becomes 320, so an icon from a 160 dpi resource decodes at
            // twice its pixel size.
            options.inTargetDensity *= 2;
            Asset actionAsset = AssetUtil.loadBitmapAssetFromResources(context, pkgName, action.icon, options);
            if (actionAsset != null) {
                actionDataMap.put("icon", actionAsset);
            }
            // Each label is written only when it is non-empty. Actions with no extras Bundle skip
            // the extender entirely.
            if (action.getExtras() != null) {
                Action.WearableExtender actionExtender = new Action.WearableExtender(action);
                if (!TextUtils.isEmpty(actionExtender.getInProgressLabel())) {
                    actionDataMap.put("inProgressLabelHtml",
                            CharSequenceUtil.charSequenceToHtml(actionExtender.getInProgressLabel()));
                }
                if (!TextUtils.isEmpty(actionExtender.getConfirmLabel())) {
                    actionDataMap.put("confirmLabelHtml",
                            CharSequenceUtil.charSequenceToHtml(actionExtender.getConfirmLabel()));
                }
                if (!TextUtils.isEmpty(actionExtender.getCancelLabel())) {
                    actionDataMap.put("cancelLabelHtml",
                            CharSequenceUtil.charSequenceToHtml(actionExtender.getCancelLabel()));
                }
            }

            dataMaps.add(actionDataMap);
        }
        return dataMaps;
    }

    /**
     * Its first element fills the plain "label" entry of every remote input; the real label is
     * sent in label_html.
     */
    final static String[] DUMMY_STRING_ARRAY = {"Dummy"};

    /**
     * Returns null for an input that has no choices and does not allow free-form text.
     * getDataListForActions drops such inputs.
     */
    private static DataMap remoteInputToData(String pkgName, RemoteInput remoteInput) {
        DataMap dataMap = null;

        // Only put a remote input data map for a free form inline response or a set of choices.
        if ((remoteInput.getChoices() != null && remoteInput.getChoices().length != 0) ||
                remoteInput.getAllowFreeFormInput()) {
            dataMap = new DataMap();
            dataMap.put("return_key", remoteInput.getResultKey());
            // The plain label is always the fixed placeholder, whatever the input's own label is.
            dataMap.put("label", DUMMY_STRING_ARRAY[0]);
            dataMap.put("label_html",
                    CharSequenceUtil.charSequenceToHtml(remoteInput.getLabel()));
            // The converted choices are stored under two names with the same array.
            // remoteInputFromData reads only choices_html.
            CharSequence[] choices = remoteInput.getChoices();
            if (choices != null) {
                String[] choicesHtml = new String[choices.length];
                for (int i = 0; i < choicesHtml.length; i++) {
                    choicesHtml[i] = CharSequenceUtil.charSequenceToHtml(choices[i]);
                }
                dataMap.put("choices_html", choicesHtml);
                dataMap.put("choices", choicesHtml);
            }
            dataMap.put("allowFreeFormInput",
                    remoteInput.getAllowFreeFormInput());
        }

        return dataMap;
    }

    /**
     * The icon is decoded from the package's own resources with the wearable bitmap options first.
     * The PackageManager icon is tried only when the package context can't be created. An
     * application whose icon id is 0 gets no "torsazo_app_icon" entry.
     */
    private static void populateAppIconInDataMap(DataMap dataMap, Context appContext,
            String packageName) {
        Drawable appIcon = null;
        // try the package context first
        try {
            // createPackageContext throws NameNotFoundException for an uninstalled package, and
            // only that case falls back to the PackageManager.
            Context packageContext = appContext.createPackageContext(packageName, 0);
            int iconRes = packageContext.getApplicationInfo().icon;
            if (iconRes != 0) {
                // The resource is decoded with the wearable bitmap options, so its size follows
                // those options rather than the phone's screen density.
                Bitmap bitmap = BitmapFactory.decodeResource(packageContext.getResources(), iconRes,
                        AssetUtil.getBitmapOptionsForWearable());
                appIcon = new BitmapDrawable(packageContext.getResources(), bitmap);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // fallback to the package manager's application icon
            PackageManager pm = appContext.getPackageManager();
            try {
                appIcon = pm.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        // A null Drawable or a failed Bitmap conversion leaves the map without an app icon entry.
        if (appIcon != null) {
            Bitmap appIconBitmap = ImageUtils.createBitmapFromDrawable(appIcon);
            if (appIconBitmap != null) {
                Asset appIconAsset = AssetUtil.createAssetFromBitmap(appIconBitmap);
                dataMap.put("torsazo_app_icon", appIconAsset);
            }
        }
    }


    /**
     * Reads the DataMap back as a Bundle. Every key postNotification2 and its content routine
     * wrote is read by the same name in notificationFromBundle.
     */
    public static Notification notificationFromDataItem(Context context, TorsazoApiClient torsazoApiClient, DataMapItem dataMapItem) {
        // The identity fields are the ones postNotification2 writes: torsazo_id, torsazo_pkg,
        // torsazo_tag and the optional torsazo_key. They travel in every content and action intent
        // of the rebuilt notification.
        Bundle extras = dataMapItem.getDataMap().toBundle();

        NotificationInfo info = new NotificationInfo();
        info.id = extras.getInt("torsazo_id");
        info.packageName = extras.getString("torsazo_pkg");
        info.tag = extras.getString("torsazo_tag");
        // Items posted from devices before Lollipop carry no torsazo_key, so info.key stays null
        // and requestCodeFor writes it as "null".
        if (extras.containsKey("torsazo_key")) {
            info.key = extras.getString("torsazo_key");
        }

        return notificationFromBundle(context, torsazoApiClient, extras, info);
    }

    /**
     * Rebuilds a notification from one content Bundle and calls itself for each page with the same
     * info, so page intents carry the parent's identity. setStyle is called for big text, then big
     * picture, then inbox, and the last call wins: inbox lines override a picture, which overrides
     * big text.
     */
    private static Notification notificationFromBundle(Context context,
                                                TorsazoApiClient googleApiClient,
                                                Bundle extras,
                                                NotificationInfo info) {

        CharSequence title = CharSequenceUtil.htmlToCharSequence(
                extras.getString("title_html"));
        CharSequence text = CharSequenceUtil.htmlToCharSequence(
                extras.getString("text_html"));
        String subTextHtml = extras.getString("sub_text_html");
        CharSequence subText = subTextHtml != null ? CharSequenceUtil.htmlToCharSequence(subTextHtml) : null;
        // setDefaults here uses the sent value as is. The has_sound step below may widen it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subText)
                .setWhen(extras.getLong("when"))
                .setPriority(extras.getInt("priority"))
                .setUsesChronometer(extras.getBoolean("uses_chronometer"))
                .setDefaults(extras.getInt("defaults"));

        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();

        Bundle noteExtras = builder.getExtras();
        // An absent big_text_html gives null here only if htmlToCharSequence returns null for null
        // input. In that case no BigTextStyle is set.
        CharSequence bigTextHtml = CharSequenceUtil.htmlToCharSequence(
                extras.getString("big_text_html"));
        if (bigTextHtml != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigTextHtml));
        }
        // A local-only notification is not bridged to other devices, so the rebuilt copy is not
        // sent on again.
        builder.setLocalOnly(true);
        // DEFAULT_SOUND is OR-ed into the sent defaults. Example: defaults 2 (DEFAULT_VIBRATE)
        // with has_sound becomes 3.
        if (extras.getBoolean("has_sound")) {
            builder.setDefaults(
                    extras.getInt("defaults") | Notification.DEFAULT_SOUND);
        }
        // getLongArray returns null when no pattern was sent, and that null goes straight to
        // setVibrate.
        builder.setVibrate(extras.getLongArray("vibrate"));
        if (extras.getBoolean("only_alert_once")) {
            builder.setOnlyAlertOnce(true);
        }

        // The small icon is always this app's own icon. The sender's icon travels only as a bitmap
        // in the extras.
        builder.setSmallIcon(context.getApplicationInfo().icon);

        // "torsazo_app_icon" (else "app_icon") is tried first, then "icon". The dominant color is
        // used only when it comes with an app icon asset.
        Asset appIconAsset = extras.containsKey("torsazo_app_icon")
                ? (Asset) extras.getParcelable("torsazo_app_icon") : (Asset) extras.getParcelable("app_icon");
        Bitmap appIconBitmap = null;
        Integer appIconDominantColor = null;
        if (appIconAsset != null) {
            appIconBitmap = TransformationUtils.fitToSize(320,
                    AssetUtil.loadBitmapFromAsset(googleApiClient, appIconAsset));
            if (extras.containsKey("appIconDominantColor")) {
                appIconDominantColor = extras.getInt("appIconDominantColor");
            }
        }
        // The "icon" asset is used only when no app icon asset exists or its bitmap could not be
        // loaded.
        if (appIconBitmap == null) {
            Asset iconAsset = extras.getParcelable("icon");
            if (iconAsset != null) {
                appIconBitmap = TransformationUtils.fitToSize(320,
                        AssetUtil.loadBitmapFromAsset(googleApiClient, iconAsset));
            }
        }
        // The dominant color is attached only together with an app icon bitmap.
        if (appIconBitmap != null) {
            noteExtras.putParcelable("com.google.android.wearable.stream.ICON_BITMAP", appIconBitmap);
            if (appIconDominantColor != null) {
                noteExtras.putInt("com.google.android.wearable.stream.extra.ICON_DOMINANT_COLOR",
                        appIconDominantColor);
            }
        }

        Asset largeIconAsset = extras.getParcelable("large_icon");
        Bitmap largeIconBitmap = null;
        if (largeIconAsset != null) {
            largeIconBitmap = TransformationUtils.fitToSize(320,
                    AssetUtil.loadBitmapFromAsset(googleApiClient, largeIconAsset));

            if (largeIconBitmap != null) {
                builder.setLargeIcon(largeIconBitmap);
            }
        }

        // Each asset is loaded through the API client and fitted to 320. A bitmap that fails to
        // load is skipped without an error.
        Asset bigPictureAsset = extras.getParcelable("big_picture");
        if (bigPictureAsset != null) {
            Bitmap bitmap = TransformationUtils.fitToSize(320,
                    AssetUtil.loadBitmapFromAsset(googleApiClient, bigPictureAsset));
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.bigPicture(bitmap);
                builder.setStyle(style);
            }
        }

        Asset backgroundAsset = extras.getParcelable("background");
        if (backgroundAsset != null) {
            Bitmap bitmap = TransformationUtils.fitToSize(320,
                    AssetUtil.loadBitmapFromAsset(googleApiClient, backgroundAsset));
            if (bitmap != null) {
                extender.setBackground(bitmap);
            }
        }

        Asset contentIconAsset = extras.getParcelable("content_icon");
        if (contentIconAsset != null) {
            Bitmap contentIconBitmap = TransformationUtils.fitToSize(320,
                    AssetUtil.loadBitmapFromAsset(googleApiClient, contentIconAsset));
            if (contentIconBitmap != null) {
                noteExtras.putParcelable("com.google.android.wearable.stream.CONTENT_ICON_BITMAP",
                        contentIconBitmap);
            }
        }
        // These getInt fallbacks match the values the sender leaves out, so an omitted entry
        // restores the original default.
        extender.setContentIconGravity(extras.getInt("content_icon_gravity",
                Gravity.END));
        extender.setContentAction(extras.getInt("content_action_index", -1));
        extender.setGravity(extras.getInt("gravity", Gravity.BOTTOM));
        extender.setCustomSizePreset(extras.getInt("size_preset",
                Notification.WearableExtender.SIZE_DEFAULT));
        extender.setCustomContentHeight(extras.getInt("custom_content_height"));
        extender.setStartScrollBottom(
                extras.getBoolean("start_scroll_bottom"));
        extender.setHintAvoidBackgroundClipping(
                extras.getBoolean("avoid_background_clipping"));
        extender.setHintScreenTimeout(extras.getInt("screen_timeout",
                Notification.WearableExtender.SCREEN_TIMEOUT_SHORT));

        // Inbox lines feed the style here and the EXTRA_TEXT_LINES array further below. An empty
        // array sets no style but still gets an empty extras array.
        String[] inboxLines = extras.getStringArray("inbox_lines");
        if (inboxLines != null && inboxLines.length > 0) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (int i = 0; i < inboxLines.length; i++) {
                style.addLine(CharSequenceUtil.htmlToCharSequence(inboxLines[i]));
            }
            builder.setStyle(style);
        }

        // Action i of this list gets action_index i and a request code ending in "action"+i. The
        // wearable list below uses "wearable"+i, so equal indices in the two lists still give
        // different PendingIntents.
        ArrayList<Bundle> actionDataMaps =
                extras.getParcelableArrayList("actions");
        if (actionDataMaps != null) {
            for (int i = 0; i < actionDataMaps.size(); i++) {
                builder.addAction(getActionFromData(context, googleApiClient, i, false /* wearable */,
                        actionDataMaps.get(i), info));
            }
        }
        // Wearable actions are attached to the extender, not the builder, as on the sending side.
        ArrayList<Bundle> wearableActionDataMaps =
                extras.getParcelableArrayList("wearable_actions");
        if (wearableActionDataMaps != null) {
            for (int i = 0; i < wearableActionDataMaps.size(); i++) {
                extender.addAction(getActionFromData(context, googleApiClient, i, true /* wearable */,
                        wearableActionDataMaps.get(i), info));
            }
        }
        // The content intent carries only the identity bundle. Its request code uses the suffix
        // "content", and FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
        // PendingIntent.
        if (extras.getBoolean("has_content_intent", false)) {
            Intent contentIntent = new Intent(
                    "com.google.android.clockwork.stream.bridger.NotificationBridgerService.NOTIFICATION_CONTENT_INTENT");
            contentIntent.putExtra(
                    "com.google.android.wearable.stream.REMOTE_STREAM_ITEM_ID", info.toBundle());

            builder.setContentIntent(PendingIntent
                    .getService(context, requestCodeFor(info, "content"), contentIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // The content intent is marked as not available offline.
            extender.setContentIntentAvailableOffline(false);
        }
        // Page Bundles are rebuilt recursively. A page has no "pages" entry of its own unless the
        // sender wrote one.
        ArrayList<Bundle> pageBundles =
                extras.getParcelableArrayList("pages");
        if (pageBundles != null) {
            for (int i = 0; i < pageBundles.size(); i++) {
                extender.addPage(
                        notificationFromBundle(context, googleApiClient, pageBundles.get(i), info));
            }
        }

        // The group is rebuilt only when a group_key was sent, and the summary flag only inside
        // that case.
        String groupKey = extras.getString("group_key");
        if (groupKey != null) {
            // The group key is prefixed with the package. Example: package "com.a" with group
            // "chat" becomes "com.a:chat", so equal group keys from different packages stay apart.
            builder.setGroup(info.packageName + ":" + groupKey);

            if (extras.getBoolean("is_group_summary")) {
                builder.setGroupSummary(true);
            }
        }

        // An absent sort_key passes null to setSortKey.
        builder.setSortKey(extras.getString("sort_key"));

        // Add extras
        noteExtras.putString("com.google.android.wearable.stream.REMOTE_PACKAGE_NAME",
                info.packageName);
        noteExtras.putBundle("com.google.android.wearable.stream.REMOTE_STREAM_ITEM_ID",
                info.toBundle());

        // The text lines are stored as CharSequences in the extras as well, even when the inbox
        // style was set.
        if (inboxLines != null) {
            CharSequence[] cs = new CharSequence[inboxLines.length];
            for (int i = 0; i < inboxLines.length; i++) {
                cs[i] = CharSequenceUtil.htmlToCharSequence(inboxLines[i]);
            }
            noteExtras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, cs);
        }

        if (extras.getBoolean("hint_hide_icon")) {
            extender.setHintHideIcon(true);
        }
        if (extras.getBoolean("hint_show_background_only")) {
            extender.setHintShowBackgroundOnly(true);
        }

        // Defaults to true, so the flag is set unless the sender explicitly wrote false.
        if (extras.getBoolean("matches_interruption_filter", true)) {
            noteExtras
                    .putBoolean("com.google.android.wearable.stream.REMOTE_MATCHES_INTERRUPTION_FILTER",
                            true);
        }

        // The extender is applied just before build so that all the wearable settings above are
        // included.
        return builder.extend(extender).build();
    }

    /**
     * Builds one action whose PendingIntent targets a service with the identity bundle,
     * action_index i and the wearable flag. The icon argument is 0 because the icon travels as a
     * bitmap in the action extras.
     */
    private static Action getActionFromData(Context context, TorsazoApiClient googleApiClient, int i,
            boolean wearable, Bundle actionBundle, NotificationInfo info) {

        CharSequence title = CharSequenceUtil.htmlToCharSequence(
                actionBundle.getString("title_html"));
        // Each action gets its own Intent object; the request code below keeps the PendingIntents
        // distinct.
        Intent actionIntent = new Intent(
                "com.google.android.clockwork.stream.bridger.NotificationBridgerService.NOTIFICATION_ACTION");
        actionIntent.putExtra(
                "com.google.android.wearable.stream.REMOTE_STREAM_ITEM_ID", info.toBundle());
        actionIntent.putExtra("action_index", i);
        actionIntent.putExtra("is_wearable_action", wearable);
        // Example: wearable action 0 uses suffix "wearable0", ordinary action 0 uses "action0", so
        // their request codes differ for the same notification.
        Action.Builder builder = new Action.Builder(0 /* icon */, title,
                PendingIntent.getService(context, requestCodeFor(info, (wearable ? "wearable" : "action") + i),
                        actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The icon bitmap goes into the action extras only when the asset loads.
        Asset iconAsset = actionBundle.getParcelable("icon");
        if (iconAsset != null) {
            Bitmap iconBitmap = TransformationUtils.fitToSize(320,
                    AssetUtil.loadBitmapFromAsset(googleApiClient, iconAsset));
            if (iconBitmap != null) {
                builder.getExtras().putParcelable("com.google.android.wearable.stream.ACTION_ICON_BITMAP", iconBitmap);
            }
        }

        // Every stored remote input is restored in order; the sender already dropped the ones with
        // no choices and no free-form input.
        ArrayList<Bundle> remoteInputBundles
                = actionBundle.getParcelableArrayList("remote_inputs");
        if (remoteInputBundles != null) {
            for (Bundle b : remoteInputBundles) {
                builder.addRemoteInput(remoteInputFromData(b));
            }
        }

        // All three labels are set even when absent, with whatever htmlToCharSequence returns for
        // a missing value.
        Action.WearableExtender extender = new Action.WearableExtender();
        extender.setAvailableOffline(false);
        extender.setInProgressLabel(CharSequenceUtil.htmlToCharSequence(
                actionBundle.getString("inProgressLabelHtml")));
        extender.setConfirmLabel(CharSequenceUtil.htmlToCharSequence(
                actionBundle.getString("confirmLabelHtml")));
        extender.setCancelLabel(CharSequenceUtil.htmlToCharSequence(
                actionBundle.getString("cancelLabelHtml")));

        builder.extend(extender);
        return builder.build();
    }

    /**
     * Reverses remoteInputToData. The result key and free-form flag are restored, the label comes
     * from label_html and the choices from choices_html.
     */
    private static RemoteInput remoteInputFromData(Bundle bundle) {
        String resultKey = bundle.getString("return_key");
        CharSequence label = CharSequenceUtil.htmlToCharSequence(
                bundle.getString("label_html"));
        boolean allowFreeFormInput = bundle.getBoolean(
                "allowFreeFormInput");

        RemoteInput.Builder builder = new RemoteInput.Builder(resultKey)
                .setLabel(label)
                .setAllowFreeFormInput(allowFreeFormInput);

        // A missing choices_html leaves the builder's choices unset; a present array is converted
        // element by element.
        String[] choicesHtml = bundle.getStringArray("choices_html");
        if (choicesHtml != null) {
            CharSequence[] choices = new CharSequence[choicesHtml.length];
            for (int i = 0; i < choicesHtml.length; i++) {
                choices[i] = CharSequenceUtil.htmlToCharSequence(choicesHtml[i]);
            }
            builder.setChoices(choices);
        }

        return builder.build();
    }

    /**
     * Hashes "pkg/id/tag/key/suffix". Example: package "p", id 3, null tag and key, suffix
     * "content" hash the string "p/3/null/null/content". The same notification and suffix always
     * give the same code, so FLAG_UPDATE_CURRENT updates the existing PendingIntent instead of
     * adding one.
     */
    private static int requestCodeFor(NotificationInfo info, String suffix) {
        return (info.packageName + '/' + info.id + '/' + info.tag + '/' + info.key + '/' + suffix).hashCode();
    }

    /**
     * Lollipop is API level 21, the first level with StatusBarNotification.getKey() and listener
     * rankings.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Before KitKat there is no platform default SMS query, so the fallback name is returned. From
     * KitKat on, a null answer or any exception also leaves the fallback.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getDefaultSms(Context context) {
        String ret = NOTIFICATION_SMS_PACKAGE_NAME;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ret = Telephony.Sms.getDefaultSmsPackage(context);
                // getDefaultSmsPackage can return null, for example when no SMS app is set, and
                // the fallback then applies.
                if (ret == null) {
                    ret = NOTIFICATION_SMS_PACKAGE_NAME;
                }
            } else {
                ret = NOTIFICATION_SMS_PACKAGE_NAME;
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * toBundle writes the same torsazo_* names that notificationFromDataItem reads. The key is left
     * out when null, so a containsKey check sees it as absent.
     */
    static class NotificationInfo {
        public String packageName;
        public String tag;
        /**
         * Read from torsazo_id and sent back on every content and action intent through toBundle.
         */
        public int id;
        /**
         * Stays null for items posted before Lollipop. requestCodeFor then includes the text
         * "null".
         */
        public String key;

        private NotificationInfo() {
        }

        /**
         * The tag is written even when null; only the key is left out.
         */
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("torsazo_pkg", packageName);
            b.putString("torsazo_tag", tag);
            b.putInt("torsazo_id", id);
            if (key != null) {
                b.putString("torsazo_key", key);
            }
            return b;
        }


    }

    /**
     * Target of the JSON payload of "/notify/notification_reply_sms": the recipient number and the
     * message body.
     */
    static class SMSContext {
        public String number;
        public String body;

        private SMSContext() {
        }
    }
}
