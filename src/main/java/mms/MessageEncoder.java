package mms;

import com.alibaba.fastjson.JSON;

/**
 * The JSON text of a bean, as the watch reads a message body.
 */
public class MessageEncoder {
    public static String encode(Object bean) {
        return JSON.toJSONString(bean);
    }
}
