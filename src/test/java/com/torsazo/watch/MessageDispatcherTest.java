package com.torsazo.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.torsazo.android.wearable.internal.DataItemParcelable;
import com.torsazo.android.wearable.internal.MessageEventHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import companion.misc.DataChangedEvent;
import companion.misc.DataEvent;
import companion.misc.DataItem;

/** Watch messages and data events reach the app's receivers as DataLayerListenerService hands them on. */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<MessageDispatcher.MessageContext> received = new ArrayList<>();
    private final MessageTargetReceiver recorder = new MessageTargetReceiver() {
        @Override
        public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
            received.add(messageContext);
        }
    };

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/companion");
    }

    private void dispatch(String path, String payload) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node",
                path, payload.getBytes(StandardCharsets.UTF_8)), context);
    }

    @Test
    public void messagesGoToTheReceiverWhosePrefixMatchesThePathOrItsActionForm() {
        MessageDispatcher.registerReceiver("/companion", recorder);

        dispatch("/companion/x", "{\"version\":\"2.1\"}");
        dispatch("/action/companion/x", "");
        dispatch("/unknown/x", "{}");

        assertEquals(2, received.size());
        MessageDispatcher.MessageContext first = received.get(0);
        assertEquals("/companion/x", first.getMessageEvent().getPath());
        assertEquals(context, first.getContext());
        assertEquals("x", first.getAction());
        assertEquals("2.1", first.getParam().getString("version"));
        assertEquals("/action/companion/x", received.get(1).getMessageEvent().getPath());
        // An empty payload has no parameters.
        assertNull(received.get(1).getParam().getString("version"));
    }

    @Test
    public void aPayloadThatIsNotAJsonObjectGivesNoParameters() {
        MessageDispatcher.registerReceiver("/companion", recorder);
        dispatch("/companion/find_phone", "true,{");
        assertNull(received.get(0).getParam().get("find_phone"));
    }

    @Test
    public void aWatchMediaCommandReachesThePlayerOnlyWhileTheRelayRuns() {
        // The watch's connect and disconnect, as DataLayerListenerService reports them.
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        TransmitionClient.getInstance().setIsConnected(true);
        dispatch("/media_control", "next");
        dispatch("/media_control", "rewind");
        TransmitionClient.getInstance().setIsConnected(false);
        dispatch("/media_control", "play_pause");

        List<KeyEvent> keys = audio.getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
    }

    @Test
    public void dataEventsSkipReceiversThatCannotHandleTheirUri() {
        final List<String> handledBy = new ArrayList<>();
        DataEventTargetReceiver calendar = receiver("/calendar", "calendar", handledBy);
        DataEventTargetReceiver recorderItems = receiver("/recorder", "recorder", handledBy);
        DataEventDispatcher.registerReceiver(calendar);
        DataEventDispatcher.registerReceiver(recorderItems);
        try {
            DataEventDispatcher.dispatchDataEvent(new DataChangedEvent(
                    event("wear://watch-node/calendar/events")), context);
        } finally {
            DataEventDispatcher.removeReceiver(calendar);
            DataEventDispatcher.removeReceiver(recorderItems);
        }
        assertEquals(Arrays.asList("calendar"), handledBy);
    }

    private static DataEventTargetReceiver receiver(final String prefix, final String name,
            final List<String> handledBy) {
        return new DataEventTargetReceiver() {
            @Override
            public boolean canHandleDataEvent(Uri uri) {
                return uri.getPath().startsWith(prefix);
            }

            @Override
            public void handleDataEvent(DataEvent dataEvent) {
                handledBy.add(name);
            }
        };
    }

    private static DataEvent event(String uri) {
        final DataItem item = new DataItemParcelable(1, Uri.parse(uri), null, new byte[0]);
        return new DataEvent() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public int getType() {
                return 1;
            }
        };
    }
}
