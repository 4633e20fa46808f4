/*
 * Turns a list of contact beans into the JSON array a call action carries. The action code and url
 * go to the base class, and toJsonArray builds the array from the list each time it is called.
 */
package companion.misc;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call action carrying the matched contacts as a JSON array.
 */
public class ContactCallAction extends ContactActionBase {
    private static final String TAG = ContactCallAction.class.getSimpleName();

    private ArrayList<ContactBean> contactBeans = null;

    /**
     * A null list fails at once with a RuntimeException. An empty list is accepted and later gives
     * an empty array.
     */
    public ContactCallAction(ArrayList<ContactBean> contactBeans, ActionCodeType actionCode,
            String url) {
        super(actionCode, url);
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
     * Any exception while reading the bean is logged and gives null, which toJsonArray skips
     * instead of failing the whole array. A null entry in the list is one such case, since reading
     * bean.name throws. contactId and phoneType are written as their String.valueOf text, so a
     * value 42 becomes the string "42".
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
