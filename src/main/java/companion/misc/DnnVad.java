package companion.misc;

import com.torsazo.be.speech.vad.jni.DnnVoiceDetector;
import com.torsazo.be.speech.vad.jni.VoiceEventInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Facade over DnnVoiceDetector. init() reads the speech and silence thresholds (milliseconds) from
 * the unpacked vadconfig archive; each recognition session then takes a detector configured with
 * them from newDetector().
 */
public class DnnVad {
    public static final String CONFIG_FILE = "vad.conf";

    private static volatile String modelDir;
    private static volatile int speechThreshold;
    private static volatile int silenceThreshold;

    public static synchronized void init(String dir) throws IOException {
        Properties config = new Properties();
        InputStream in = new FileInputStream(new File(dir, CONFIG_FILE));
        try {
            config.load(in);
        } finally {
            in.close();
        }
        speechThreshold = threshold(config, "speech_threshold");
        silenceThreshold = threshold(config, "silence_threshold");
        modelDir = dir;
    }

    /**
     * A started detector that reports to the handler; the caller ends and deletes it after the
     * session.
     */
    public static DnnVoiceDetector newDetector(VoiceEventInterface handler) {
        if (modelDir == null) {
            throw new IllegalStateException("DnnVad.init has not run");
        }
        DnnVoiceDetector detector = new DnnVoiceDetector(modelDir);
        detector.SetSpeechThreshold(speechThreshold);
        detector.SetSilenceThreshold(silenceThreshold);
        detector.SetVoiceEventHandler(handler);
        detector.StartProcessing();
        return detector;
    }

    private static int threshold(Properties config, String key) throws IOException {
        String value = config.getProperty(key);
        if (value == null) {
            throw new IOException("vad config lacks " + key);
        }
        return Integer.parseInt(value.trim());
    }
}
