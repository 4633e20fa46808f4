package companion.misc;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

/**
 * A contact action that carries nothing beyond the code, the spoken name and the contacts.
 */
public abstract class SimpleContactActionBase extends ContactActionBase {
    public SimpleContactActionBase(ActionCodeType actionCode, String url) {
        super(actionCode, url);
    }
}
