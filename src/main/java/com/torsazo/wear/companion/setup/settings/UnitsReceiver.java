package com.torsazo.wear.companion.setup.settings;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import java.nio.charset.StandardCharsets;

import companion.misc.LogManager2;
import companion.misc.Prefs;

/**
 * The watch's units setting ("/setup/msg_units"), as text: "1" imperial, "0" metric. It is kept
 * in the app's "settings" preferences, where CompanionImperialGetter reads it; other text is
 * ignored.
 */
public class UnitsReceiver implements MessageTargetReceiver {
    private static final String TAG = "UnitsReceiver";
    public static final String PREFS_FILE = "settings";
    public static final String KEY_UNITS = "units";
    public static final String UNITS_IMPERIAL = "1";
    public static final String UNITS_METRIC = "0";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        byte[] data = messageContext.getMessageEvent().getData();
        String units = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
        LogManager2.logMessage(TAG, "units=" + units);
        if (UNITS_IMPERIAL.equals(units) || UNITS_METRIC.equals(units)) {
            Prefs.put(messageContext.getContext(), PREFS_FILE, KEY_UNITS, units);
        }
    }
}
