/*
 * Holds a rule whose number_rule and msg_rule are regular expressions. Each matcher compiles its
 * pattern on first use, caches it in a field left out of JSON output, and requires the whole input
 * to match.
 */
package companion.misc;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

import java.util.regex.Pattern;

public class MessageRule implements JsonBean {

    public String rule_id;// 规则的ID
    public String number_rule;//电话号码
    public String msg_rule;//消息内容

    @JSONField(serialize = false)
    private Pattern msgPattern;
    @JSONField(serialize = false)
    private Pattern numberPattern;

    /**
     * Once compiled, the cached pattern ignores later changes to msg_rule.
     */
    public boolean matchesMessage(String input) {
        if (msgPattern == null) {
            msgPattern = Pattern.compile(msg_rule);
        }
        return msgPattern.matcher(input).matches();
    }

    public boolean matchesNumber(String input) {
        if (numberPattern == null) {
            numberPattern = Pattern.compile(number_rule);
        }
        return numberPattern.matcher(input).matches();
    }
}
