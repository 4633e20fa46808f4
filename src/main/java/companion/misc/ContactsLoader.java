package companion.misc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the phone's contacts (names and phone numbers) from the contacts provider on a worker
 * thread and hands them to the caller on the main thread. The last result is kept: getContactList()
 * gives its numbers.
 */
public class ContactsLoader {
    private static final String TAG = "ContactsLoader";

    public interface OnLoadListener {
        void onComplete(ArrayList<ContactInfo> contacts);
    }

    private static ContactsLoader sInstance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread worker;
    private Handler workerHandler;
    private ContentObserver observer;
    private volatile ArrayList<ContactInfo> contacts;

    private ContactsLoader(Context context) {
        this.context = context;
    }

    /**
     * Makes the loader of the process; a later call with another application replaces it.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance != null && sInstance.context == app) {
            return;
        }
        if (sInstance != null) {
            sInstance.release();
        }
        sInstance = new ContactsLoader(app);
    }

    public static synchronized ContactsLoader getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("ContactsLoader.init was not called");
        }
        return sInstance;
    }

    /**
     * Loads the contacts and hands them to the listener on the main thread. With useCache, a
     * result already loaded is handed back without reading the provider again.
     */
    public void load(boolean useCache, final OnLoadListener listener) {
        final ArrayList<ContactInfo> cached = contacts;
        if (useCache && cached != null) {
            deliver(listener, cached);
            return;
        }
        workerHandler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactInfo> loaded = query();
                contacts = loaded;
                deliver(listener, loaded);
            }
        });
    }

    /**
     * The phone numbers of the last load, in contact order; empty before the first load.
     */
    public ArrayList<String> getContactList() {
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<ContactInfo> current = contacts;
        if (current != null) {
            for (ContactInfo contact : current) {
                numbers.addAll(contact.getNumbers());
            }
        }
        return numbers;
    }

    /**
     * Tells the observer of every change of the contacts provider (contacts and their data); one
     * observer at a time.
     */
    public synchronized void registerObserver(ContentObserver contentObserver) {
        ContentResolver resolver = context.getContentResolver();
        if (observer != null) {
            resolver.unregisterContentObserver(observer);
        }
        observer = contentObserver;
        resolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, contentObserver);
    }

    /**
     * Stops observing, ends the worker and drops the loaded contacts.
     */
    public synchronized void release() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (worker != null) {
            worker.quitSafely();
            worker = null;
            workerHandler = null;
        }
        contacts = null;
    }

    private synchronized Handler workerHandler() {
        if (workerHandler == null) {
            worker = new HandlerThread(TAG);
            worker.start();
            workerHandler = new Handler(worker.getLooper());
        }
        return workerHandler;
    }

    private void deliver(final OnLoadListener listener, final ArrayList<ContactInfo> result) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new ArrayList<>(result));
            }
        });
    }

    /**
     * The contacts with their numbers; without access to the provider, none.
     */
    private ArrayList<ContactInfo> query() {
        Map<Long, ContactInfo> byId = new LinkedHashMap<>();
        ContentResolver resolver = context.getContentResolver();
        try {
            Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        byId.put(id, new ContactInfo(id, cursor.getString(1)));
                    }
                } finally {
                    cursor.close();
                }
            }
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ContactInfo contact = byId.get(cursor.getLong(0));
                        String number = cursor.getString(1);
                        if (contact != null && !TextUtils.isEmpty(number)) {
                            contact.addNumber(number);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (RuntimeException e) {
            // No READ_CONTACTS, or no contacts provider on this device.
            Logger3.warn(TAG, "cannot read the contacts: %s", e.toString());
        }
        return new ArrayList<>(byId.values());
    }
}
