package companion.misc;

import com.torsazo.speech.RecognizerParams;

/**
 * Stands in for the speech SDK's voice_input recognizer (dictation for text input: the
 * transcript), as a Recognizer that asks the recognition server for the task "voice_input".
 */
public class VoiceInputRecognizer extends Recognizer {
    public VoiceInputRecognizer(RecognizerParams params) {
        super(params, "voice_input");
    }
}
