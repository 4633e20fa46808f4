/*
 * Holds an action read from or written to JSON by fastjson: a target number, a link, component and
 * extra string maps, an intent action and a flag.
 */
package companion.misc;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

import java.util.Map;

public class ActionInfo implements JsonBean {
    public int target;
    public String link;
    public Map<String, String> component;
    public Map<String, String> extra;
    @JSONField(name = "intent_action")
    public String intentAction;
    public int flag;

    @Override
    public String toString() {
        return "Action{" +
                "target=" + target +
                ", link='" + link + '\'' +
                ", component='" + component + '\'' +
                ", extra='" + extra + '\'' +
                ", intent_action='" + intentAction + '\'' +
                ", flag='" + flag + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        return link.hashCode();
    }
}
