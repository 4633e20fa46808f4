package com.torsazo.android.wearable;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A data item to put: its wear-scheme Uri, data, named assets and the deadline by which it must
 * reach the peer (0 = urgent, sent at once; otherwise the writer may batch it).
 */
public class PutDataRequest implements Parcelable {

    /** The default deadline: 30 minutes, so items not made urgent with setUrgent() are batched. */
    public static final long DEFAULT_SYNC_DEADLINE = 30 * 60 * 1000L;

    public static final Parcelable.Creator<PutDataRequest> CREATOR =
            new Parcelable.Creator<PutDataRequest>() {
                @Override
                public PutDataRequest createFromParcel(Parcel in) {
                    int versionCode = in.readInt();
                    Uri uri = in.readParcelable(Uri.class.getClassLoader());
                    Bundle assets = in.readBundle(Asset.class.getClassLoader());
                    byte[] data = in.createByteArray();
                    long deadline = in.readLong();
                    return new PutDataRequest(versionCode, uri, assets, data, deadline);
                }

                @Override
                public PutDataRequest[] newArray(int size) {
                    return new PutDataRequest[size];
                }
            };

    private final int versionCode;
    private final Uri uri;
    private final Bundle assets;
    private byte[] data;
    private long deadline;

    protected PutDataRequest(int versionCode, Uri uri, Bundle assets, byte[] data, long deadline) {
        this.versionCode = versionCode;
        this.uri = uri;
        this.assets = assets != null ? assets : new Bundle();
        this.assets.setClassLoader(Asset.class.getClassLoader());
        this.data = data;
        this.deadline = deadline;
    }

    /** A request for the given path ("/..."), with Uri wear:/path and the default deadline. */
    public static PutDataRequest create(String path) {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        return new PutDataRequest(1, new Uri.Builder().scheme("wear").path(path).build(),
                new Bundle(), null, DEFAULT_SYNC_DEADLINE);
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    public PutDataRequest putAsset(String key, Asset asset) {
        if (key == null || asset == null) {
            throw new IllegalArgumentException("asset key and asset must not be null");
        }
        assets.putParcelable(key, asset);
        return this;
    }

    /** The assets by key. */
    public Map<String, Asset> getAssets() {
        Map<String, Asset> map = new HashMap<>();
        for (String key : assets.keySet()) {
            map.put(key, (Asset) assets.getParcelable(key));
        }
        return map;
    }

    public Uri getUri() {
        return uri;
    }

    public Asset getAsset(String key) {
        return (Asset) assets.getParcelable(key);
    }

    public byte[] getData() {
        return data;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public Bundle getAssetBundle() {
        return assets;
    }

    /** Makes the request urgent: deadline 0, sent at once. */
    public PutDataRequest setUrgent() {
        this.deadline = 0;
        return this;
    }

    public long getDeadline() {
        return deadline;
    }

    @Override
    public int describeContents() {
        return assets.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeParcelable(uri, flags);
        dest.writeBundle(assets);
        dest.writeByteArray(data);
        dest.writeLong(deadline);
    }

    @Override
    public String toString() {
        return "PutDataRequest[uri=" + uri + ", data=" + (data == null ? "null" : data.length + " bytes")
                + ", assets=" + assets.keySet() + ", deadline=" + deadline + "]";
    }
}
