package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.Process;

import com.torsazo.speech.QaControlParam;
import com.torsazo.speech.RecognitionTaskType;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.SpeechService;
import com.torsazo.speech.location.SpeechLocation;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory.RecognizerType;

import org.xiph.speex.SpeexDecoder;

import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the watch's voice sessions on SpeechService. The settings of a request (its id) are kept
 * until one of the starts takes them; a start builds the RecognizerParams and starts a feeder that
 * moves the watch's chunks from the shared queue into params.audioQueue as 16 kHz frames (speex
 * decoded, or raw 16-bit little-endian PCM). One session runs at a time: the engine's events go to
 * the SpeechCallback of the session started last. SpeechService is bound through the context of
 * the running service, as SpeechClientManager started it; calls made before the bind completes run
 * once it does, in order.
 */
public class SpeechEngine implements RecognizerListener {
    private static final String TAG = "SpeechEngine";
    private static final int SAMPLE_RATE = 16000;

    private static final SpeechEngine instance = new SpeechEngine();

    private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private final ThreadFactory threads = new NamedThreadFactory("speech-feeder", Process.THREAD_PRIORITY_AUDIO);
    private SpeechService service;
    private boolean binding;
    private volatile Request current;

    private static final class Request {
        final int id;
        SpeechLocation location;
        SpeechCallback callback;
        String model;
        String deviceId;
        String build;
        String trigger;
        String userId;
        boolean encoded;
        String band = "wb";
        int quality = 8;
        int frameSize = 70;
        int frameNumber = 3;
        volatile boolean stopping;
        volatile boolean done;

        Request(int id) {
            this.id = id;
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            List<Runnable> calls;
            synchronized (SpeechEngine.this) {
                binding = false;
                service = (SpeechService) ((SpeechService.LocalBinder) binder).getService();
                service.setRecognizerListener(SpeechEngine.this);
                calls = new ArrayList<Runnable>(pending);
                pending.clear();
            }
            for (Runnable call : calls) {
                call.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (SpeechEngine.this) {
                service = null;
            }
        }
    };

    public static SpeechEngine getInstance() {
        return instance;
    }

    private Request request(int id) {
        Request request = requests.get(id);
        if (request == null) {
            request = new Request(id);
            requests.put(id, request);
        }
        return request;
    }

    public void setLocation(int id, LocationService2.LocationValue value) {
        SpeechLocation location = new SpeechLocation();
        Location raw = value == null ? null : value.getRawLocation();
        if (raw != null) {
            location.setLocation(LatLng.fromLocation(raw));
        }
        request(id).location = location;
    }

    public void setRecognizerListener(int id, SpeechCallback callback) {
        request(id).callback = callback;
    }

    public void setModel(int id, String model) {
        request(id).model = model;
    }

    public void setWatchInfo(int id, String deviceId, String build, String trigger) {
        Request request = request(id);
        request.deviceId = deviceId;
        request.build = build;
        request.trigger = trigger;
    }

    public void setAudioFormat(int id, boolean encoded, String band, int quality) {
        Request request = request(id);
        request.encoded = encoded;
        request.band = band;
        request.quality = quality;
    }

    public void setFrameParams(int id, int frameSize, int frameNumber) {
        Request request = request(id);
        request.frameSize = frameSize;
        request.frameNumber = frameNumber;
    }

    public void setUserId(int id, String userId) {
        request(id).userId = userId;
    }

    public void startOnlyVoiceResult(int id, BlockingQueue<byte[]> chunks) {
        start(id, params(RecognitionTaskType.ONLINE, RecognizerType.ASR), chunks);
    }

    public void startWithResult(int id, String sceneId, QaControlParam qaControl, BlockingQueue<byte[]> chunks) {
        RecognizerParams params = params(RecognitionTaskType.ONLINE, RecognizerType.ONEBOX);
        params.sceneId = sceneId;
        params.qaControl = qaControl;
        start(id, params, chunks);
    }

    public void startContactOnly(int id, String grammar, BlockingQueue<byte[]> chunks) {
        RecognizerParams params = params(RecognitionTaskType.CONTACT, null);
        params.grammar = grammar;
        start(id, params, chunks);
    }

