/*
 * Turns telephony call-state callbacks into starts of PhoneStateIntentService, passing the
 * matching EXTRA_STATE value as the "state" extra and, while ringing, the caller's number. It
 * shares the static outgoingCall flag with PhoneStateBroadcastReceiver, reading it on every
 * callback and clearing it when the line goes idle.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torsazo.watch.apps.call.PhoneStateBroadcastReceiver;
import com.torsazo.watch.apps.call.PhoneStateIntentService;

public class CallStateDispatcher extends PhoneStateListener {
    private Context context;

    public CallStateDispatcher(Context c) {
        context = c;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        LogManager2.debug("TicPhoneStateListener", "state=" + state
                + " incomingNumber=" + incomingNumber);
        if (PhoneStateBroadcastReceiver.outgoingCall) {
            LogManager2.debug("TicPhoneStateListener", "has outgoing call now");
            long version = AppPrefs.getWatchVersion();
            LogManager2.debug("TicPhoneStateListener", "current watch version number is " + version);
            // A stored version of 0 is let through, but any other watch version below 44000 drops
            // the whole callback while an outgoing call is flagged, so neither the service start
            // nor the flag reset happens.
            if (version != 0 && version < 44000) {
                return;
            }
        }

        Intent intent = new Intent(context, PhoneStateIntentService.class);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle ends every call, so the outgoing flag is cleared here, before the service
                // is told.
                PhoneStateBroadcastReceiver.outgoingCall = false;
                intent.putExtra("state", TelephonyManager.EXTRA_STATE_IDLE);
                context.startService(intent);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                intent.putExtra("state", TelephonyManager.EXTRA_STATE_RINGING);
                intent.putExtra("incoming_number", incomingNumber);
                context.startService(intent);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                intent.putExtra("state", TelephonyManager.EXTRA_STATE_OFFHOOK);
                context.startService(intent);
                break;
            // Unknown states start no service, and the prepared intent is discarded.
            default:
                break;
        }
    }
}
