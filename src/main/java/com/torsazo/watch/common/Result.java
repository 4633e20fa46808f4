package com.torsazo.watch.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The answer the phone sends back to a watch request: a code and optional data, sent as the JSON
 * object {"code": ..., "data": ...}.
 */
public class Result {
    public static final Result SUCCESS = new Result(0, null);
    public static final Result FAILURE = new Result(-1, null);
    /** A request that succeeded with nothing to give (e.g. no events found). */
    public static final Result EMPTY = new Result(1, null);

    private final int code;
    private final Object data;

    public Result(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public byte[] toBytes() {
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("data", data);
        return JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
    }
}
