/*
 * Stores notification-center settings in one private SharedPreferences file, together with three
 * comma-separated package lists: a per-account blacklist, a server blacklist and a user whitelist.
 * The boolean getters read on/off toggles, each with its own default. The list getters split a
 * stored string on commas and drop empty pieces, so stray separators left by the append methods do
 * no harm. A refresh at most once a day fetches a JSON blacklist through Volley, stores it as the
 * server list, and adds to the account blacklist only names that are neither whitelisted nor
 * already blocked. Removing a server-listed name whitelists it, so a later refresh keeps it out.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import companion.misc.AppPrefs;
import companion.misc.JsonStringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDataSetting {
    public static final String MESSAGE_SMS = "message_sms";
    public static final String MESSAGE_QQ = "message_qq";
    public static final String SCREEN_ON_SKIP = "screen_on_skip";
    private static final String MESSAGE_CARD_PREVIEW = "message_preview";
    public static final String MESSAGE_PRIVACY = "message_privacy";
    /**
     * Key of the blacklist used while no account is set; it is also the legacy list that gets
     * copied to the account key the first time an account exists.
     */
    private static final String MESSAGE_BLACKLIST = "message_blacklist";
    private static final String MESSAGE_VIBRATE = "message_vibrate";

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, the minimum gap between
     * refreshes. The product fits in an int before it is widened to long.
     */
    public static final long MIN_UPDATE_TIME = 1000 * 60 * 60 * 24;
    private static final String LAST_UPDATE_TIME = "last_update_time";
    private static final String BLACK_LIST_URL = "http://heartbeat.example/api/config/mobile/extra/watch_notification";
    private static final String BLACKLIST_KEY = "blacklist";
    /**
     * Flag written after the legacy list is copied; the shown code never clears it, so the copy is
     * not repeated.
     */
    private static final String BLACKLIST_TRANSFERRED = "blacklist_transferred";
    /**
     * Prefix plus the account name forms each account's own blacklist key, e.g. "blacklist_" +
     * "acc" gives "blacklist_acc".
     */
    private static final String BLACKLIST_PREFIX = "blacklist_";

    /**
     * Shared by all static methods and reassigned on each call, so it holds whichever preferences
     * object was opened last.
     */
    private static SharedPreferences mNoticaitonSp;
    private static final String SHARED_PREFERENCES_NAME = "notification_center_config";
    /**
     * The editor and the cached list are written only by setBlacklistFromWatch.
     */
    private static SharedPreferences.Editor mEditor;
    private static List<String> mBlacklistList;

    /**
     * Raw list from the last server response that held names, trailing comma included. It is kept
     * apart from the account list so removeAppFromBlackList can tell which removals need a
     * whitelist override.
     */
    private static final String SERVER_BLACKLIST = "server_blacklist";
    private static final String USER_WHITE_LIST = "user_white_list";

    /**
     * Preview, privacy and vibrate default to on; QQ, SMS and screen-on skip default to off until
     * a value is stored.
     */
    public static Boolean getIsMessagePreview(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mNoticaitonSp.getBoolean(MESSAGE_CARD_PREVIEW, true);
    }

    public static Boolean getIsMessagePrivacy(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mNoticaitonSp.getBoolean(MESSAGE_PRIVACY, true);
    }

    public static Boolean getIsMessageVibrate(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mNoticaitonSp.getBoolean(MESSAGE_VIBRATE, true);
    }

    public static Boolean getIsQQMessage(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mNoticaitonSp.getBoolean(MESSAGE_QQ, false);
    }

    public static Boolean getIsSms(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mNoticaitonSp.getBoolean(MESSAGE_SMS, false);
    }

    public static Boolean isSkipWhenScreenOn(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mNoticaitonSp.getBoolean(SCREEN_ON_SKIP, false);
    }

    /**
     * Removes the exact entry from the current account's blacklist. If the server
     * list holds the name, it is also whitelisted so the next server refresh does not add it back.
     */
    public static void removeAppFromBlackList(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            // Runs the legacy migration, if due, before the account list is changed.
            getBlacklistPackageName(context);
            String key = getBlacklistKey(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            String black = sharedPreferences.getString(key, "");
            // Splitting keeps empty pieces, e.g. ",a,b" gives "", "a", "b"; since packageName is
            // non-empty, those pieces survive and are joined back.
            List<String> kept = new ArrayList<String>(java.util.Arrays.asList(black.split(",")));
            // Removes every occurrence, not just the first, because the append methods never check
            // for duplicates.
            kept.removeAll(java.util.Collections.singleton(packageName));
            black = TextUtils.join(",", kept);
            // Joins the kept entries, e.g. "a,b,c" minus "b" gives "a,c". A leading or trailing
            // comma can remain.
            black = black.replaceAll(",{2,}", ",");
            sharedPreferences.edit().putString(key, black).apply();

            List<String> blackList = getServerBlackList(context);
            List<String> whiteList = getWhiteListPackageName(context);
            // Only server-listed names need the override, because updateBlackListFromServer skips
            // whitelisted names; a name the user added alone would not return on its own.
            if (blackList.contains(packageName) && !whiteList.contains(packageName)) {
                addAppToWhiteList(context, packageName);
            }
        }
    }

    /**
     * Appends with a leading comma and no duplicate check, e.g. "" plus "x" stores ",x" and "a"
     * plus "x" stores "a,x". packageName may hold several comma-separated names, as
     * updateBlackListFromServer passes.
     */
    public static void addAppToBlackList(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            // Runs the legacy migration, if due, before the account list is changed.
            getBlacklistPackageName(context);
            String key = getBlacklistKey(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            String black = sharedPreferences.getString(key, "");
            black = black + "," + packageName;
            sharedPreferences.edit().putString(key, black).apply();
        }
    }

    /**
     * Empty input is ignored, so the previous server list stays stored.
     */
    public static void setServerBlackList(Context context, String blacklist) {
        if (!TextUtils.isEmpty(blacklist)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(SERVER_BLACKLIST, blacklist).apply();
        }
    }

    /**
     * Builds a new list on each call; a missing or empty value gives an empty list, and empty
     * pieces from doubled, leading or trailing commas are skipped.
     */
    public static List<String> getServerBlackList(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        List<String> packageList = new ArrayList<String>();
        String packageSet = mNoticaitonSp.getString(SERVER_BLACKLIST, null);
        if (!TextUtils.isEmpty(packageSet)) {
            String[] packageArray = packageSet.split(",");
            for (int i = 0; i < packageArray.length; i++) {
                if (!TextUtils.isEmpty(packageArray[i])) {
                    packageList.add(packageArray[i]);
                }
            }
        }

        return packageList;
    }

    public static List<String> getBlacklistPackageName(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Transfer the old blacklist to be account related when we need it.
        String account = AppPrefs.getAccount(context);
        // The copy runs only once an account exists. It overwrites any value already stored under
        // that account's key with the no-account list.
        if (!TextUtils.isEmpty(account) && !mNoticaitonSp.getBoolean(BLACKLIST_TRANSFERRED,
                false)) {
            String oldBlacklist = mNoticaitonSp.getString(MESSAGE_BLACKLIST, "");
            mNoticaitonSp.edit().putString(BLACKLIST_PREFIX + account, oldBlacklist).apply();
            mNoticaitonSp.edit().putBoolean(BLACKLIST_TRANSFERRED, true).apply();
        }

        List<String> packageList = new ArrayList<String>();
        // apply updates the in-memory values at once, so this read already sees the migrated list
        // under the account key.
        String packageSet = mNoticaitonSp.getString(getBlacklistKey(context), null);
        if (!TextUtils.isEmpty(packageSet)) {
            String[] packageArray = packageSet.split(",");
            for (int i = 0; i < packageArray.length; i++) {
                if (!TextUtils.isEmpty(packageArray[i])) {
                    packageList.add(packageArray[i]);
                }
            }
        }

        return packageList;
    }

    /**
     * A missing time reads as 0, so the first call returns true. On true the current time is also
     * written, which restarts the one-day window in the check itself. For example, a last update
     * at T with now at T + 86,400,001 gives true, and a second call right after gives false.
     */
    public static boolean needUpdateBlackListFromServer(Context context) {
        boolean result = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        long lastUpdateTime = sharedPreferences.getLong(LAST_UPDATE_TIME, 0);
        if (System.currentTimeMillis() - lastUpdateTime > MIN_UPDATE_TIME) {
            result = true;
        }

        if (result) {
            sharedPreferences.edit().putLong(LAST_UPDATE_TIME, System.currentTimeMillis()).apply();
        }

        return result;
    }

    public static void setUpdateBlackListTimeToNow(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(LAST_UPDATE_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * Same append scheme as addAppToBlackList, with the leading comma dropped later by
     * getWhiteListPackageName.
     */
    public static void addAppToWhiteList(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            String white = sharedPreferences.getString(USER_WHITE_LIST, "");
            white = white + "," + packageName;
            sharedPreferences.edit().putString(USER_WHITE_LIST, white).apply();
        }
    }

    public static List<String> getWhiteListPackageName(Context context) {
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        List<String> packageList = new ArrayList<String>();
        String packageSet = mNoticaitonSp.getString(USER_WHITE_LIST, null);
        if (!TextUtils.isEmpty(packageSet)) {
            String[] packageArray = packageSet.split(",");
            for (int i = 0; i < packageArray.length; i++) {
                if (!TextUtils.isEmpty(packageArray[i])) {
                    packageList.add(packageArray[i]);
                }
            }
        }

        return packageList;
    }

    /**
     * Only queues a GET request; the listener runs later, when Volley delivers a response, so
     * nothing here waits for the network.
     */
    public static void updateBlackListFromServer(final Context context, RequestQueue queue) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Stamps the time before parsing, so an empty, unparsable or blacklist-free
                // response still counts as a refresh.
                setUpdateBlackListTimeToNow(context);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has(BLACKLIST_KEY)) {
                            JSONArray blackArray = jsonObject.getJSONArray(BLACKLIST_KEY);
                            int size = blackArray.length();
                            // An empty array returns early and leaves both stored lists as they
                            // were instead of clearing them.
                            if (size == 0) {
                                return;
                            }
                            List<String> whiteApps = getWhiteListPackageName(context);
                            List<String> localApps = getBlacklistPackageName(context);
                            // The merged list holds every name that must not be added: whitelisted
                            // names stay out and names already blocked are not repeated.
                            whiteApps.addAll(localApps);
                            StringBuilder addApps = new StringBuilder();
                            StringBuilder serverBlackList = new StringBuilder();
                            for (int i = 0; i < size; i++) {
                                String packageName = blackArray.getString(i);
                                // Every server name goes into the server list followed by a comma,
                                // e.g. ["a","b"] gives "a,b,".
                                serverBlackList.append(packageName).append(",");
                                if (!whiteApps.contains(packageName)) {
                                    addApps.append(packageName);
                                    // Adds a comma after each added name except the array's last
                                    // entry, e.g. server ["a","b","c"] with "b" whitelisted gives
                                    // "a,c". If the last entry is skipped, a trailing comma is
                                    // left, which the getters ignore.
                                    if (i != size - 1) {
                                        addApps.append(",");
                                    }
                                }
                            }
                            setServerBlackList(context, serverBlackList.toString());
                            // addAppToBlackList ignores an empty string, so nothing is appended
                            // when every server name is already known.
                            addAppToBlackList(context, addApps.toString());
                        }
                    } catch (JSONException e) {
                        // A malformed body is only logged. Lists are saved only after the loop, so
                        // a failure partway leaves them unchanged, although the time was already
                        // stamped.
                        e.printStackTrace();
                    }
                }
            }
        };

        JsonStringRequest request = new JsonStringRequest(Request.Method.GET, BLACK_LIST_URL, null,
                listener, null);
        queue.add(request);
    }

    /**
     * The blacklist is a String set:the term is a package name and they are separated by ','
     */
    public static void setBlacklistFromWatch(Context context, String packageName) {
        // Rebuilds the account list from getBlacklistPackageName, which drops empty pieces, then
        // appends packageName, so stray commas are cleaned out. For example, stored ",a,,b" with
        // "c" gives "a,b,c". A null packageName just rewrites the cleaned list, and the migration
        // runs first if it is due.
        mNoticaitonSp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mEditor = mNoticaitonSp.edit();
        StringBuilder sb = new StringBuilder();
        mBlacklistList = getBlacklistPackageName(context);

        if (mBlacklistList != null && mBlacklistList.size() > 0) {
            for (int i = 0; i < mBlacklistList.size(); i++) {
                sb.append(mBlacklistList.get(i));
                if (i != mBlacklistList.size() - 1) {
                    sb.append(",");
                }
            }
        }

        if (packageName != null) {
            if (sb.length() == 0) {
                sb.append(packageName);
            } else {
                sb.append(",");
                sb.append(packageName);
            }
        }

        mEditor.putString(getBlacklistKey(context), sb.toString());
        mEditor.apply();
    }

    /**
     * Returns the legacy key while no account is set, else the prefixed account key, so each
     * account keeps its own list and switching accounts switches lists.
     */
    public static String getBlacklistKey(Context context) {
        String account = AppPrefs.getAccount(context);
        return TextUtils.isEmpty(account) ? MESSAGE_BLACKLIST : BLACKLIST_PREFIX + account;
    }
}
