/*
 * Bound service whose onBind returns the binder of a new SearchServiceBinder built with this
 * service.
 */
package com.torsazo.android.search;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import companion.misc.SearchServiceBinder;

public class SearchService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new SearchServiceBinder(this).asBinder();
    }
}
