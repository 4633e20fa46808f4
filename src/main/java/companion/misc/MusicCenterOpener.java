/*
 * Opens the music center activity when a message arrives on the path "/music_player/ui/open" and
 * ignores messages on every other path.
 */
package companion.misc;

import android.content.Intent;

import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

public class MusicCenterOpener implements MessageTargetReceiver {
    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        if ("/music_player/ui/open".equals(context.getMessageEvent().getPath())) {
            Logger.withTag("music.msg.receiver").d("Request start music center activity");
            Intent intent = new Intent(context.getContext(), MusicCenterActivity.class);
            // getContext() is not known to be an Activity, and Android requires NEW_TASK when
            // starting an activity from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getContext().startActivity(intent);
        }
    }
}
