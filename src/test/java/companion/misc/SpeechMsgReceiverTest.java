package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.be.streaming.speex.SpeexBand;
import com.torsazo.be.streaming.speex.SpeexWrapper;
import com.torsazo.be.streaming.speex.SpeexWrapperMode;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.speech.SpeechService;
import com.torsazo.watch.MessageDispatcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.FakeWatch;
import testing.WatchLink;
import standin.RecognitionServerStandIn;

/**
 * The watch's voice sessions: "/speech/..." messages through MessageDispatcher to SpeechMsgReceiver
 * (registered as CompanionApplication.registerWearMessageReceiver does), recognised by the bound
 * SpeechService against the recognition server stand-in, answered to the connected FakeWatch.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechMsgReceiverTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final String[] CONTACTS = {"alice", "bob", "carol"};

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private RecognitionServerStandIn server;
    private ServiceController<WearableService> wearable;
    private SpeechService speech;
    private int requestId = 1;

    @Before
    public void setUp() throws Exception {
        wearable = WatchLink.connect(app, watch, WATCH);

        // The speech service as SpeechClientManager starts it in the home build, with the contacts.
        server = new RecognitionServerStandIn().start();
        final Resources base = app.getResources();
        final Resources home = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == com.torsazo.companion.R.bool.is_oversea ? false : super.getBoolean(id);
            }
        };
        speech = ServiceController.of(new SpeechService() {
            @Override
            public Resources getResources() {
                return home;
            }
        }, new Intent(app, SpeechService.class)).create().get();
        Intent speechBind = new Intent(app, SpeechService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(speechBind,
                new ComponentName(app, SpeechService.class), speech.onBind(speechBind));
        Bundle params = new Bundle();
        params.putString("params_key_appkey", "app-key");
        params.putBoolean("params_key_enable_online", true);
        params.putString("params_key_work_folder", work.getRoot().getPath());
        params.putBoolean("params_key_enable_dnn_vad", true);
        params.putStringArray("params_key_contact_list", CONTACTS);
        speech.enableUserInfoUpload();
        speech.initialize(params);
        awaitVocabulary("contacts", Arrays.asList(CONTACTS));
    }

    @After
    public void tearDown() {
        speech.onDestroy();
        server.stop();
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private void awaitVocabulary(String type, List<String> expected) throws InterruptedException {
        for (int i = 0; i < 200 && !expected.equals(server.vocabulary(app.getPackageName(), type)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(expected, server.vocabulary(app.getPackageName(), type));
    }

    private void send(String path, byte[] data) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(requestId, WATCH_NODE, path, data), app);
    }

    private void start(String json) {
        requestId++;
        send("/speech/start_record", json.getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The watch's audio: speex WB quality 8, 3 x 70 bytes a chunk, or raw 16-bit PCM. */
    private void sendAudio(short[] pcm, boolean encoded) {
        SpeexWrapper encoder = new SpeexWrapper(SpeexBand.WIDEBAND, 8, SpeexWrapperMode.ENCODE);
        byte[] chunk = new byte[encoded ? 210 : 1920];
        int at = 0;
        short[] frame = new short[320];
        byte[] encoded70 = new byte[200];
        for (int f = 0; f + 320 <= pcm.length; f += 320) {
            System.arraycopy(pcm, f, frame, 0, 320);
            if (encoded) {
                int n = encoder.Encode(frame, encoded70, 320);
                System.arraycopy(encoded70, 0, chunk, at, n);
                at += n;
            } else {
                for (short s : frame) {
                    chunk[at++] = (byte) s;
                    chunk[at++] = (byte) (s >> 8);
                }
            }
            if (at == chunk.length) {
                send("/speech/audio", chunk.clone());
                at = 0;
            }
        }
        encoder.delete();
    }

    /** The speech messages the watch got within the time, ending at the first result or error. */
    private List<String> speechMessages(long millis) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            paths.clear();
            for (MessageProto.MessageData message : watch.getMessages()) {
                String path = message.getPath();
                if (path.startsWith("/speech/")) {
                    paths.add(path);
                    if (path.equals("/speech/on_result") || path.equals("/speech/on_error")) {
                        return paths;
                    }
                }
            }
            Thread.sleep(20);
        }
        return paths;
    }

    private String payload(String path) {
        MessageProto.MessageData message = watch.awaitMessage(path, 0);
        assertNotNull(path, message);
        return new String(message.getPayload(), StandardCharsets.UTF_8);
    }

    private String result() {
        MessageProto.MessageData message = watch.awaitMessage("/speech/on_result", 0);
        assertNotNull("no result", message);
        return new String(GzipUtils2.decompress(message.getPayload()), StandardCharsets.UTF_8);
    }

    @Test
    public void encodedSpeechThenStopGivesTheGzippedResult() throws Exception {
        start("{\"startMode\":\"start_mode_only_voice_result\",\"encoded\":true}");
        sendAudio(SpokenInput.say("call alice"), true);
        send("/speech/stop_record", new byte[1]);

        List<String> paths = speechMessages(30000);
        assertTrue(paths.toString(), paths.contains("/speech/on_result"));
        assertEquals("call alice", result());
    }

    @Test
    public void silenceAfterSpeechStopsTheWatchBeforeTheResult() throws Exception {
        start("{\"startMode\":\"start_mode_only_voice_result\",\"encoded\":true}");
        short[] speech = SpokenInput.say("call bob");
        short[] withSilence = Arrays.copyOf(speech, speech.length + 32000);
        sendAudio(withSilence, true);

        List<String> paths = speechMessages(30000);
        assertTrue(paths.toString(), paths.indexOf("/speech/on_stop_record") >= 0);
        assertTrue(paths.toString(), paths.indexOf("/speech/on_stop_record") < paths.indexOf("/speech/on_result"));
        assertEquals("call bob", result());
    }

    @Test
    public void rawPcmIsRecognisedToo() throws Exception {
        start("{\"startMode\":\"start_mode_only_voice_result\",\"encoded\":false}");
        sendAudio(SpokenInput.say("call carol"), false);
        send("/speech/stop_record", new byte[1]);

        speechMessages(30000);
        assertEquals("call carol", result());
    }

    @Test
    public void silenceAloneIsTheNoSpeechError() throws Exception {
        start("{\"startMode\":\"start_mode_only_voice_result\",\"encoded\":true}");
        sendAudio(new short[16000], true);
        send("/speech/stop_record", new byte[1]);

        List<String> paths = speechMessages(30000);
        assertTrue(paths.toString(), paths.contains("/speech/on_error"));
        assertEquals(app.getString(R.string.error_code_no_speech), payload("/speech/on_error"));
    }

    @Test
    public void unparsableStartRecordStartsNoSession() throws Exception {
        start("{startMode:");
        sendAudio(SpokenInput.say("call alice"), true);
        send("/speech/stop_record", new byte[1]);

        assertEquals("[]", speechMessages(2500).toString());
    }

    @Test
    public void cancelGivesNoResult() throws Exception {
        start("{\"startMode\":\"start_mode_only_voice_result\",\"encoded\":true}");
        sendAudio(SpokenInput.say("call alice"), true);
        send("/speech/cancel", new byte[1]);
        send("/speech/stop_record", new byte[1]);

        List<String> paths = speechMessages(2500);
        assertTrue(paths.toString(), !paths.contains("/speech/on_result") && !paths.contains("/speech/on_error"));
    }

    @Test
    public void appListFromTheWatchReachesTheRecognitionVocabulary() throws Exception {
        SpeechEngine.getInstance().setAppList(new String[] {"Music", "Weather"});
        awaitVocabulary("apps", Arrays.asList("Music", "Weather"));
    }
}
