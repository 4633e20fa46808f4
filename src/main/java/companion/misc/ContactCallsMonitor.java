/*
 * Watches the contacts and call log providers and, once changes settle, starts the matching sync
 * in ContactUpdateService. Each observer's onChange drops any pending message of its kind and
 * posts a new one five seconds later. As a result, a burst of changes gives one sync per kind, run
 * on the main looper through handleMessage. The singleton holds the application context, and
 * nothing is watched until registerObservers is called.
 */
package companion.misc;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.torsazo.companion.contacts.ContactUpdateService;

public class ContactCallsMonitor implements Handler.Callback {
    private static final String TAG = "ContactCallsMonitor";

    private static final int MESSAGE_WHAT_CONTACT = 1;
    private static final int MESSAGE_WHAT_CALLS = 2;

    private static final int DELAY_TIME = 5 * 1000;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ContactCallsMonitor instance;
    private Handler handler;

    private Context context;

    private ContactCallsMonitor(Context context) {
        // The application context keeps the singleton from holding an Activity for its lifetime.
        this.context = context.getApplicationContext();
        // Observers dispatch onChange through this handler, so both the callbacks and
        // handleMessage run on the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Only the first call's context is used; later calls ignore their argument.
     */
    public static ContactCallsMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (ContactCallsMonitor.class) {
                if (instance == null) {
                    instance = new ContactCallsMonitor(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each call registers another pair of observers. Duplicates still collapse into one sync per
     * kind, because they share the same message codes.
     */
    @SuppressWarnings("deprecation")
    public void registerObservers() {
        ContentObserver  contactObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (LogManager2.isLoggable()) {
                    LogManager2.log(TAG, "contactObserver onChange");
                }

                // Debounce example: changes at 0 s and 3 s cancel the first message, so a single
                // sync runs at 8 s.
                handler.removeMessages(MESSAGE_WHAT_CONTACT);
                handler.sendEmptyMessageDelayed(MESSAGE_WHAT_CONTACT, DELAY_TIME);
            }
        };
        // notifyForDescendants is true, so changes under child URIs of the contacts URI also
        // trigger.
        this.context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);

        ContentObserver callsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (LogManager2.isLoggable()) {
                    LogManager2.log(TAG, "callObserver onChange");
                }

                handler.removeMessages(MESSAGE_WHAT_CALLS);
                handler.sendEmptyMessageDelayed(MESSAGE_WHAT_CALLS, DELAY_TIME);
            }
        };

        this.context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callsObserver);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (LogManager2.isLoggable()) {
            LogManager2.log(TAG, "handle message: " + msg);
        }
        // Returning false for an unknown what lets Handler fall back to its own handleMessage.
        boolean handled = true;
        if (msg.what == MESSAGE_WHAT_CONTACT) {
            ContactUpdateService.startContactsSync(context, "contacts_change");
        } else if (msg.what == MESSAGE_WHAT_CALLS) {
            ContactUpdateService.startCallsSync(context, "calls_change");
        } else {
            handled = false;
        }
        return handled;
    }
}
