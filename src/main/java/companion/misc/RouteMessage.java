/*
 * JSON bean for one routed message: the rule id it matched, phone number, message text and
 * timestamp.
 */
package companion.misc;

import com.torsazo.android.common.json.JsonBean;

public class RouteMessage implements JsonBean {
    public String rule_id;// 规则的ID
    public String number;//电话号码
    public String msg;//消息内容
    public long timestamp;

    public RouteMessage() {
    }

    @Override
    public String toString() {
        return "route_id:" + rule_id + "number:" + number + "msg:" + msg + "timestamp:" + timestamp;
    }

}
