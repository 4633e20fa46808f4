package companion.misc;

import com.torsazo.speech.RecognizerParams;

/**
 * Stands in for the speech SDK's asr recognizer (plain speech recognition: the transcript), as a
 * Recognizer that asks the recognition server for the task "asr".
 */
public class AsrRecognizer extends Recognizer {
    public AsrRecognizer(RecognizerParams params) {
        super(params, "asr");
    }
}
