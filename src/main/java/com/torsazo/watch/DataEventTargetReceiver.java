/*
 * Contract the data dispatcher uses: a URI filter, then the handler.
 */
package com.torsazo.watch;

import android.net.Uri;

import companion.misc.DataEvent;

public interface DataEventTargetReceiver {
    boolean canHandleDataEvent(Uri uri);

    void handleDataEvent(DataEvent dataEvent);
}
