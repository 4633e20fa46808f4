package com.torsazo.companion.appstore.entity;

/**
 * A user's comment on an app: the text, a score of 0-5 and who wrote it, when.
 */
public class AppComment {
    public String userId;
    public String content;
    public float score;
    public long time;
}
