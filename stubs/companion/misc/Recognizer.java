package companion.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.streaming.speex.SpeexBand;
import com.torsazo.be.streaming.speex.SpeexWrapper;
import com.torsazo.be.streaming.speex.SpeexWrapperMode;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.SpeechService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Stands in for the speech SDK's network recognizer (the base of its ASR, voice-input, semantic and
 * onebox recognizers): it encodes the 16 kHz PCM it is fed with SpeexWrapper (wideband, quality 8,
 * 70 bytes a 20 ms frame), posts each second of frames to the recognition server
 * (SERVER/v1/recognize, the stand-in standin.RecognitionServerStandIn), hands its partial text to
 * the listener, and on finish() posts the rest and returns the server's answer. The client is
 * named by the app's package name, under which UserInfoUploader gave the server its vocabulary.
 */
public abstract class Recognizer {
    public static final String SERVER = "https://speech.vendor.example";

    private static final int FRAMES_PER_POST = 50;

    public interface Listener {
        void onPartialResult(String text);
    }

    /** A failure with the SDK's error code (SpeechService.getErrorMessage). */
    public static class RecognitionException extends Exception {
        public final int code;

        public RecognitionException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final String task;
    private final String session;
    private final SpeexWrapper encoder = new SpeexWrapper(SpeexBand.WIDEBAND, 8, SpeexWrapperMode.ENCODE);
    private final short[] frame = new short[encoder.GetInputFrameSize()];
    private final byte[] encoded = new byte[encoder.GetOutputFrameSize() * 2];
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int filled;
    private int frames;
    private int seq;
    private Listener listener;

    protected Recognizer(RecognizerParams params, String task) {
        this.task = task;
        this.session = params.sessionId != null ? params.sessionId : UUID.randomUUID().toString();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void feed(short[] pcm) throws RecognitionException {
        for (short sample : pcm) {
            frame[filled++] = sample;
            if (filled == frame.length) {
                encodeFrame();
                if (frames == FRAMES_PER_POST) {
                    JSONObject answer = post(false);
                    if (listener != null) {
                        listener.onPartialResult(answer.getString("text"));
                    }
                }
            }
        }
    }

    /**
     * Sends what is left, the last frame padded with silence, and returns the server's result.
     */
    public String finish() throws RecognitionException {
        try {
            if (filled > 0) {
                java.util.Arrays.fill(frame, filled, frame.length, (short) 0);
                encodeFrame();
            }
            return post(true).getString("result");
        } finally {
            encoder.delete();
        }
    }

    /**
     * Tells the server to drop the session; a failure to reach it is only logged.
     */
    public void cancel() {
        encoder.delete();
        try {
            request("/v1/cancel?session=" + URLEncoder.encode(session, "UTF-8"), new byte[0]);
        } catch (IOException e) {
            SpeechLog.info("[SpeechSDK]Recognizer", "cancel not delivered", e);
        }
    }

    private void encodeFrame() {
        int n = encoder.Encode(frame, encoded, frame.length);
        pending.write(encoded, 0, n);
        filled = 0;
        frames++;
    }

    private JSONObject post(boolean last) throws RecognitionException {
        JSONObject answer;
        try {
            String query = "/v1/recognize?session=" + URLEncoder.encode(session, "UTF-8") + "&task=" + task
                    + "&seq=" + seq++ + "&last=" + last + "&frame=" + encoder.GetOutputFrameSize();
            answer = JSON.parseObject(request(query, pending.toByteArray()));
        } catch (IOException e) {
            throw new RecognitionException(RecognizerEngine.ERROR_NETWORK, e.toString());
        } finally {
            pending.reset();
            frames = 0;
        }
        if ("error".equals(answer.getString("status"))) {
            throw new RecognitionException(answer.getIntValue("code"), answer.getString("message"));
        }
        return answer;
    }

    private static String request(String pathAndQuery, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + pathAndQuery).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "audio/speex");
            connection.setRequestProperty("X-Client", client());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("recognition server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    static String client() {
        return SpeechService.getAppContext() == null ? "" : SpeechService.getAppContext().getPackageName();
    }
}
