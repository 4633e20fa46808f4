package com.torsazo.wear.location;

import android.os.Bundle;

/**
 * A subscription to the fused-location app: the caller (pid), the request id (the client's package),
 * the priority and the interval in milliseconds. It travels as the data bundle of a Message.
 */
public class FusedLocationRequest {
    private String pid;
    private String id;
    private int priority;
    private int interval;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pid", pid);
        bundle.putString("id", id);
        bundle.putInt("priority", priority);
        bundle.putInt("interval", interval);
        return bundle;
    }

    @Override
    public String toString() {
        return "FusedLocationRequest{pid=" + pid + ", id=" + id + ", priority=" + priority
                + ", interval=" + interval + "}";
    }
}
