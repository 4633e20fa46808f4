package companion.misc;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON to beans and back, over fastjson.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * The bean the JSON text describes, or null for empty or malformed text.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            Log.w(TAG, "fromJson " + clazz.getName() + " failed", e);
            return null;
        }
    }

    /**
     * The beans of a JSON array, or null for empty or malformed text.
     */
    public static <T> List<T> parseList(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseArray(json, clazz);
        } catch (RuntimeException e) {
            Log.w(TAG, "parseList " + clazz.getName() + " failed", e);
            return null;
        }
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
