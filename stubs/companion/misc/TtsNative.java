package companion.misc;

/**
 * Stands in for the speech SDK's native offline TTS engine (library "tts", whose load SpeechService
 * already treats as optional). Plain stand-in: it only keeps the data folder it is given.
 */
public class TtsNative {
    private static volatile String dataDir;

    public static void initialize(String dir) {
        dataDir = dir;
    }
}
