package companion.misc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import java.nio.charset.StandardCharsets;

/**
 * Relays the watch's media commands to the phone's active player while the watch is connected.
 * Started, it takes the messages on PATH, whose payload is one of the commands below in UTF-8,
 * and dispatches the matching media key (down and up) through AudioManager. Stopped, it takes
 * none.
 */
public class MediaControlTransporter implements MessageTargetReceiver {
    private static final String TAG = "MediaControlTransporter";
    public static final String PATH = "/media_control";
    public static final String PLAY_PAUSE = "play_pause";
    public static final String NEXT = "next";
    public static final String PREVIOUS = "previous";

    private final Context mContext;

    public MediaControlTransporter(Context context) {
        this.mContext = context;
    }

    public void start() {
        MessageDispatcher.registerReceiver(PATH, this);
    }

    public void stop() {
        MessageDispatcher.removeReceiver(PATH);
    }

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        byte[] data = messageContext.getMessageEvent().getData();
        String command = data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
        int keyCode;
        if (PLAY_PAUSE.equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        } else if (NEXT.equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
        } else if (PREVIOUS.equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        } else {
            Log.w(TAG, "unknown media command: " + command);
            return;
        }
        // The context given at construction, else the one the message was delivered in.
        Context context = mContext != null ? mContext : messageContext.getContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
