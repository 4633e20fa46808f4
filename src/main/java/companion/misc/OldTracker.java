/*
 * Sends named events with property maps to a shared Analytics instance, held by a singleton that
 * must be created once with init before getInstance is used. Each helper fills a new Properties
 * object and goes through track, which drops the event when analytics or the properties are null.
 * Click events share the event name click and are told apart by their action property.
 */
package companion.misc;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.Analytics;
import com.torsazo.log.Properties;

public class OldTracker {

    @SuppressLint("StaticFieldLeak")
    private static OldTracker instance;
    private final Analytics analytics;

    public static OldTracker init(@NonNull Analytics analytics) {
        if (instance != null) {
            throw new IllegalStateException("OldTracker is already initialized.");
        }
        instance = new OldTracker(analytics);
        return instance;
    }

    public static OldTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("OldTracker is not initialized, " +
                    "call init when application start.");
        }
        return instance;
    }

    private OldTracker(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Connection events carry the device address; a disconnect also records whether the user
     * caused it.
     */
    public void trackConnect(String address) {
        if (analytics != null) {
            Properties properties = new Properties();
            properties.put("address", address);
            analytics.track("user_connect", properties);
        }
    }

    public void trackDisconnect(String address, boolean byUser) {
        if (analytics != null) {
            Properties properties = new Properties();
            properties.put("address", address);
            properties.put("disconnect_by_user", byUser);
            analytics.track("user_disconnect", properties);
        }
    }

    /**
     * Track a click event generally
     *
     * @param action Click action, identifies of which click event
     */
    public void trackClick(@NonNull String action) {
        Logger3.d("OldTracker", "Event click %s", action);
        trackWithKeyValue("click", "action", action);
    }

    /**
     * Track a click event generally
     *
     * @param action     Click action, identifies of which click event
     * @param properties properties of the click event
     */
    public void trackClickWithProperties(@NonNull String action, @Nullable Properties properties) {
        // With no properties this is a plain trackClick. Otherwise a caller-supplied action key
        // throws RuntimeException rather than being overwritten, and the caller's map is changed
        // by adding action before it is sent.
        if (properties == null) {
            trackClick(action);
        } else {
            checkPreservedKeys("action", properties);
            Logger3.d("OldTracker", "Event click %s with properties", action);
            properties.put("action", action);
            track("click", properties);
        }
    }

    /**
     * The event name is the caller's event, with the page name and the current time in
     * milliseconds as properties.
     */
    public void trackPageEvent(String pageName, String event) {
        Logger3.d("OldTracker", "On page event %s for %s", event, pageName);
        Properties properties = new Properties();
        properties.put("page_name", pageName);
        properties.put("timestamp", System.currentTimeMillis());
        track(event, properties);
    }

    public void trackInstalledApps(String msg) {
        Properties properties = new Properties();
        properties.put("installed_apps", msg);
        track("installed_app_info", properties);
    }

    public void trackPaymentSwitch(String paymentType, boolean enabled) {
        Properties p = new Properties();
        p.put("payment_type", paymentType);
        // The enabled flag is sent as the string 1 or 0, not as a boolean.
        p.put("payment_status", enabled ? "1" : "0");
        track("payment_switch_status", p);
    }

    /**
     * Records a state of the user, such as whether a payment binding is open, as an event.
     */
    public void setProperty(String name, boolean value) {
        Properties p = new Properties();
        // The property name itself becomes the key inside a user_property event, so each call
        // records one name and value.
        p.put(name, value);
        track("user_property", p);
    }

    public void track(String event, Properties properties) {
        if (analytics != null && properties != null) {
            analytics.track(event, properties);
        }
    }

    /**
     * Shortcut for an event with a single string property.
     */
    private void trackWithKeyValue(String event, String key, String value) {
        Properties p = new Properties();
        p.put(key, value);
        track(event, p);
    }

    /**
     * Scans every key and throws on the first one equal to preservedName; an empty map passes.
     */
    private void checkPreservedKeys(@NonNull String preservedName, @NonNull Properties properties) {
        for (String key : properties.keySet()) {
            if (preservedName.equals(key)) {
                throw new RuntimeException("properties from out size should not use the preserved name " +
                        "of '" + preservedName + "'");
            }
        }
    }
}
