/*
 * Listens to the phone's status-bar notifications and forwards a filtered subset to a connected
 * watch through StreamManagerReceiver. It also carries out cancel, open, action and resync
 * requests that arrive from the watch as local broadcasts. onNotificationPosted runs a chain of
 * early-return filters and then pushes the notification into a debounced stream, whose subscriber
 * re-checks that it is still active before posting it; onNotificationRemoved tells the watch to
 * drop it. For QQ_PKG and isWeixin packages it keeps static per-title text histories so repeated
 * messages are merged, and for QQ_PKG it reposts a rebuilt notification of its own. Static flags
 * expose binding and connection state to other classes, while mPreNotiKey and mPreCanceldNotiKey
 * link a post or a watch-side cancel to the removal that follows it.
 */
package com.torsazo.stream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.widget.RemoteViews;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.NotificationDataSetting;
import com.torsazo.companion.R;
import com.torsazo.companion.aw.CheckAwService;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.LegacyNotificationUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;
import companion.misc.AnalyticsReporter;
import companion.misc.FileLogger;
import rx.functions.Func1;
import companion.misc.LogManager2;
import companion.misc.Logger2;
import companion.misc.NotificationSubject;
import companion.misc.WakeLockUtils;

public class NService extends NotificationListenerService {
    private static final String TAG = "NCService";
    public static final String RESYNC = "sync.notification.action";
    public static final String CANCEL_NOTIFICATION_FROM_WEAR = "cancel.notification.from.wear";
    public static final String OPEN_NOTIFICATION_FROM_WEAR = "open.notification.from.wear";
    public static final String SEND_NOTIFICATION_ACTION_FROM_WEAR = "send.notification.action.from.wear";
    public static final String DISALLOW_TICWEAR = "disallow.ticwear";
    /**
     * Packages whose notifications are dropped at the very start of onNotificationPosted, before
     * any other check or any state change.
     */
    private static final String[] NO_POST_NOTIFICATION = {
            // Google play services
            "com.google.android.gms",
            "com.google.android.wearable.app",
            "com.google.android.wearable.app.cn"};
    private static final List<String> NO_POST_NOTIFICATION_LIST = Arrays.asList(NO_POST_NOTIFICATION);
    public static final String WX_PKG = "com.tencent.mm";
    public static final String QQ_PKG = "com.tencent.mobileqq";
    public static final String OPTIMIZE_QQ_PKG = "com.torsazo.op.qq";
    public static final String OPTIMIZE_SMS_PKG = "com.torsazo.op.sms";
    public static final String CALENDAR_PKG = "com.android.calendar";
    public static final String GOOGLE_MAP_PKG = "com.google.android.apps.maps";
    public static final String GMAIL = "com.google.android.gm";
    private static final String GROUP_START = "(";
    private static final String GROUP_END = ")";
    /**
     * Order matters here: isWeixin reads index 0 and isQQ reads index 1.
     */
    private static final String[] SPECIAL_NOTI = { WX_PKG, QQ_PKG };

    /**
     * Cached large icons keyed by a QQ_PKG sender title, filled only from single-message
     * notifications and used when rebuilding. An entry goes away when the rebuilt notification
     * with that tag, or with that title's hashCode as its id, is removed. Static, so entries
     * outlive a service instance.
     */
    private static final HashMap<String, Bitmap> mLargeIcons = new HashMap<String, Bitmap>();
    /**
     * Accumulated QQ_PKG conversation text, newest first, keyed by the title parsed from the
     * ticker and built by appendMessage. The key is also the tag of the reposted notification, and
     * its hashCode is that notification's id.
     */
    private static final HashMap<String, String> mMessages = new HashMap<String, String>();
    /**
     * Accumulated ticker texts per isWeixin title, cleared when a notification with that title is
     * removed.
     */
    private static final HashMap<String, String> mWeixinMessages = new HashMap<String, String>();

    /**
     * True between onListenerConnected and onListenerDisconnected, and also set when a
     * notification with id 2222 is posted; bind, unbind and destroy all reset it.
     */
    private static boolean sNotificationServiceConnected;
    /**
     * Click intent captured by buildGoogleMapIcon from the GOOGLE_MAP_PKG notification's views. It
     * serves as the fallback action from the watch and is cleared when such a notification is
     * removed or after it is sent.
     */
    private PendingIntent mGoogleMapIntent;

    /**
     * Non-null only while a resync is running, so a second RESYNC that arrives during that time is
     * ignored.
     */
    private ResyncTask mResyncTask;

    private BroadcastReceiver mScreenReceiver;
    /**
     * Tracked from screen on/off broadcasts and taken as true at creation, until the first
     * screen-off broadcast arrives.
     */
    private boolean mIsScreenOn;
    public static final String IS_QQ = "extras.qq";

    private FileLogger mFileLogger;
    private NotificationSubject<StatusBarNotification> mSbnSubject;
    /**
     * Set in onBind and cleared in onUnbind. While it is false, the debounced stream drops
     * everything, and triggerNotificationService toggles the component.
     */
    public static boolean sBinded;

