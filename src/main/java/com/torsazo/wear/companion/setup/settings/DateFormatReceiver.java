package com.torsazo.wear.companion.setup.settings;

import android.text.TextUtils;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import java.nio.charset.StandardCharsets;

import companion.misc.LogManager2;
import companion.misc.Prefs;

/**
 * The watch's date format ("/setup/msg_date_format"), as text, kept in the app's "settings"
 * preferences; an empty one is ignored.
 */
public class DateFormatReceiver implements MessageTargetReceiver {
    private static final String TAG = "DateFormatReceiver";
    public static final String KEY_DATE_FORMAT = "date_format";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        byte[] data = messageContext.getMessageEvent().getData();
        String format = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
        LogManager2.logMessage(TAG, "date format=" + format);
        if (!TextUtils.isEmpty(format)) {
            Prefs.put(messageContext.getContext(), UnitsReceiver.PREFS_FILE, KEY_DATE_FORMAT, format);
        }
    }
}
