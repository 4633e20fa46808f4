package companion.misc;

import com.torsazo.speech.RecognizerParams;

/**
 * Stands in for the speech SDK's semantic recognizer (speech understanding: a TorsazoResponse JSON
 * of the transcript's task), as a Recognizer that asks the recognition server for the task
 * "semantic".
 */
public class SemanticRecognizer extends Recognizer {
    public SemanticRecognizer(RecognizerParams params) {
        super(params, "semantic");
    }
}
