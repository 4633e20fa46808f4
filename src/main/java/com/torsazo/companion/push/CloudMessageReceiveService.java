/*
 * Receives raw push payloads, parses each one as JSON and hands it to the shared
 * PushMessageDispatcher. Any exception from parsing or dispatch is logged with the raw text and
 * not rethrown.
 */
package com.torsazo.companion.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import companion.misc.Logger3;
import companion.misc.PushListenerService;
import companion.misc.PushMessageDispatcher;

public class CloudMessageReceiveService extends PushListenerService {

    @Override
    public void onPushMessage(String rawMessage) {
        try {
            JSONObject json = JSON.parseObject(rawMessage);
            Logger3.info("CloudMessageService", " received push message:" + rawMessage);
            PushMessageDispatcher.getInstance().dispatch(json);
        } catch (Exception e) {
            Logger3.error("CloudMessageService", "message process failed:" + rawMessage, e);
        }
    }
}
