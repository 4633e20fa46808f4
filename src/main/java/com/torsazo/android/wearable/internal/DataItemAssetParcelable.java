package com.torsazo.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import companion.misc.Asset2;

/** An asset reference inside a data item: the stored asset's id and its key in the item. */
public class DataItemAssetParcelable implements Asset2, Parcelable {

    public static final Parcelable.Creator<DataItemAssetParcelable> CREATOR =
            new Parcelable.Creator<DataItemAssetParcelable>() {
                @Override
                public DataItemAssetParcelable createFromParcel(Parcel in) {
                    return new DataItemAssetParcelable(in.readInt(), in.readString(), in.readString());
                }

                @Override
                public DataItemAssetParcelable[] newArray(int size) {
                    return new DataItemAssetParcelable[size];
                }
            };

    private final int versionCode;
    private final String id;
    private final String dataItemKey;

    public DataItemAssetParcelable(int versionCode, String id, String dataItemKey) {
        this.versionCode = versionCode;
        this.id = id;
        this.dataItemKey = dataItemKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDataItemKey() {
        return dataItemKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(id);
        dest.writeString(dataItemKey);
    }

    @Override
    public String toString() {
        return "DataItemAsset[" + dataItemKey + "=" + id + "]";
    }
}
