package com.torsazo.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import companion.misc.MessageEvent;

/** A message received from a node, as delivered to listeners and apps. */
public class MessageEventHolder implements MessageEvent, Parcelable {

    public static final Parcelable.Creator<MessageEventHolder> CREATOR =
            new Parcelable.Creator<MessageEventHolder>() {
                @Override
                public MessageEventHolder createFromParcel(Parcel in) {
                    return new MessageEventHolder(in.readInt(), in.readString(), in.readString(),
                            in.createByteArray());
                }

                @Override
                public MessageEventHolder[] newArray(int size) {
                    return new MessageEventHolder[size];
                }
            };

    private final int requestId;
    private final String sourceNodeId;
    private final String path;
    private final byte[] payload;

    public MessageEventHolder(int requestId, String sourceNodeId, String path, byte[] payload) {
        this.requestId = requestId;
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.payload = payload;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    @Override
    public String getSourceNodeId() {
        return sourceNodeId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public byte[] getData() {
        return payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestId);
        dest.writeString(sourceNodeId);
        dest.writeString(path);
        dest.writeByteArray(payload);
    }

    @Override
    public String toString() {
        return "MessageEventHolder[requestId=" + requestId + ", path=" + path + ", source="
                + sourceNodeId + ", size=" + (payload == null ? 0 : payload.length) + "]";
    }
}
