package companion.misc;

import com.torsazo.watch.apps.speech.be.TorsazoResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a contact action as a successful TorsazoResponse:
 * {"status": "success", "content": {"task": ..., "data": [{"type": "contact", "params": ...}]}}.
 * The task follows the action code (CALL public.call, SMS public.sms, VOICE_ACTIONS public.name).
 */
public class ContactResponseBuilder {
    private static final String TAG = "ContactResponseBuilder";

    private final ContactActionBase action;

    public ContactResponseBuilder(ContactActionBase action) {
        this.action = action;
    }

    public String build() {
        try {
            JSONObject item = new JSONObject();
            item.put("type", "contact");
            item.put("params", action.toParams());
            JSONObject content = new JSONObject();
            content.put("task", taskOf(action));
            content.put("data", new JSONArray().put(item));
            JSONObject response = new JSONObject();
            response.put("status", TorsazoResponse.Status.SUCCESS.status);
            response.put("content", content);
            return response.toString();
        } catch (JSONException e) {
            LogUtil.log(TAG, "cannot write the contact result", e);
            return TorsazoResponse.createErrorResponse().toString();
        }
    }

    private static String taskOf(ContactActionBase action) {
        switch (action.getActionCode()) {
            case CALL:
                return "public.call";
            case SMS:
                return "public.sms";
            default:
                return "public.name";
        }
    }
}
