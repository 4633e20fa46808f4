package com.torsazo.watch.net;

/**
 * The body of a QA search: QaRequestFactory fills it and QueryMessageReceiver POSTs it as JSON.
 */
public class QaRequest {
    public String address;
    public String appkey;
    public String channel;
    public String device_id;
    public String device_model;
    public String msg_id;
    public boolean need_recommend;
    public String output;
    public String query;
    public String version;
    public String query_type;
    public String task;
    public String user_id;

    @Override
    public String toString() {
        return "QaRequest{msg_id=" + msg_id + ", query=" + query + ", query_type=" + query_type
                + ", task=" + task + "}";
    }
}
