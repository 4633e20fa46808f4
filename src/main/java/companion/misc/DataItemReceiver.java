package companion.misc;

import android.net.Uri;

import com.torsazo.watch.DataEventTargetReceiver;

/**
 * The data receiver CompanionApplication registers at start. Every watch data item the app needs
 * has a receiver or listener of its own (WearDataEventReceiver takes the watch's info item), so this
 * one declines every URI, as MainActivity's receiver does.
 */
public class DataItemReceiver implements DataEventTargetReceiver {

    @Override
    public boolean canHandleDataEvent(Uri uri) {
        return false;
    }

    @Override
    public void handleDataEvent(DataEvent dataEvent) {
    }
}
