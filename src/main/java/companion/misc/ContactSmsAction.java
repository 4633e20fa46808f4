/*
 * Builds the JSON array of matched contacts for an sms action. The message body goes to the base
 * class along with the action code and url. Each bean becomes one object with name, number,
 * pinyin, id and phone type.
 */
package companion.misc;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS action carrying the matched contacts as a JSON array and the message body.
 */
public class ContactSmsAction extends SmsContactActionBase {
    private static final String TAG = ContactSmsAction.class.getSimpleName();

    private ArrayList<ContactBean> contactBeans = null;

    /**
     * Only null is rejected, with a RuntimeException. An empty list is kept and yields an empty
     * array.
     */
    public ContactSmsAction(ArrayList<ContactBean> contactBeans, ActionCodeType actionCode,
                            String url, String body) {
        super(actionCode, url, body);
        this.contactBeans = contactBeans;
        if (this.contactBeans == null) {
            throw new RuntimeException(TAG + "mContactBeans is null");
        }
    }

    @Override
    protected JSONArray toJsonArray() throws JSONException {
        JSONArray jArray = new JSONArray();
        JSONObject json = null;
        for(ContactBean bean : contactBeans) {
           json = toContactJson(bean);
            if(json != null) {
                jArray.put(json);
            }
        }
        return jArray;
    }

    /**
     * Any exception while reading the bean, including a null entry, is logged and returns null;
     * toJsonArray then skips that bean. Id and phone type become strings via String.valueOf, so 3
     * is stored as "3".
     */
    private JSONObject toContactJson(ContactBean bean) {
        JSONObject jSon = null;
        try {
            jSon = new JSONObject();
            jSon.put("name", bean.name);
            jSon.put("phoneNumber", bean.phoneNumber);
            jSon.put("pinyin", bean.pinyin);
            jSon.put("contactId", String.valueOf(bean.contactId));
            jSon.put("phoneType", String.valueOf(bean.phoneType));
        } catch (Exception e) {
            LogUtil.log(TAG, e.toString());
            jSon = null;
        }
        return jSon;
    }
}
