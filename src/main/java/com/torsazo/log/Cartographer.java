package com.torsazo.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.io.IOException;
import java.util.Map;

/**
 * Turns maps into JSON text and back, over fastjson.
 */
public class Cartographer {
    public static final Cartographer INSTANCE = new Cartographer();

    /**
     * org.json values (PushTracker puts JSONArray ones) are written as the JSON they hold.
     */
    private static final SerializeFilter ORG_JSON_VALUES = new ValueFilter() {
        @Override
        public Object process(Object object, String name, Object value) {
            if (value instanceof org.json.JSONArray || value instanceof org.json.JSONObject) {
                return JSON.parse(value.toString());
            }
            return value;
        }
    };

    private Cartographer() {
    }

    public String toJson(Map<?, ?> map) throws IOException {
        try {
            return JSON.toJSONString(map, ORG_JSON_VALUES);
        } catch (JSONException e) {
            throw new IOException("Can't write map as JSON", e);
        }
    }

    /**
     * Throws for text that is not a JSON object.
     */
    public Map<String, Object> fromJson(String json) throws IOException {
        JSONObject object;
        try {
            object = JSON.parseObject(json);
        } catch (JSONException | ClassCastException e) {
            throw new IOException("Not a JSON object: " + json, e);
        }
        if (object == null) {
            throw new IOException("Not a JSON object: " + json);
        }
        return object;
    }
}
