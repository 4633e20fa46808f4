/*
 * Sends error reports, page timing and named events to Umeng's MobclickAgent through static
 * helpers. Each log helper builds a string map of parameters and passes it to logEvent, which
 * drops the event when the context is null or the event id is empty. Page tracking is manual: init
 * turns off activity duration tracking, and callers pair onPageStart with onPageEnd using the same
 * page name.
 */
package companion.misc;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.torsazo.wear.watchface.WatchFaceInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsReporter {

    public static HashMap<String, Object> sharedParams = new HashMap<String, Object>();

    private static boolean configLoaded = false;

    public static void init(Context context) {
        // Only the first init call changes duration tracking. Later calls do nothing.
        if (!configLoaded) {
            configLoaded = true;
            MobclickAgent.openActivityDurationTrack(false);
        }
    }

    /**
     * With a null or empty message the throwable is reported as is; otherwise it is wrapped in a
     * new Exception whose message is msg and whose cause is the original, so the report carries
     * both.
     */
    public static void reportError(Context context, Throwable error,
                                   String msg) {
        if (TextUtils.isEmpty(msg)) {
            MobclickAgent.reportError(context, error);
        } else {
            MobclickAgent.reportError(context, new Exception(msg, error));
        }
    }

    /**
     * Ignores a null context or an empty page name; otherwise starts the named page timer and then
     * resumes the session for the context. Must be matched by onPageEnd with the same name.
     */
    public static void onPageStart(Context context, String pageName) {
        if (context == null || TextUtils.isEmpty(pageName)) {
            return;
        }
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(context);
    }

    /**
     * Ends the named page before pausing the session, the reverse of the order in onPageStart.
     */
    public static void onPageEnd(Context context, String pageName) {
        if (context == null || TextUtils.isEmpty(pageName)) {
            return;
        }
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(context);
    }

    /**
     * Every other log helper funnels through here, so a null context silently drops any of their
     * events.
     */
    public static void logEvent(Context context, String eventId,
                                Map<String, String> params) {
        if (context == null || TextUtils.isEmpty(eventId)) {
            return;
        }

        MobclickAgent.onEvent(context, eventId, params);
    }

    public static void logCurrentWatchface(Context context, String componentName) {
        if (TextUtils.isEmpty(componentName)) {
            return;
        }
        Map<String, String> arg = new HashMap<String, String>();
        arg.put("component", componentName);

        logEvent(context, "current_watchface", arg);
    }

    public static void logWatchfaceVisibility(Context context, WatchFaceInfo info, int visibility) {
        if (info == null) {
            return;
        }

        Map<String, String> arg = new HashMap<String, String>();
        arg.put("component", info.getUniqSequence());
        arg.put("displayName", info.mDisplayName);
        // Only View.VISIBLE counts as visible; INVISIBLE and GONE are both reported as invisible.
        arg.put("visibility", visibility == View.VISIBLE ? "visible" : "invisible");

        logEvent(context, "change_watchface_visibility", arg);
    }

    public static void logChangeWatchface(Context context, WatchFaceInfo info) {
        if (info == null) {
            return;
        }

        Map<String, String> arg = new HashMap<String, String>();
        arg.put("component", info.getUniqSequence());
        arg.put("displayName", info.mDisplayName);
        logEvent(context, "change_current_watchface", arg);
    }

    public static void logDeleteWatchface(Context context, WatchFaceInfo info) {
        if (info == null) {
            return;
        }

        Map<String, String> arg = new HashMap<String, String>();
        arg.put("component", info.getUniqSequence());
        arg.put("displayName", info.mDisplayName);
        logEvent(context, "delete_watchface", arg);
    }

    public static void logNotification(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        Map<String, String> arg = new HashMap<String, String>();
        arg.put("pkg", pkg);
        logEvent(context, "notification", arg);
    }

    public static void logProgressNotification(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        Map<String, String> arg = new HashMap<String, String>();
        arg.put("pkg", pkg);
        logEvent(context, "progress_noti", arg);
    }

    public static void logBlockNotification(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        Map<String, String> arg = new HashMap<String, String>();
        arg.put("pkg", pkg);
        logEvent(context, "block_notification", arg);
    }

    public static void logNotificationAction(Context context, String pkg, CharSequence text) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        Map<String, String> arg = new HashMap<String, String>();
        arg.put("pkg", pkg);
        // A null label is left out of the map rather than sent as a value.
        if (text != null) {
            arg.put("label", text.toString());
        }
        logEvent(context, "notification_action", arg);
    }

    /**
     * Unlike the other helpers this one checks no input, so a null model goes into the map as is;
     * success maps to the strings success or failure.
     */
    public static void logTriggerNotification(Context context, boolean success, String model) {
        Map<String, String> arg = new HashMap<String, String>();
        arg.put("model", model);
        arg.put("success", success ? "success" : "failure");

        logEvent(context, "trigger_notification", arg);
    }
}
