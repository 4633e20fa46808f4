package companion.misc;

import android.content.Context;
import android.media.AudioManager;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

/**
 * The watch's requests about a ringing call ("/incomingcall"). "/incomingcall/silence_ringer"
 * silences the phone's ringer; the ringer mode and ring volume it had are kept in RingerState
 * and put back when the call ends (PhoneStateIntentService, IDLE).
 */
public class IncomingCallMessageReceiver implements MessageTargetReceiver {
    private static final String TAG = "IncomingCallMsgReceiver";
    public static final String ACTION_SILENCE_RINGER = "silence_ringer";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String action = messageContext.getAction();
        LogManager2.logMessage(TAG, "action=" + action);
        if (!ACTION_SILENCE_RINGER.equals(action)) {
            return;
        }
        AudioManager audioManager = (AudioManager) messageContext.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (!RingerState.restoreRequired) {
            // A second request while silenced keeps the first saved state.
            RingerState.savedRingerMode = audioManager.getRingerMode();
            RingerState.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        }
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            RingerState.restoreRequired = true;
        } catch (SecurityException e) {
            // Silent mode turns on Do Not Disturb, which needs the notification policy access.
            LogManager2.warn(TAG, "cannot silence the ringer", e);
        }
    }
}
