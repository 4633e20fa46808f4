package companion.misc;

import com.alibaba.fastjson.JSON;

/**
 * The JSON form (UTF-8) of the requests and records the music code exchanges with the watch.
 */
public class Codec {
    public static byte[] encode(Object value) {
        return JSON.toJSONBytes(value);
    }
}
