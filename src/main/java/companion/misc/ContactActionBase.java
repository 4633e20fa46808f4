package companion.misc;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact action for the watch: its action code, the spoken name (url) and the contacts, which
 * ContactResponseBuilder writes as the params of the reply's data item.
 */
public abstract class ContactActionBase {
    private final ActionCodeType actionCode;
    private final String url;

    public ContactActionBase(ActionCodeType actionCode, String url) {
        this.actionCode = actionCode;
        this.url = url;
    }

    ActionCodeType getActionCode() {
        return actionCode;
    }

    /** The contacts, as the watch receives them under "details". */
    protected abstract JSONArray toJsonArray() throws JSONException;

    /** {"actionCode": name of the code, "url": spoken name, "details": contacts}. */
    JSONObject toParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("actionCode", actionCode.name());
        params.put("url", url);
        params.put("details", toJsonArray());
        return params;
    }
}
