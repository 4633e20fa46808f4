package com.torsazo.log.strategy;

import android.content.Context;

import java.util.Map;

/**
 * The strategy of BasicAnalytics: each batch goes to the heartbeat log server as one gzip POST of
 * {topic, value}, under the topic of its queue, torsazo_log. Enabled while a network is up.
 */
public class TorsazoDispatchStrategy extends DispatchStrategy {
    private static final String TOPIC = "torsazo_log";

    public TorsazoDispatchStrategy(Context context) {
        super(context);
    }

    @Override
    public BatchPayloadWriter createBatchWriter(Map<String, String> params) {
        return new TicautoPayloadWriter(TOPIC);
    }
}
