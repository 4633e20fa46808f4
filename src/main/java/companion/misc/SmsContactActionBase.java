package companion.misc;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact action that also carries the message body, written as "content" (left out when null).
 */
public abstract class SmsContactActionBase extends ContactActionBase {
    private final String body;

    public SmsContactActionBase(ActionCodeType actionCode, String url, String body) {
        super(actionCode, url);
        this.body = body;
    }

    @Override
    JSONObject toParams() throws JSONException {
        return super.toParams().put("content", body);
    }
}