    public void startSemantic(int id, BlockingQueue<byte[]> chunks) {
        start(id, params(RecognitionTaskType.ONLINE, RecognizerType.SEMANTIC), chunks);
    }

    public void startVoiceInput(int id, BlockingQueue<byte[]> chunks) {
        start(id, params(RecognitionTaskType.ONLINE, RecognizerType.VOICE_INPUT), chunks);
    }

    private static RecognizerParams params(RecognitionTaskType task, RecognizerType type) {
        RecognizerParams params = new RecognizerParams();
        params.taskType = task;
        params.recognizerType = type;
        return params;
    }

    /**
     * Takes the request's settings into the params (settings of other ids, left by starts that
     * failed, are dropped) and starts the session once the service is bound.
     */
    private void start(final int id, final RecognizerParams params, final BlockingQueue<byte[]> chunks) {
        final Request request = request(id);
        requests.clear();
        if (request.callback == null) {
            SpeechLog.warn(TAG, "no callback for request " + id + ", session not started");
            return;
        }
        params.location = request.location;
        params.userId = request.userId;
        params.deviceId = request.deviceId;
        params.sessionId = String.valueOf(id);
        params.enableVad = true;
        params.audioQueue = new LinkedBlockingQueue<short[]>();
        params.extras.put("model", request.model);
        params.extras.put("watch_build", request.build);
        params.extras.put("trigger_type", request.trigger);
        whenBound(new Runnable() {
            @Override
            public void run() {
                Request previous = current;
                if (previous != null) {
                    previous.done = true;
                }
                current = request;
                service.startRecognition(String.valueOf(id), params);
                threads.newThread(new Feeder(request, chunks, params.audioQueue, service)).start();
            }
        });
    }

    /**
     * Ends the watch's audio: the chunks already received are still recognised.
     */
    public void stopRecord(final int id) {
        whenBound(new Runnable() {
            @Override
            public void run() {
                Request request = current;
                if (request != null && request.id == id) {
                    request.stopping = true;
                }
            }
        });
    }

    /**
     * Drops the session: no result or error reaches its callback.
     */
    public void cancelRecognizer(final int id) {
        whenBound(new Runnable() {
            @Override
            public void run() {
                Request request = current;
                if (request != null && request.id == id) {
                    request.done = true;
                    current = null;
                    service.cancelRecognition(String.valueOf(id));
                }
            }
        });
    }

    /**
     * The text of the recognizer's error code (SpeechService.getErrorMessage).
     */
    public String getErrorMessage(int error) {
        SpeechService bound = service;
        return bound != null ? bound.getErrorMessage(error) : "error " + error;
    }

    /**
     * The watch's app names, vocabulary of recognition.
     */
    public void setAppList(final String[] apps) {
        whenBound(new Runnable() {
            @Override
            public void run() {
                service.setAppList(apps);
            }
        });
    }

    private void whenBound(Runnable call) {
        synchronized (this) {
            if (service != null && service != SpeechService.getAppContext()) {
                // The service bound before was destroyed since: bind the running one.
                service = null;
                binding = false;
            }
            if (service == null) {
                pending.add(call);
                if (!binding) {
                    Context context = SpeechService.getAppContext();
                    if (context == null) {
                        SpeechLog.warn(TAG, "speech service not running, request dropped");
                        pending.clear();
                        return;
                    }
                    context = context.getApplicationContext();
                    binding = context.bindService(new Intent(context, SpeechService.class), connection,
                            Context.BIND_AUTO_CREATE);
                    if (!binding) {
                        SpeechLog.warn(TAG, "could not bind the speech service, request dropped");
                        pending.clear();
                    }
                }
                return;
            }
        }
        call.run();
    }

    /**
     * Moves one session's chunks into the recognizer's queue until the session ends; on stop it
     * passes on what is left and then ends the recognizer's audio.
     */
    private static final class Feeder implements Runnable {
        private final Request request;
        private final BlockingQueue<byte[]> chunks;
        private final BlockingQueue<short[]> frames;
        private final SpeechService service;
        private SpeexDecoder decoder;
        private int rate = SAMPLE_RATE;

        Feeder(Request request, BlockingQueue<byte[]> chunks, BlockingQueue<short[]> frames, SpeechService service) {
            this.request = request;
            this.chunks = chunks;
            this.frames = frames;
            this.service = service;
        }

