package companion.misc;

/**
 * The events of one watch voice session, as SpeechEngine relays them from the recognizer: volume in
 * dB, start of recording, partial text, silence after speech, end of speech, the result or an error
 * code (SpeechEngine.getErrorMessage), an idle timeout, and the end of the session.
 */
public interface SpeechCallback {
    void onVolumeChanged(double volume);

    void onStartRecord();

    void onFinish();

    void onRemoteSilenceDetected();

    void onSpeechEnd(String res);

    void onResult(String res);

    void onPartialResult(String fixedContent);

    void onError(int error);

    void onTimeout();

    void onReady();
}
