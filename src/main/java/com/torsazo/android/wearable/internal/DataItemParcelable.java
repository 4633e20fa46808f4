package com.torsazo.android.wearable.internal;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import companion.misc.Asset2;
import companion.misc.DataItem;

import java.util.HashMap;
import java.util.Map;

/** A stored data item as handed to apps: wear://node/path, its data and its asset references. */
public class DataItemParcelable implements DataItem, Parcelable {

    public static final Parcelable.Creator<DataItemParcelable> CREATOR =
            new Parcelable.Creator<DataItemParcelable>() {
                @Override
                public DataItemParcelable createFromParcel(Parcel in) {
                    int versionCode = in.readInt();
                    Uri uri = in.readParcelable(Uri.class.getClassLoader());
                    Bundle assets = in.readBundle(DataItemAssetParcelable.class.getClassLoader());
                    return new DataItemParcelable(versionCode, uri, assets, in.createByteArray());
                }

                @Override
                public DataItemParcelable[] newArray(int size) {
                    return new DataItemParcelable[size];
                }
            };

    private final int versionCode;
    private final Uri uri;
    private final Bundle assets;
    private final byte[] data;

    public DataItemParcelable(int versionCode, Uri uri, Bundle assets, byte[] data) {
        this.versionCode = versionCode;
        this.uri = uri;
        this.assets = assets != null ? assets : new Bundle();
        this.assets.setClassLoader(DataItemAssetParcelable.class.getClassLoader());
        this.data = data;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public Map<String, Asset2> getAssets() {
        Map<String, Asset2> map = new HashMap<>();
        for (String key : assets.keySet()) {
            map.put(key, (DataItemAssetParcelable) assets.getParcelable(key));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeParcelable(uri, flags);
        dest.writeBundle(assets);
        dest.writeByteArray(data);
    }

    @Override
    public String toString() {
        return "DataItemParcelable[uri=" + uri + ", data=" + (data == null ? "null" : data.length + " bytes")
                + ", assets=" + assets.keySet() + "]";
    }
}
