package companion.misc;

import android.os.Process;

import com.torsazo.be.speech.vad.jni.DnnVoiceDetector;
import com.torsazo.be.speech.vad.jni.VoiceEventInterface;
import com.torsazo.speech.RecognitionTaskType;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs one recognition session at a time on its own thread. The session reads 16 kHz 16-bit PCM
 * from params.audioQueue, reports its volume, feeds the voice detector when params.enableVad is set
 * (silence after speech ends the audio), and feeds the online recognizer of params.recognizerType
 * (ONLINE) or collects the audio for the offline grammar recognizer (OFFLINE, CONTACT). The audio
 * ends on stop(), on silence, or when no audio arrives for params.timeoutMs (10 s when unset);
 * then the listener gets onSpeechEnd and the result or an error code. cancel() drops the session
 * without a result.
 */
public class RecognizerEngine {
    private static final String TAG = "[SpeechSDK]RecognizerEngine";

    public static final int ERROR_SYSTEM = 0;
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_NO_SPEECH = 4;

    private static final long DEFAULT_IDLE_MS = 10000L;

    private final ThreadFactory threads = new NamedThreadFactory("recognizer", Process.THREAD_PRIORITY_AUDIO);
    private volatile RecognizerListener listener;
    private Session session;

    public void setRecognizerListener(RecognizerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a session, cancelling the one running. Without a listener nothing would hear the
     * session, so none starts.
     */
    public synchronized void start(RecognizerParams params) {
        if (session != null) {
            session.cancelled = true;
        }
        RecognizerListener target = listener;
        if (target == null) {
            SpeechLog.warn(TAG, "no recognizer listener, recognition not started");
            session = null;
            return;
        }
        session = new Session(params, target);
        threads.newThread(session).start();
    }

    /**
     * Ends the audio: what is queued is still recognized.
     */
    public synchronized void stop() {
        if (session != null) {
            session.audioEnded = true;
        }
    }

    public synchronized void cancel() {
        if (session != null) {
            session.cancelled = true;
            session = null;
        }
    }

    private static final class Session implements Runnable {
        private final RecognizerParams params;
        private final RecognizerListener listener;
        volatile boolean audioEnded;
        volatile boolean cancelled;
        private Recognizer online;
        private DnnVoiceDetector detector;
        private VoiceEventInterface vadEvents;
        private short[] audio = new short[16000];
        private int samples;
        private String partial = "";

        Session(RecognizerParams params, RecognizerListener listener) {
            this.params = params;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                if (params.audioQueue == null || params.taskType == null) {
                    throw new IllegalArgumentException("no audio queue or task type");
                }
                if (params.taskType == RecognitionTaskType.ONLINE) {
                    online = OnlineRecognizerFactory.create(params.recognizerType, params);
                    if (online == null) {
                        throw new IllegalArgumentException("no online recognizer for " + params.recognizerType);
                    }
                    online.setListener(new Recognizer.Listener() {
                        @Override
                        public void onPartialResult(String text) {
                            partial = text;
                            if (!cancelled) {
                                listener.onPartialResult(text);
                            }
                        }
                    });
                }
                if (params.enableVad) {
                    startDetector();
                }
                listener.onReady();
                listener.onStartRecord();
                readAudio();
                if (cancelled) {
                    return;
                }
                listener.onSpeechEnd(partial);
                String result = online != null ? online.finish() : recognizeOffline();
                if (!cancelled) {
                    listener.onResult(result);
                    listener.onFinish();
                }
            } catch (Recognizer.RecognitionException e) {
                fail(e.code, e);
            } catch (InterruptedException e) {
                cancelled = true;
            } catch (Exception e) {
                fail(ERROR_SYSTEM, e);
            } finally {
                if (detector != null) {
                    detector.EndProcessing();
                    detector.delete();
                    vadEvents.delete();
                }
                if (online != null && cancelled) {
                    online.cancel();
                }
            }
        }

        private void fail(int code, Exception e) {
            SpeechLog.info(TAG, "recognition failed with " + code, e);
            if (!cancelled) {
                listener.onError(code);
                listener.onFinish();
            }
        }

        private void startDetector() {
            vadEvents = new VoiceEventInterface() {
                @Override
                public void OnSilenceDetected(int activePosition) {
                    listener.onRemoteSilenceDetected();
                    audioEnded = true;
                }
            };
            try {
                detector = DnnVad.newDetector(vadEvents);
            } catch (IllegalStateException e) {
                // The service was initialized without the voice detector: the session runs until
                // stop() instead.
                SpeechLog.warn(TAG, "voice detector not ready: " + e.getMessage());
                vadEvents.delete();
            }
        }

        private void readAudio() throws Exception {
            long idleMs = params.timeoutMs > 0 ? params.timeoutMs : DEFAULT_IDLE_MS;
            long lastAudio = System.currentTimeMillis();
            while (!cancelled && !audioEnded) {
                short[] frame = params.audioQueue.poll(50, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    lastAudio = System.currentTimeMillis();
                    process(frame);
                } else if (System.currentTimeMillis() - lastAudio >= idleMs) {
                    listener.onTimeout();
                    audioEnded = true;
                }
            }
            // Audio queued before the end still belongs to the utterance.
            short[] frame;
            while (!cancelled && (frame = params.audioQueue.poll()) != null) {
                process(frame);
            }
        }

        private void process(short[] frame) throws Exception {
            double sum = 0;
            for (short sample : frame) {
                sum += (double) sample * sample;
            }
            double rms = frame.length == 0 ? 0 : Math.sqrt(sum / frame.length);
            listener.onVolumeChanged(20 * Math.log10(Math.max(rms, 1)));
            if (detector != null && !audioEnded) {
                byte[] bytes = new byte[frame.length * 2];
                for (int i = 0; i < frame.length; i++) {
                    bytes[2 * i] = (byte) frame[i];
                    bytes[2 * i + 1] = (byte) (frame[i] >> 8);
                }
                detector.ProcessSpeechFrameAsByte(bytes, bytes.length);
            }
            if (online != null) {
                online.feed(frame);
            } else {
                if (samples + frame.length > audio.length) {
                    audio = Arrays.copyOf(audio, Math.max(audio.length * 2, samples + frame.length));
                }
                System.arraycopy(frame, 0, audio, samples, frame.length);
                samples += frame.length;
            }
        }

        private String recognizeOffline() throws IOException, Recognizer.RecognitionException {
            String text = OfflineRecognizer.getInstance().recognize(Arrays.copyOf(audio, samples),
                    params.taskType == RecognitionTaskType.CONTACT);
            if (text.isEmpty()) {
                throw new Recognizer.RecognitionException(ERROR_NO_SPEECH, "nothing recognized");
            }
            return text;
        }
    }
}
