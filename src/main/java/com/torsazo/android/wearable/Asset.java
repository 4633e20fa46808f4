package com.torsazo.android.wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * A blob attached to a data item: given as bytes, as a file descriptor to read, or (once stored) by
 * its digest. The data-item service imports it into the asset store when the item is put.
 */
public class Asset implements Parcelable {

    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            byte[] data = in.createByteArray();
            String digest = in.readString();
            ParcelFileDescriptor fd = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
            return new Asset(data, digest, fd);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    private final byte[] data;
    private final String digest;
    private final ParcelFileDescriptor fd;

    private Asset(byte[] data, String digest, ParcelFileDescriptor fd) {
        this.data = data;
        this.digest = digest;
        this.fd = fd;
    }

    /** An asset read from the descriptor when the item is put. */
    public static Asset createFromFd(ParcelFileDescriptor fd) {
        if (fd == null) {
            throw new IllegalArgumentException("Asset fd cannot be null");
        }
        return new Asset(null, null, fd);
    }

    /** An asset holding the given bytes. */
    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data, null, null);
    }

    /** An asset already in the store, by its digest (asset id), as a data item refers to it. */
    public static Asset createFromRef(String digest) {
        if (digest == null) {
            throw new IllegalArgumentException("Asset digest cannot be null");
        }
        return new Asset(null, digest, null);
    }

    /** The digest (asset id) of an asset already in the store, or null. */
    public String getDigest() {
        return digest;
    }

    public byte[] getData() {
        return data;
    }

    public ParcelFileDescriptor getFd() {
        return fd;
    }

    @Override
    public int describeContents() {
        return fd != null ? Parcelable.CONTENTS_FILE_DESCRIPTOR : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
        dest.writeString(digest);
        dest.writeParcelable(fd, flags);
    }

    @Override
    public String toString() {
        return "Asset[" + (digest != null ? digest : data != null ? data.length + " bytes" : "fd " + fd) + "]";
    }
}
