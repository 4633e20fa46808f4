/*
 * Rewrites a serialized speech result when its default task is call, sms or name. It reads the
 * first detail entry's name and phone number and looks up matching contacts. It then replaces the
 * result with a contact action response or an empty-status error response. Failed responses, other
 * tasks and text that does not parse return the input string as is.
 */
package companion.misc;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.companion.R;
import com.torsazo.speech.SpeechService;
import com.torsazo.watch.apps.speech.be.TorsazoResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Post-processes speech results of call, sms and name tasks by resolving the spoken contact.
 */
public class ContactResultProcessor {

    /**
     * Sets the empty status and a not-found description on the passed response in place, then
     * serializes it with fastjson. The description comes from the app's string resource when an
     * app context exists, else from the inline fallback text.
     */
    private static String buildContactNotFound(TorsazoResponse torsazoResponse) {
        torsazoResponse.status = TorsazoResponse.Status.EMPYT.status;
        TorsazoResponse.ErrorMsg errorMsg = new TorsazoResponse.ErrorMsg();
        if (SpeechService.getAppContext() != null) {
            errorMsg.desc = SpeechService.getAppContext()
                    .getString(R.string.contact_not_found);
        } else {
            errorMsg.desc = "未找到此联系人\n" + "请重试";
        }
        torsazoResponse.errorMsg = errorMsg;
        String result = JSON.toJSONString(torsazoResponse);
        return result;
    }

    /**
     * Same pattern as buildContactNotFound, using the usage-suggestion text. Only the sms branch
     * reaches it, when both name and phone number are empty.
     */
    private static String buildUsageSuggestion(TorsazoResponse torsazoResponse) {
        torsazoResponse.status = TorsazoResponse.Status.EMPYT.status;
        TorsazoResponse.ErrorMsg errorMsg = new TorsazoResponse.ErrorMsg();
        if (SpeechService.getAppContext() != null) {
            errorMsg.desc = SpeechService.getAppContext()
                    .getString(R.string.contact_usage_suggestion);
        } else {
            errorMsg.desc = "请指定联系人\n" + "如:发短信给[爸爸]";
        }
        torsazoResponse.errorMsg = errorMsg;
        String result = JSON.toJSONString(torsazoResponse);
        return result;
    }

    /**
     * Process contact result; results of other tasks are returned unchanged.
     */
    public static String processContactResult(String result) {
        // Unparseable input leaves torsazoResponse null, and the input is returned unchanged.
        TorsazoResponse torsazoResponse = null;
        try {
            torsazoResponse = JSON.parseObject(result, TorsazoResponse.class);
        } catch (Exception ingore) {
        }
        if (torsazoResponse != null
                && (torsazoResponse.isSuccess())) {
            // A missing details key makes details null, and an empty list has no index 0. The
            // reads below then throw and are caught, leaving name and phone number as empty
            // strings.
            List<Map<String, Object>> details = (List<Map<String, Object>>) torsazoResponse.getDefaultParams().get(
                    "details");
            String name = "";
            String phoneNumber = "";
            try {
                name = details.get(0).containsKey("name") ? details.get(0).get("name").toString() : "";
                phoneNumber = details.get(0).containsKey("phoneNumber") ? details.get(0).get("phoneNumber")
                        .toString() : "";
            } catch (NullPointerException e) {
                LogUtil.log("[SpeechSDK]ContactProcessor",
                        "NullPointerException, result is not a call or sms");
            } catch (IndexOutOfBoundsException e) {
                LogUtil.log("[SpeechSDK]ContactProcessor",
                        "IndexOutOfBoundsException, result is not a call or sms");
            }
            // For call and name tasks, empty name and phone still give a result, because
            // findContacts then adds one blank bean. Contact-not-found appears only when the name
            // is non-empty, no phone was heard and the search finds nothing.
            if ("public.call".equals(torsazoResponse.getDefaultTask())) {
                final ArrayList<ContactBean> beans = findContacts(name, phoneNumber);
                if (beans.isEmpty()) {
                    result = buildContactNotFound(torsazoResponse);
                } else {
                    result = new ContactResponseBuilder(new ContactCallAction(beans,
                            ActionCodeType.CALL, name)).build();
                }
            } else if ("public.sms".equals(torsazoResponse.getDefaultTask())) {
                // The sms branch handles the both-empty case before searching, so such a request
                // gets the usage suggestion instead of a blank recipient.
                if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(name)) {
                    result = buildUsageSuggestion(torsazoResponse);
                } else {
                    final ArrayList<ContactBean> beans = findContacts(name, phoneNumber);
                    if (beans.isEmpty()) {
                        result = buildContactNotFound(torsazoResponse);
                    } else {
                        // The message body is the "content" default param cast to String; if the
                        // key is absent, null is passed.
                        result = new ContactResponseBuilder(new ContactSmsAction(beans,
                                ActionCodeType.SMS, name, (String) torsazoResponse.getDefaultParams().get("content"))).build();
                    }
                }
            } else if ("public.name".equals(torsazoResponse.getDefaultTask())) {
                final ArrayList<ContactBean> beans = findContacts(name, phoneNumber);
                if (beans.isEmpty()) {
                    result = buildContactNotFound(torsazoResponse);
                } else {
                    result = new ContactResponseBuilder(new ContactNameAction(beans,
                            ActionCodeType.VOICE_ACTIONS, name)).build();
                }
            }
        }
        return result;
    }

    /**
     * Starts from the name search results and adds at most one extra bean. A blank bean is added
     * when both values are empty. A bean holding only the number is added when a number was heard
     * but nothing matched. Example: name "" and phone "12345" with no matches gives one bean with
     * phoneNumber "12345". Name "Li", no phone and no matches gives an empty list.
     */
    private static ArrayList<ContactBean> findContacts(String name, String phoneNumber) {
        ArrayList<ContactBean> beans = new ArrayList<ContactBean>();
        final List<ContactBean> contacts = ContactRepository.getInstance().searchByName(name);
        beans.addAll(contacts);
        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(name)) {
        	beans.add(new ContactBean());
        } else if (TextUtils.isEmpty(phoneNumber) == false) {
            if (beans.size() == 0) {
                ContactBean customerBean = new ContactBean();
                customerBean.phoneNumber = phoneNumber;
                beans.add(customerBean);
            }
        }
        return beans;
    }
}
