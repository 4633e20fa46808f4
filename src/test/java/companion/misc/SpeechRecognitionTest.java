package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.torsazo.speech.RecognitionTaskType;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.SpeechService;
import com.torsazo.watch.apps.speech.be.TorsazoResponse;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory.RecognizerType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.RecognitionServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
    private static final String[] CONTACTS = {"alice", "bob", "carol"};

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final List<String> seen = new java.util.ArrayList<>();
    private RecognitionServerStandIn server;
    private SpeechService service;

    /** The recognition events, as "kind" or "kind:value". */
    private final RecognizerListener listener = new RecognizerListener() {
        public void onVolumeChanged(double volume) {
        }

        public void onStartRecord() {
            events.add("start");
        }

        public void onFinish() {
            events.add("finish");
        }

        public void onRemoteSilenceDetected() {
            events.add("silence");
        }

        public void onSpeechEnd(String res) {
            events.add("speechEnd");
        }

        public void onResult(String res) {
            events.add("result:" + res);
        }

        public void onPartialResult(String fixedContent) {
            events.add("partial:" + fixedContent);
        }

        public void onError(int error) {
            events.add("error:" + error);
        }

        public void onTimeout() {
            events.add("timeout");
        }

        public void onReady() {
            events.add("ready");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new RecognitionServerStandIn().start();
        // The speech client runs in the home build only (CompanionApplication.initSpeechClient).
        final Resources base = app.getResources();
        final Resources home = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == com.torsazo.companion.R.bool.is_oversea ? false : super.getBoolean(id);
            }
        };
        SpeechService homeBuild = new SpeechService() {
            @Override
            public Resources getResources() {
                return home;
            }
        };
        service = ServiceController.of(homeBuild, new Intent(app, SpeechService.class)).create().get();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    /** As SpeechClientManager initializes the service once bound. */
    private void initialize(String appKey, boolean online, boolean offline) throws Exception {
        Bundle params = new Bundle();
        params.putString("params_key_appkey", appKey);
        params.putBoolean("params_key_enable_online", online);
        params.putBoolean("params_key_enable_offline", offline);
        params.putString("params_key_work_folder", work.getRoot().getPath());
        params.putBoolean("params_key_enable_dnn_vad", true);
        params.putStringArray("params_key_contact_list", CONTACTS);
        service.enableUserInfoUpload();
        service.initialize(params);
        service.setRecognizerListener(listener);
        awaitVocabulary(List.of(CONTACTS));
    }

    private void awaitVocabulary(List<String> contacts) throws InterruptedException {
        for (int i = 0; i < 200 && !contacts.equals(server.vocabulary(app.getPackageName(), "contacts")); i++) {
            Thread.sleep(50);
        }
        assertEquals(contacts, server.vocabulary(app.getPackageName(), "contacts"));
    }

    /**
     * Queues the audio in 20 ms frames, then a second of silence; the audio ends by stopRecognition
     * (end "stop"), by the voice detector ("vad") or not at all ("none").
     */
    private void recognize(RecognitionTaskType task, RecognizerType type, short[] pcm, String end) {
        RecognizerParams params = new RecognizerParams();
        params.enableVad = "vad".equals(end);
        params.taskType = task;
        params.recognizerType = type;
        params.audioQueue = new LinkedBlockingQueue<>();
        for (int at = 0; at < pcm.length; at += 320) {
            params.audioQueue.add(java.util.Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 320)));
        }
        for (int i = 0; i < 50; i++) {
            params.audioQueue.add(new short[320]);
        }
        service.startRecognition("1", params);
        if ("stop".equals(end)) {
            service.stopRecognition("1");
        }
    }

    /** The session's result or error, skipping the other events. */
    private String outcome() throws InterruptedException {
        String event;
        while ((event = events.poll(30, TimeUnit.SECONDS)) != null) {
            seen.add(event);
            if (event.startsWith("result:") || event.startsWith("error:")) {
                return event;
            }
        }
        return null;
    }

    private String eventsWithin(long millis) throws InterruptedException {
        Thread.sleep(millis);
        return String.join(",", events);
    }

    @Test
    public void clientManagerStartsTheServiceWithTheContactsAsVocabulary() throws Exception {
        Intent intent = new Intent(app, SpeechService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SpeechService.class), service.onBind(intent));
        SpeechClientManager manager = SpeechClientManager.getInstance();
        manager.setWorkDir(work.getRoot().getPath());
        manager.init(app, "app-key", true, true);
        // The services the app's start started and bound.
        shadowOf(app).clearStartedServices();
        manager.start();
        // The contacts loader may answer before the service is bound.
        manager.setContacts(CONTACTS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isInitialized());
        assertEquals(SpeechService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        awaitVocabulary(List.of(CONTACTS));
    }

    @Test
    public void spokenCommandGivesTranscriptAndTask() throws Exception {
        initialize("app-key", true, false);
        short[] speech = SpokenInput.say("call alice");
        recognize(RecognitionTaskType.ONLINE, RecognizerType.ASR, speech, "vad");
        assertEquals("result:call alice", outcome());
        // The voice detector ended the audio after the speech.
        assertTrue(seen.toString(), seen.contains("silence"));

        recognize(RecognitionTaskType.ONLINE, RecognizerType.SEMANTIC, speech, "stop");
        String result = outcome();
        TorsazoResponse response = JSON.parseObject(result.substring("result:".length()), TorsazoResponse.class);
        assertTrue(response.isSuccess());
        assertEquals("public.call", response.getDefaultTask());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> details = (List<Map<String, Object>>) response.getDefaultParams().get("details");
        assertEquals("alice", details.get(0).get("name"));
    }

    @Test
    public void contactTaskRecognisesThroughTheOfflineContactGrammar() throws Exception {
        initialize("app-key", false, true);
        recognize(RecognitionTaskType.CONTACT, null, SpokenInput.say("carol"), "stop");
        assertEquals("result:carol", outcome());
    }

    @Test
    public void startWithoutAppKeyOrWithOnlineOffDeliversNothing() throws Exception {
        initialize(null, true, true);
        recognize(RecognitionTaskType.ONLINE, RecognizerType.ASR, new short[3200], "stop");
        initialize("app-key", false, true);
        recognize(RecognitionTaskType.ONLINE, RecognizerType.ASR, new short[3200], "stop");
        assertEquals("", eventsWithin(1500));
    }

    @Test
    public void silenceAloneIsNoSpeech() throws Exception {
        initialize("app-key", true, false);
        recognize(RecognitionTaskType.ONLINE, RecognizerType.ASR, new short[16000], "stop");
        assertEquals("error:4", outcome());
        assertEquals(app.getString(R.string.error_code_no_speech), service.getErrorMessage(4));
        assertEquals("no such error code", service.getErrorMessage(9));
    }

    @Test
    public void cancelGivesNoResult() throws Exception {
        initialize("app-key", true, false);
        recognize(RecognitionTaskType.ONLINE, RecognizerType.ASR, SpokenInput.say("call bob"), "none");
        service.cancelRecognition("1");
        String seen = eventsWithin(3000);
        assertTrue(seen, !seen.contains("result:") && !seen.contains("error:"));
    }

    @Test
    public void recordingOnlyIsAnErrorNotACrash() throws Exception {
        initialize("app-key", true, false);
        recognize(RecognitionTaskType.ONLINE, RecognizerType.RECORDING_ONLY, new short[3200], "stop");
        assertEquals("error:0", outcome());
    }
}
