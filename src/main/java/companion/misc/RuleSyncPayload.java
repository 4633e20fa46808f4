/*
 * JSON bean for a rule sync: a version, a user id and a list of RouteMessage entries.
 */
package companion.misc;

import com.torsazo.android.common.json.JsonBean;

import java.util.List;

public class RuleSyncPayload implements JsonBean {
    public String version;
    public List<RouteMessage> content;
    public String user_id;
}
