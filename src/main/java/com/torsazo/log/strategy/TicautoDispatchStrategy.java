/*
 * Dispatch strategy whose writers post each batch to a fixed heartbeat endpoint, wrapped in a JSON
 * object under a fixed topic. It keeps the base class's network check for isEnable.
 */
package com.torsazo.log.strategy;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

public class TicautoDispatchStrategy extends DispatchStrategy {
    private static final String TOPIC = "ticauto_log";
    private static final String HEARTBEAT_URL = "http://heartbeat.logs.example/log/realtime";

    public TicautoDispatchStrategy(Context context) {
        super(context);
    }

    @Override
    public BatchPayloadWriter createBatchWriter(final Map<String, String> params) throws IOException {
        // Each call returns a new anonymous writer, so writers never share a line buffer.
        return new TorsazoPayloadWriter() {
            @Override
            protected String getServerUrl() {
                return HEARTBEAT_URL;
            }

            @Override
            protected byte[] buildBody(String data) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("topic", TOPIC);
                jsonObj.put("value", data);
                return JSON.toJSONBytes(jsonObj);
            }
        };
    }
}
