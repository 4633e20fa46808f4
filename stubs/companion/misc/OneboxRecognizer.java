package companion.misc;

import com.torsazo.speech.RecognizerParams;

/**
 * Stands in for the speech SDK's onebox recognizer (speech search: a TorsazoResponse JSON of the
 * transcript's task), as a Recognizer that asks the recognition server for the task "onebox".
 */
public class OneboxRecognizer extends Recognizer {
    public OneboxRecognizer(RecognizerParams params) {
        super(params, "onebox");
    }
}
