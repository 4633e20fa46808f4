package com.torsazo.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import companion.misc.Node;

/** A node (the peer watch or this phone) as reported to listeners and apps. */
public class NodeHolder implements Node, Parcelable {

    public static final Parcelable.Creator<NodeHolder> CREATOR = new Parcelable.Creator<NodeHolder>() {
        @Override
        public NodeHolder createFromParcel(Parcel in) {
            return new NodeHolder(in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public NodeHolder[] newArray(int size) {
            return new NodeHolder[size];
        }
    };

    private String id;
    private final String displayName;
    private final boolean nearby;

    public NodeHolder(String id, String displayName, boolean nearby) {
        this.id = id;
        this.displayName = displayName;
        this.nearby = nearby;
    }

    /** Replaces the id with the one the peer announced. */
    public void updateNodeId(String nodeId) {
        this.id = nodeId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isNearby() {
        return nearby;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeInt(nearby ? 1 : 0);
    }

    @Override
    public String toString() {
        return "NodeHolder[id=" + id + ", name=" + displayName + ", nearby=" + nearby + "]";
    }
}
