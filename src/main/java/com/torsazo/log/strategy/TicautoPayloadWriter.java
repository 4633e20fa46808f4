/*
 * Named counterpart of the writer built by TicautoDispatchStrategy: it posts to the same heartbeat
 * URL, but takes the JSON topic from its constructor.
 */
package com.torsazo.log.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class TicautoPayloadWriter extends TorsazoPayloadWriter {
    private static final String HEARTBEAT_URL = "http://heartbeat.logs.example/log/realtime";

    private final String mTopic;

    public TicautoPayloadWriter(String topic) {
        this.mTopic = topic;
    }

    @Override
    protected String getServerUrl() {
        return HEARTBEAT_URL;
    }

    @Override
    protected byte[] buildBody(String data) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("topic", mTopic);
        jsonObj.put("value", data);
        return JSON.toJSONBytes(jsonObj);
    }
}