    /**
     * Static so the removal path can reach it; it is registered with DataEventDispatcher in
     * onCreate and set to null in onDestroy.
     */
    private static NotificationDataEventReceiver sDateEventReceiver;

    /**
     * Serves two purposes: it is the debounce window for forwarding, and it is the gap under which
     * a post followed by removal of the same notification gets its package written to the file
     * log.
     */
    public static final int MIN_NOTIFICATION_POST_REMOVE_TIME = 400;

    /**
     * Elapsed-realtime and identity of the latest post that got past the NO_POST_NOTIFICATION_LIST
     * check, compared against in onNotificationRemoved.
     */
    private long mPreTime;
    private NotiKey mPreNotiKey;

    /**
     * A title or text matching this regex marks a QQ_PKG summary rather than a single message; see
     * isSingleQQMessage.
     */
    private static final String PATTERN = "(.*)条新消息(.*)";
    private static final String DIVIDER = ":";

    /**
     * Per-package cap used by postActiveNotifications when replaying active notifications.
     */
    private static final int MAX_COUNT = 12;
    /**
     * Identity of the notification most recently cancelled at the watch's request, so that its
     * removal is not reported back. Any later post or watch broadcast clears it.
     */
    private NotiKey mPreCanceldNotiKey;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.logMessage(TAG, "onCreate ..................");
        sNotificationServiceConnected = false;
        // Handling RESYNC ends in onNotificationPosted, which pushes into this subject, so the
        // subject must exist before the receiver below is registered.
        mSbnSubject = NotificationSubject.create();
        // Posts are debounced by MIN_NOTIFICATION_POST_REMOVE_TIME and only then filtered. Because
        // the filter runs after the wait, it sees the active notifications as they stand at the
        // end of the window, and a notification removed in the meantime is not sent.
        mSbnSubject.debounce(MIN_NOTIFICATION_POST_REMOVE_TIME, TimeUnit.MILLISECONDS)
                .filter(new Func1<StatusBarNotification, Boolean>() {
                    @Override
                    public Boolean call(StatusBarNotification sbn) {
                        Logger2.logMessage(TAG, "call, sBinded: " + sBinded);
                        if (!sBinded) {
                            return false;
                        }
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (!TextUtils.isEmpty(sbn.getKey())) {
                                try {
                                    // On API 21+ the notification is looked up by its key. A
                                    // SecurityException lets it through rather than dropping it.
                                    StatusBarNotification[] active = getActiveNotifications(new String[] { sbn.getKey() });
                                    boolean hasActiveNotifications = active != null && active.length > 0;
                                    Logger2.logMessage(TAG, "has active notifications: " + hasActiveNotifications);
                                    return hasActiveNotifications;
                                } catch (SecurityException e) {
                                    Logger2.logError(TAG, "error when getActiveNotifications", e);
                                    return true;
                                }
                            }
                        }
                        String packageName = sbn.getPackageName();
                        if (TextUtils.isEmpty(packageName)) {
                            Logger2.logMessage(TAG, "package name is empty.");
                            return false;
                        }
                        // Fallback for older APIs or an empty key: match on id plus package over
                        // all active notifications. The tag is ignored, so two active
                        // notifications that share id and package cannot be told apart here.
                        StatusBarNotification[] active = getActiveNotifications();
                        if (active != null) {
                            for (int i = 0; i < active.length; i++) {
                                if (sbn.getId() == active[i].getId() && packageName.equals(active[i].getPackageName())) {
                                    Logger2.logMessage(TAG, "hit matched notification.");
                                    return true;
                                }
                            }
                            return false;
                        } else {
                            Logger2.logMessage(TAG, "active notification is empty.");
                            return false;
                        }
                    }
                })
                .subscribe(new Action1<StatusBarNotification>() {
                    @Override
                    public void call(StatusBarNotification sbn) {
                        Logger2.logMessage(TAG, "call postNotificationToWatch2");
                        // Only notifications that survive both the debounce and the filter reach
                        // the watch; errors anywhere in the chain are logged by the second action.
                        StreamManagerReceiver.postNotificationToWatch2(NService.this, sbn);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger2.logError(TAG, " post notification error ", throwable);
                    }
                });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CANCEL_NOTIFICATION_FROM_WEAR);
        intentFilter.addAction(OPEN_NOTIFICATION_FROM_WEAR);
        intentFilter.addAction(SEND_NOTIFICATION_ACTION_FROM_WEAR);
        intentFilter.addAction(RESYNC);
        // Receives the watch-side requests handled by mNotificationReceiver. It is registered
        // through LocalBroadcastManager, so only broadcasts sent inside this process arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, intentFilter);

        mIsScreenOn = true;
        mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mIsScreenOn = false;
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mIsScreenOn = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off broadcasts are registered in code because the platform delivers them only
        // to receivers registered at runtime.
        registerReceiver(mScreenReceiver, filter);

        sDateEventReceiver = new NotificationDataEventReceiver();
        DataEventDispatcher.registerReceiver(sDateEventReceiver);

        initLog();
    }

    private void initLog() {
        // Creates the file logger only when external storage is mounted. Otherwise it stays null,
        // and logApp retries the creation on each call.
        if (mFileLogger == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/companion/noti";
            mFileLogger = new FileLogger(root, "noti", "0");
        }
    }

    /**
     * Writes a package name to the file log; called for notifications removed within
     * MIN_NOTIFICATION_POST_REMOVE_TIME of being posted.
     */
    private void logApp(String packageName) {
        if (mFileLogger == null) {
            initLog();
        }
        if (mFileLogger != null) {
            mFileLogger.log(TAG, packageName, null);
        }
    }

    @NonNull
    private NotiKey getNotiKey(StatusBarNotification sbn) {
        String key = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key = sbn.getKey();
        }
        return new NotiKey(sbn.getPackageName(), sbn.getId(), sbn.getTag(), key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.logMessage(TAG, " onBind ..................");
        // Binding resets the connected flag; onListenerConnected sets it again once the system
        // finishes connecting.
        sBinded = true;
        sNotificationServiceConnected = false;
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger2.logMessage(TAG, " onUnbind ..................");
        sBinded = false;
        sNotificationServiceConnected = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger2.logMessage(TAG, " onDestroy ..................");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        unregisterReceiver(mScreenReceiver);
        DataEventDispatcher.removeReceiver(sDateEventReceiver);
        sDateEventReceiver = null;
        sNotificationServiceConnected = false;
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        sNotificationServiceConnected = true;
        Logger2.logMessage(TAG, " onListenerConnected ..................");
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        sNotificationServiceConnected = false;
        Logger2.logMessage(TAG, " onListenerDisconnected ..................");
        super.onListenerDisconnected();
    }

    /**
     * Runs a sequence of early-return filters. A notification that passes all of them is queued on
     * mSbnSubject. When the QQ message setting is on, QQ_PKG notifications are instead merged and
     * reposted as this app's own notification. Called both by the system and by
     * postActiveNotifications during a resync.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }

        if (2222 == sbn.getId()) {
            sNotificationServiceConnected = true;
        }

        Logger2.logf(TAG, " post sbn %s", sbn.getNotification());

        String packageName = sbn.getPackageName();

        if (NO_POST_NOTIFICATION_LIST.contains(packageName)) {
            return;
        }

        // Recorded before the remaining filters, so even a notification that a later filter drops
        // can still trigger the quick-removal log.
        mPreNotiKey = getNotiKey(sbn);
        mPreTime = SystemClock.elapsedRealtime();

        Context context = getApplicationContext();

        Notification notification = sbn.getNotification();

        boolean groupSummary = NotificationCompat.isGroupSummary(notification);
        // Group summaries from GMAIL are skipped entirely; summaries from other packages survive
        // unless they have no title.
        if (groupSummary && GMAIL.equals(packageName)) {
            return;
        }

        // The small-icon checks only log and never drop the notification.
        boolean isMMandScan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (isMMandScan && notification.getSmallIcon() == null) {
            Logger2.logMessage(TAG, "M notification no small icon " + packageName);
        }
        if (!isMMandScan && notification.icon == 0) {
            Logger2.logMessage(TAG, " notification no small icon " + packageName);
        }

        if (CheckAwService.awPending && NotificationCompat.getLocalOnly(notification)) {
            Logger2.logMessage(TAG, " compat mode and notification is local only " + packageName);
            return;
        }

        Bundle extras = NotificationCompat.getExtras(notification);
        // Any notification whose extras contain the DISALLOW_TICWEAR key is excluded, whatever
        // value it holds.
        if (extras != null && extras.containsKey(DISALLOW_TICWEAR)) {
            Logger2.logMessage(TAG, " DISALLOW_TICWEAR noti ");
            return;
        }
        if (extras != null) {
            int progress = extras.getInt(Notification.EXTRA_PROGRESS, 0);
            // A positive progress value marks a progress notification, which is reported to
            // analytics and dropped. A progress of 0, or no progress extra at all, passes.
            if (progress > 0) {
                AnalyticsReporter.logProgressNotification(context, packageName);
                Logger2.logMessage(TAG, " filter progress noti ");
                return;
            }
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (groupSummary && TextUtils.isEmpty(title)) {
                return;
            }
        }

        // A fresh post means the next removal is no longer tied to a cancel requested from the
        // watch.
        mPreCanceldNotiKey = null;

        // With the skip setting on, nothing is forwarded while mIsScreenOn is true.
        if (skipWhenScreenAwake(context)) {
            Logger2.logMessage(TAG, " skipWhenScreenAwake ");
            return;
        }
        // Own SMS and QQ notifications skip the blacklist and empty checks
        boolean filterBlacklist = true;
        if (extras != null && packageName.equals(getPackageName())) {
            boolean isSms = extras.getBoolean("extra.sms", false);
            boolean isQQ = extras.getBoolean(IS_QQ, false);
            filterBlacklist = !isSms && !isQQ;
        }
        // notificationIsEmpty also returns true for blacklisted packages, so this single check
        // applies both the blacklist and the emptiness test.
        if (filterBlacklist && notificationIsEmpty(sbn)) {
            Logger2.logMessage(TAG, " filterBlacklist and notification is empty ");
            return;
        }

        String defaultSms = StreamManagerReceiver.getDefaultSms(context);
        // When the SMS setting is on, notifications from the default SMS app are dropped.
        if (NotificationDataSetting.getIsSms(context) && packageName.equals(defaultSms)) {
            Logger2.logMessage(TAG, " is default sms noti ");
            return;
        }

        // google map.
        if (isGoogleMap(packageName)) {
            Logger2.logMessage(TAG, packageName);
            // Rewrites the notification in place, changing its large icon and actions, before it
            // is queued, so the watch receives the altered copy.
            parseGoogleMaps(extras, notification);
        }

        // Ongoing or no-clear notifications are dropped unless they carry a media session;
        // CALENDAR_PKG and GOOGLE_MAP_PKG are exempt from this rule.
        if (!CALENDAR_PKG.equals(packageName) && !isGoogleMap(packageName)) {
            boolean isOngoing = (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
            if (!isOngoing) {
                isOngoing = (notification.flags & Notification.FLAG_NO_CLEAR) != 0;
            }
            if (isOngoing) {
                if (extras == null || !extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) {
                    Logger2.logMessage(TAG, " skip ongoing noti ");
                    return;
                }
            }
        }

        Logger2.logf(TAG, " noti is group summary %s ", groupSummary);

        boolean isQQMessage = NotificationDataSetting.getIsQQMessage(context);
        // For isWeixin packages, the ticker is prepended to that title's history and written into
        // EXTRA_TEXT of the live extras. The forwarded copy therefore shows every message since
        // that title was last removed.
        if (isQQMessage && isWeixin(sbn.getPackageName()) && notification.tickerText != null) {
            String text = notification.tickerText.toString();
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null) {
                String weixinTitle = title.toString();
                appendMessage(mWeixinMessages, weixinTitle, text);
                extras.putCharSequence(Notification.EXTRA_TEXT, mWeixinMessages.get(weixinTitle));
            }
        }
        // With the QQ message setting on, QQ_PKG notifications are not forwarded directly. The
        // rebuilt notification posted below comes back through this method under this app's
        // package, with IS_QQ set, and is forwarded at that point.
        boolean skipQQ = isQQMessage && isQQ(sbn.getPackageName());
        Logger2.logMessage(TAG, "skipQQ: " + skipQQ);
        if (!skipQQ) {
            AnalyticsReporter.logNotification(getApplicationContext(), packageName);
            mSbnSubject.onNext(sbn);
        }

        // The rebuild runs only for QQ_PKG, only with the setting on, and only while the
        // transmission client is connected.
        if (!TransmitionClient.getInstance().isConnected() || !isQQMessage || !isQQ(sbn.getPackageName())) {
            return;
        }
        CharSequence titleChar = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence textChar = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (titleChar == null || textChar == null) {
            return;
        }
        String title = titleChar.toString();
        String text = textChar.toString();
        // Only single-message notifications seed the icon cache, and an existing entry for a title
        // is never replaced.
        boolean isSingleMessage = isSingleQQMessage(title, text);
        if (isSingleMessage && !mLargeIcons.containsKey(title)) {
            Bitmap largeBitmap = LegacyNotificationUtil.getLargeIcon(context, extras);
            if (largeBitmap != null) {
                mLargeIcons.put(title, largeBitmap);
            }
        }
        if (notification.tickerText == null) {
            return;
        }
        String tickerText = notification.tickerText.toString();
        // Splits at the first colon: "user(group):hi" gives title "user(group)" and content "hi".
        // A ticker with no colon ends processing here.
        int divideIndex = tickerText.indexOf(DIVIDER);
        if (divideIndex == -1) {
            return;
        }
        String tickerTitle = tickerText.substring(0, divideIndex).trim();
        String tickerContent = tickerText.substring(divideIndex + 1).trim();
        // A title ending in a parenthesised part, with '(' not at index 0, is read as sender plus
        // group: "user(group)" becomes title "group" and content "user:hi", while "(x)" stays
        // unchanged.
        if (tickerTitle.endsWith(GROUP_END) && tickerTitle.lastIndexOf(GROUP_START) > 0) {
            int startIndex = tickerTitle.lastIndexOf(GROUP_START);
            String tickerName = tickerTitle.substring(0, startIndex);
            tickerTitle = tickerTitle.substring(startIndex + 1, tickerTitle.length() - 1);
            tickerContent = tickerName + DIVIDER + tickerContent;
        }
        // The history for this title now starts with the newest line, and it becomes the big text
        // below.
        appendMessage(mMessages, tickerTitle, tickerContent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(tickerTitle);
        builder.setContentText(tickerContent);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(mMessages.get(tickerTitle));
        bigStyle.setBigContentTitle(tickerTitle);
        builder.setStyle(bigStyle);

        if (NotificationDataSetting.getIsMessageVibrate(context)) {
            builder.setVibrate(new long[] {500});
        }
        // Prefer the cached icon for this title; otherwise fall back to the current notification's
        // large icon.
        Bitmap largeIcon = mLargeIcons.get(tickerTitle);
        if (largeIcon == null) {
            largeIcon = LegacyNotificationUtil.getLargeIcon(context, extras);
        }
        builder.setLargeIcon(largeIcon);
        // Tapping the rebuilt notification fires the original notification's content intent.
        builder.setContentIntent(notification.contentIntent);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.tic);
        builder.setAutoCancel(true);
        Bundle option = new Bundle();
        // IS_QQ lets this reposted notification skip the blacklist and emptiness checks when it
        // comes back through onNotificationPosted.
        option.putBoolean(IS_QQ, true);
        builder.setExtras(option);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The tag is the title and the id is its hashCode, which is how onNotificationRemoved
        // finds the mMessages and mLargeIcons entries to drop. Posting again under the same tag
        // and id replaces the earlier notification for that title.
        notificationManager.notify(tickerTitle, tickerTitle.hashCode(), builder.build());
    }

    /**
     * True when the keyguard is not restricting input.
     */
    public static boolean isScreenNotLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return !keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * On API 20+ the screen counts as on if any display reports STATE_ON; earlier versions ask
     * PowerManager instead.
     */
    @SuppressLint("NewApi")
    public static boolean isScreenOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_ON) {
                    return true;
                }
            }
            return false;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    /**
     * Reads the setting on each call, so a change takes effect from the next post.
     */
    private boolean skipWhenScreenAwake(Context context) {
        boolean sleepWhenScreenOn = NotificationDataSetting.isSkipWhenScreenOn(context);
        if (sleepWhenScreenOn && mIsScreenOn) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the package is blacklisted or preview is off, which is logged as blocked.
     * It also returns true when the ticker, title and text are all empty and the content view
     * yields no text. A non-empty ticker alone makes the notification non-empty, and with null
     * extras the decision falls to the content view.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean notificationIsEmpty(StatusBarNotification sbn) {
        String pkgName = sbn.getPackageName();
        if (!isNotificationPost(pkgName)) {
            Logger2.logMessage(TAG, "noti in blacklist");
            AnalyticsReporter.logBlockNotification(getApplicationContext(), pkgName);
            return true;
        }

        Notification notification = sbn.getNotification();
        if (TextUtils.isEmpty(notification.tickerText)) {
            Bundle extras = NotificationCompat.getExtras(notification);
            boolean textIsEmtpy = true;
            String contentText = "";
            if (extras != null) {
                CharSequence contentTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
                if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    contentText = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                }
                textIsEmtpy = TextUtils.isEmpty(contentTitle) && TextUtils.isEmpty(contentText);
            }
            if (textIsEmtpy) {
                return remoteViewsIsEmpty(getApplicationContext(), notification.contentView);
            }
        }
        return false;
    }

    /**
     * A null view counts as empty; otherwise both texts extracted by RemoteViewExtractor must be
     * empty.
     */
    public boolean remoteViewsIsEmpty(Context context, RemoteViews remoteView) {
        boolean textIsEmtpy = true;
        if (remoteView != null) {
            Pair texts = RemoteViewExtractor.extractRemoteViewText(context, remoteView);
            textIsEmtpy = TextUtils.isEmpty((CharSequence) texts.first) && TextUtils.isEmpty((CharSequence) texts.second);
        }
        return textIsEmtpy;
    }

    /**
     * Prepends content to the stored text with a blank line between: stored "a" plus new "b" gives
     * "b", a blank line, then "a". A missing or empty stored value is replaced by content alone.
     */
    public void appendMessage(HashMap<String, String> messages, String title, String content) {
        String old = messages.get(title);
        String contentSeparator = "\n\n";
        content = !TextUtils.isEmpty(old) ? content + contentSeparator + old : content;
        messages.put(title, content);
    }

    public static boolean isQQ(String packageName) {
        return SPECIAL_NOTI[1].equals(packageName);
    }

    private boolean isGoogleMap(String packageName) {
        return GOOGLE_MAP_PKG.equals(packageName);
    }

    private void parseGoogleMaps(Bundle extras, Notification notification) {
        if (extras == null || notification == null) {
            return;
        }
        RemoteViews content = notification.bigContentView;
        buildGoogleMapIcon(notification, content, extras);
    }

    /**
     * Reads the private mActions list of the RemoteViews by reflection; getDeclaredFields sees
     * only fields declared on the view's own class. Every action whose class name contains
     * SetOnClickPendingIntent overwrites mGoogleMapIntent, and every action with a Bitmap field
     * named bitmap overwrites EXTRA_LARGE_ICON, so the last match wins. On API 19+ the
     * notification's actions are then replaced by a single exit action that fires whatever
     * mGoogleMapIntent holds.
     */
    private void buildGoogleMapIcon(Notification notification, RemoteViews remoteViews, Bundle extras) {
        if (remoteViews == null || extras == null) {
            return;
        }
        Field[] fields = remoteViews.getClass().getDeclaredFields();
        if (fields == null || fields.length <= 0) {
            return;
        }
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                if (field.getName().equals("mActions")) {
                    Logger2.logDebug(TAG, field.getName());
                    if (field.get(remoteViews) == null || !(field.get(remoteViews) instanceof List<?>)) {
                        continue;
                    }
                    List<?> actions = (List<?>) field.get(remoteViews);
                    for (Object action : actions) {
                        if (action == null) {
                            continue;
                        }
                        Field[] actionChildFields = action.getClass().getDeclaredFields();
                        if (action.getClass().getName().contains("SetOnClickPendingIntent")) {
                            mGoogleMapIntent = getNotificationActions(action);
                        }
                        Object icon = isFieldContains(action, "bitmap", actionChildFields);
                        if (icon != null && icon instanceof Bitmap) {
                            extras.putParcelable(Notification.EXTRA_LARGE_ICON, (Bitmap) icon);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Notification.Action newAction = new Notification.Action(R.drawable.close_card, getString(R.string.google_maps_navi_exit),
                                mGoogleMapIntent);
                        notification.actions = new Notification.Action[] {newAction};
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the value of the field named fieldStr on action, not a boolean. It returns null when
     * the field is absent, an input is empty or null, or access fails.
     */
    private Object isFieldContains(Object action, String fieldStr, Field[] actionFields) {
        if (TextUtils.isEmpty(fieldStr) || actionFields == null || actionFields.length <= 0 || action == null) {
            return null;
        }
        try {
            for (int i = 0; i < actionFields.length; i++) {
                Field field = actionFields[i];
                field.setAccessible(true);
                if (field.getName().equals(fieldStr)) {
                    return field.get(action);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the value of the field named pendingIntent declared on the action's own class, or
     * null when there is none or access fails.
     */
    private PendingIntent getNotificationActions(Object action) {
        Class<? extends Object> cls = action.getClass();
        Field[] fields = cls.getDeclaredFields();
        if (fields == null || fields.length <= 0) {
            return null;
        }
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                if (field.getName().equals("pendingIntent")) {
                    return (PendingIntent) field.get(action);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isWeixin(String packageName) {
        return SPECIAL_NOTI[0].equals(packageName);
    }

    /**
     * A message counts as single only when neither its title nor its text matches PATTERN.
     */
    public boolean isSingleQQMessage(String titleDesc, String content) {
        return !titleDesc.matches(PATTERN) && !content.matches(PATTERN);
    }

    /**
     * Clears cached message state for the removed notification and tells the watch to drop it,
     * unless the watch itself requested this removal.
     */
    @SuppressLint("NewApi")
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        NotiKey notiKey = getNotiKey(sbn);
        // A removal that comes within MIN_NOTIFICATION_POST_REMOVE_TIME of the matching post has
        // its package written to the file log.
        if (mPreNotiKey != null && mPreNotiKey.isSameNotification(notiKey)) {
            if (SystemClock.elapsedRealtime() - mPreTime <= MIN_NOTIFICATION_POST_REMOVE_TIME) {
                logApp(sbn.getPackageName());
            }
        }
        String packageName = sbn.getPackageName();
        Context context = getApplicationContext();
        String ourPackageName = context.getPackageName();
        int notificationId = sbn.getId();
        // For this app's own reposted notifications, the cached history and icon are dropped by
        // tag, or else by matching the id against each title's hashCode.
        if (ourPackageName.equals(packageName)) {
            String tag = sbn.getTag();
            if (tag != null && mMessages.containsKey(tag)) {
                mMessages.remove(tag);
                mLargeIcons.remove(tag);
            } else {
                // The loop breaks right after removing, because continuing to iterate a HashMap
                // after removing from it throws ConcurrentModificationException.
                for (String key : mMessages.keySet()) {
                    if (notificationId == key.hashCode()) {
                        mMessages.remove(key);
                        mLargeIcons.remove(key);
                        break;
                    }
                }
            }
        } else {
            // Removing an isWeixin notification resets that title's history, so the next message
            // starts a fresh one.
            if (isWeixin(packageName)) {
                Bundle extras = NotificationCompat.getExtras(sbn.getNotification());
                CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
                if (title != null) {
                    mWeixinMessages.remove(title.toString());
                }
            } else if (!isQQ(packageName) && isGoogleMap(packageName)) {
                mGoogleMapIntent = null;
            }
        }

        // A removal matching the last watch-requested cancel is not sent back. Any other removal
        // is forwarded, and the returned key is passed to ignoreDeleteEvent on the data-event
        // receiver.
        if (mPreCanceldNotiKey != null && mPreCanceldNotiKey.isSameNotification(notiKey)) {
            Logger2.logMessage(TAG, "duplicate delete message");
        } else {
            String key = StreamManagerReceiver.removeNotificationToWatch(this, sbn);
            sDateEventReceiver.ignoreDeleteEvent(key);
        }
    }

    /**
     * Posting is allowed only when the message preview setting is on and the package is not in the
     * blacklist.
     */
    public boolean isNotificationPost(String packageName) {
        boolean shouldPost = NotificationDataSetting.getIsMessagePreview(getApplicationContext());
        if (shouldPost && !NotificationDataSetting.getBlacklistPackageName(getApplicationContext()).contains(packageName)) {
            return true;
        }
        return false;
    }

    public static boolean isNotificationServiceConnected() {
        return sNotificationServiceConnected;
    }

    /**
     * Starts a resync by sending the local RESYNC broadcast. The key extra also makes the
     * receiver's intent extras non-null.
     */
    public static void resync(Context context) {
        Intent dismissIntent = new Intent(RESYNC);
        dismissIntent.putExtra("key", RESYNC);
        LocalBroadcastManager.getInstance(CompanionApplication.getInstance()).sendBroadcast(dismissIntent);
    }

    /**
     * Snapshots the active notifications on the calling thread and starts a ResyncTask. An
     * exception while fetching leaves mResyncTask null, so a later RESYNC can retry.
     */
    protected void resyncNoti() {
        if (mResyncTask == null) {
            try {
                StatusBarNotification[] activeNoti = getActiveNotifications();
                mResyncTask = new ResyncTask();
                mResyncTask.execute(activeNoti);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replays each active notification through onNotificationPosted, so every filter applies
     * again, with at most 13 per package. The first one is counted as 1, and posting continues
     * until a stored count of 13 exceeds MAX_COUNT of 12. Any exception ends the replay.
     */
    protected void postActiveNotifications() {
        try {
            HashMap<String, Integer> pkgMap = new HashMap<String, Integer>();
            StatusBarNotification[] activeNoti = getActiveNotifications();
            if (activeNoti == null || activeNoti.length == 0) {
                return;
            }
            for (int i = 0; i < activeNoti.length; i++) {
                String pkg = activeNoti[i].getPackageName();
                Integer count = pkgMap.get(pkg);
                if (count == null) {
                    pkgMap.put(pkg, 1);
                } else {
                    if (count.intValue() > MAX_COUNT) {
                        continue;
                    }
                    pkgMap.put(pkg, count.intValue() + 1);
                }
                onNotificationPosted(activeNoti[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the snapshot from the watch in the background. Then, on the main thread, it replays
     * a freshly fetched set of active notifications and only afterwards clears mResyncTask.
     */
    class ResyncTask extends AsyncTask<StatusBarNotification, Void, Void> {

        @Override
        protected Void doInBackground(StatusBarNotification... params) {
            StreamManagerReceiver.deleteNotification(getApplicationContext(), params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            postActiveNotifications();
            mResyncTask = null;
        }
    }

    /**
     * When not bound, disables and then re-enables this listener component, with DONT_KILL_APP
     * keeping the app process alive, and returns true. If already bound, it does nothing and
     * returns false.
     */
    public static boolean triggerNotificationService(Context context) {
        if (sBinded) {
            Logger2.logMessage(TAG, "triggerNotificationService already binded.");
            return false;
        } else {
            ComponentName componentName = new ComponentName(context, NService.class);
            context.getPackageManager().setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            context.getPackageManager().setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Logger2.logMessage(TAG, "triggerNotificationService success.");
            return true;
        }
    }

    /**
     * Handles requests from the watch. A notification is identified by its key when one is given,
     * otherwise by package, id and tag, with id defaulting to 0. Every broadcast resets
     * mPreCanceldNotiKey first.
     */
    public BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            StatusBarNotification[] activeNotifications;
            String extraKey = null, extraTag = null, extraPkg = null;
            int extraId = 0;
            if (extras.containsKey("key")) {
                extraKey = extras.getString("key");
            }
            if (extras.containsKey("tag")) {
                extraTag = extras.getString("tag");
            }
            if (extras.containsKey("packageName")) {
                extraPkg = extras.getString("packageName");
            }
            if (extras.containsKey("id")) {
                extraId = extras.getInt("id");
            }
            mPreCanceldNotiKey = null;
            if (action.equals(CANCEL_NOTIFICATION_FROM_WEAR)) {
                try {
                    AnalyticsReporter.logNotificationAction(getApplicationContext(), extraPkg, "delete");
                    // Remembered before cancelling so that the resulting onNotificationRemoved is
                    // not reported back to the watch.
                    mPreCanceldNotiKey = new NotiKey(extraPkg, extraId, extraTag, extraKey);
                    // Cancels by key on API 21+ when a key is given, otherwise by package, tag and
                    // id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && extraKey != null) {
                        Logger2.logf(TAG, "cancelNotification  key %s", extraKey);
                        cancelNotification(extraKey);
                    } else {
                        Logger2.logf(TAG, "cancelNotification  tag %s id %s ", extraTag, extraId);
                        cancelNotification(extraPkg, extraTag, extraId);
                    }
                } catch (Exception e) {
                    LogManager2.logError(TAG, "Fail to cancel the notification in statusBar", e);
                }
            } else if (action.equals(RESYNC)) {
                resyncNoti();
            } else if (action.equals(OPEN_NOTIFICATION_FROM_WEAR)) {
                AnalyticsReporter.logNotificationAction(getApplicationContext(), extraPkg, "open on phone");
                activeNotifications = getActiveNotifications();
                // With no active list, or when no match is found in the loop below, the watch is
                // told to remove its copy.
                if (activeNotifications == null) {
                    StreamManagerReceiver.removeNotificationToWatch(context, extras);
                    return;
                }
                for (StatusBarNotification sbn : activeNotifications) {
                    if (extraKey != null && NotificationDataEventReceiver.isSameNotification(sbn, extraKey)
                            || extraKey == null && NotificationDataEventReceiver.isSameNotification(extraPkg, extraId, extraTag, sbn)) {
                        Notification notification = sbn.getNotification();
                        sendIntent(notification.contentIntent);
                        // Auto-cancel notifications are also cancelled after being opened, just as
                        // a tap in the shade would do.
                        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && extraKey != null) {
                                cancelNotification(extraKey);
                            } else {
                                cancelNotification(extraPkg, extraTag, extraId);
                            }
                        }
                        // This app's own notifications, such as the reposted QQ_PKG ones, are also
                        // cancelled through NotificationManagerCompat.
                        if (sbn.getPackageName().equals(NService.this.getPackageName())) {
                            NotificationManagerCompat nm = NotificationManagerCompat.from(getApplicationContext());
                            nm.cancel(sbn.getTag(), sbn.getId());
                        }
                        return;
                    }
                }
                StreamManagerReceiver.removeNotificationToWatch(context, extras);
            } else if (action.equals(SEND_NOTIFICATION_ACTION_FROM_WEAR)) {
                int index = extras.getInt("action_index");
                // is_wearable selects the WearableExtender action list; otherwise the standard
                // notification actions are indexed.
                boolean isWearOutTicWear = extras.getBoolean("is_wearable", false);
                activeNotifications = getActiveNotifications();
                if (activeNotifications == null) {
                    return;
                }
                // Remote-input results are optional; without them the action intent is sent
                // unchanged.
                Bundle results = extras.getBundle("remote_input_results");
                for (StatusBarNotification sbn : activeNotifications) {
                    if (extraKey != null && NotificationDataEventReceiver.isSameNotification(sbn, extraKey)
                            || extraKey == null && NotificationDataEventReceiver.isSameNotification(extraPkg, extraId, extraTag, sbn)) {
                        if (isWearOutTicWear) {
                            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender(sbn.getNotification());
                            List<NotificationCompat.Action> actions = extender.getActions();
                            // An index outside the action list is ignored.
                            if (actions != null && index < actions.size()) {
                                NotificationCompat.Action action1 = actions.get(index);
                                AnalyticsReporter.logNotificationAction(getApplicationContext(), extraPkg, action1.title);
                                PendingIntent pendingIntent = action1.actionIntent;
                                if (results != null) {
                                    sendWithRemoteInputResults(context, pendingIntent, action1.getRemoteInputs(), results, extraPkg);
                                } else {
                                    sendIntent(pendingIntent);
                                }
                            }
                        } else {
                            if (index < NotificationCompat.getActionCount(sbn.getNotification())) {
                                NotificationCompat.Action action1 = NotificationCompat.getAction(sbn.getNotification(), index);
                                AnalyticsReporter.logNotificationAction(getApplicationContext(), extraPkg, action1.title);
                                PendingIntent pendingIntent = action1.actionIntent;
                                if (results != null) {
                                    sendWithRemoteInputResults(context, pendingIntent, action1.getRemoteInputs(), results, extraPkg);
                                } else {
                                    sendIntent(pendingIntent);
                                }
                            } else if (GOOGLE_MAP_PKG.equals(extraPkg) && mGoogleMapIntent != null) {
                                sendIntent(mGoogleMapIntent);
                                mGoogleMapIntent = null;
                            }
                        }
                        // Only the first matching notification is handled.
                        break;
                    }
                }
            }
        }

        // Builds a fill-in intent carrying the remote-input results, with the GMAIL helper adding
        // its extras first, and sends it with request code 0.
        private void sendWithRemoteInputResults(Context context, PendingIntent pendingIntent, RemoteInput[] inputs, Bundle results,
                                                String pkg) {
            try {
                if (results != null) {
                    Intent localIntent = new Intent();
                    if (pkg.equals(GMAIL)) {
                        LegacyNotificationUtil.addRemoteInputResultsToIntentForGmail(localIntent, results);
                    }

                    RemoteInput.addResultsToIntent(inputs, localIntent, results);
                    pendingIntent.send(context, 0, localIntent);
                } else {
                    pendingIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        // Acquires a wake lock through WakeLockUtils before sending. A null intent is skipped, and
        // a cancelled one is only printed.
        private void sendIntent(PendingIntent pendingIntent) {
            WakeLockUtils.acquireWakeLock(NService.this);
            try {
                if (pendingIntent != null) {
                    pendingIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    };
}
