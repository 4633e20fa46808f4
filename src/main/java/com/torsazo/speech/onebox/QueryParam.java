package com.torsazo.speech.onebox;

/**
 * A query from the watch, read from its JSON message.
 */
public class QueryParam {
    public String keyword;
    public String queryType;
    public int versionCode;
}