        @Override
        public void run() {
            if (request.encoded) {
                // Speex modes: 0 narrowband 8 kHz, 1 wideband 16 kHz, 2 ultra-wideband 32 kHz.
                int mode = "nb".equals(request.band) ? 0 : "uwb".equals(request.band) ? 2 : 1;
                rate = 8000 << mode;
                decoder = new SpeexDecoder();
                decoder.init(mode, rate, 1, false);
                SpeechLog.debug(TAG, "speex " + request.band + " quality " + request.quality + ", "
                        + request.frameNumber + " x " + request.frameSize + " bytes a chunk");
            }
            try {
                while (!request.done) {
                    byte[] chunk = chunks.poll(50, TimeUnit.MILLISECONDS);
                    if (chunk != null) {
                        feed(chunk);
                    } else if (request.stopping) {
                        service.stopRecognition(String.valueOf(request.id));
                        return;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (StreamCorruptedException e) {
                SpeechLog.info(TAG, "undecodable audio from the watch", e);
                service.stopRecognition(String.valueOf(request.id));
            }
        }

        private void feed(byte[] chunk) throws StreamCorruptedException {
            if (decoder == null) {
                short[] pcm = new short[chunk.length / 2];
                for (int i = 0; i < pcm.length; i++) {
                    pcm[i] = (short) ((chunk[2 * i] & 0xff) | (chunk[2 * i + 1] << 8));
                }
                frames.add(pcm);
                return;
            }
            int size = request.frameSize;
            for (int f = 0; f < request.frameNumber && (f + 1) * size <= chunk.length; f++) {
                decoder.processData(chunk, f * size, size);
                short[] pcm = new short[decoder.getProcessedDataByteSize() / 2];
                decoder.getProcessedData(pcm, 0);
                frames.add(to16k(pcm));
            }
        }

        private short[] to16k(short[] pcm) {
            if (rate == SAMPLE_RATE) {
                return pcm;
            }
            short[] out = new short[(int) ((long) pcm.length * SAMPLE_RATE / rate)];
            for (int i = 0; i < out.length; i++) {
                out[i] = pcm[(int) ((long) i * rate / SAMPLE_RATE)];
            }
            return out;
        }
    }

    private SpeechCallback callback() {
        Request request = current;
        return request == null ? null : request.callback;
    }

    /** The session's callback, once: the session is over after its result or error. */
    private SpeechCallback end() {
        Request request = current;
        if (request == null || request.done) {
            return null;
        }
        request.done = true;
        return request.callback;
    }

    @Override
    public void onVolumeChanged(double volume) {
        SpeechCallback callback = callback();
        if (callback != null) {
            callback.onVolumeChanged(volume);
        }
    }

    @Override
    public void onStartRecord() {
        SpeechCallback callback = callback();
        if (callback != null) {
            callback.onStartRecord();
        }
    }

    @Override
    public void onFinish() {
        Request request = current;
        if (request != null && request.done) {
            current = null;
            request.callback.onFinish();
        }
    }

    @Override
    public void onRemoteSilenceDetected() {
        SpeechCallback callback = callback();
        if (callback != null) {
            callback.onRemoteSilenceDetected();
        }
    }

    @Override
    public void onSpeechEnd(String res) {
        SpeechCallback callback = callback();
        if (callback != null) {
            callback.onSpeechEnd(res);
        }
    }

    @Override
    public void onResult(String res) {
        SpeechCallback callback = end();
        if (callback != null) {
            callback.onResult(res);
        }
    }

    @Override
    public void onPartialResult(String fixedContent) {
        SpeechCallback callback = callback();
        if (callback != null) {
            callback.onPartialResult(fixedContent);
        }
    }

    @Override
    public void onError(int error) {
        SpeechCallback callback = end();
        if (callback != null) {
            callback.onError(error);
        }
    }

    @Override
    public void onTimeout() {
        SpeechCallback callback = callback();
        if (callback != null) {
            callback.onTimeout();
        }
    }

    @Override
    public void onReady() {
        SpeechCallback callback = callback();
        if (callback != null) {
            callback.onReady();
        }
    }
}
