package com.torsazo.watch.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The parameters of a watch request: its payload is a JSON object, read here by key. A payload
 * that is empty or not a JSON object gives no values.
 */
public class RequestParam {
    private final JSONObject values;

    private RequestParam(JSONObject values) {
        this.values = values;
    }

    public static RequestParam fromBytes(byte[] data) {
        JSONObject values = null;
        if (data != null && data.length > 0) {
            try {
                Object parsed = JSON.parse(new String(data, StandardCharsets.UTF_8));
                if (parsed instanceof JSONObject) {
                    values = (JSONObject) parsed;
                }
            } catch (RuntimeException e) {
                // fastjson's JSONException and the number errors of a malformed payload
                values = null;
            }
        }
        return new RequestParam(values != null ? values : new JSONObject());
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
