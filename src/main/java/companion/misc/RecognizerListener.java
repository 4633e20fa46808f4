package companion.misc;

/**
 * The events of a recognition session (RecognizerEngine), reported on the session's thread:
 * volume in dB, start of recording, partial text, silence after speech, end of speech, the result
 * or an error code (SpeechService.getErrorMessage), an idle timeout, and the end of the session.
 */
public interface RecognizerListener {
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
