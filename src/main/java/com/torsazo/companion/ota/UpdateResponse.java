/*
 * Holds one update record, which fastjson fills from a JSON reply and which travels between
 * components as a Parcelable, as when the update dialog reads it from an intent extra. JSONField
 * maps the snake_case JSON keys onto the camel-case fields. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order and with the same types, because a
 * Parcel carries no field names. A field added to one method must be added at the same place in
 * the other.
 */
package com.torsazo.companion.ota;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

public class UpdateResponse implements Parcelable, JsonBean {

    public String compatibility;
    public boolean valid;
    public String app;
    public boolean enabled;
    /**
     * JSON keys such as "diff_from" bind to these fields through the annotation; fields without
     * one use their own names.
     */
    @JSONField(name = "diff_from")
    public String diffFrom;
    @JSONField(name = "upload_status")
    public String uploadStatus;
    public int counter;
    public String changeLog;
    public int number;
    public String url;
    public String version;
    public long size;
    @JSONField(name = "force_update")
    public boolean forceUpdate;
    public String description;
    public String md5;
    @JSONField(name = "create_at")
    public String createAt;
    public String channel;

    /**
     * Leaves every field at its default, for creation without a Parcel, such as by JSON binding.
     */
    public UpdateResponse() {
    }

    public UpdateResponse(Parcel in) {
        compatibility = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        valid = in.readByte() != 0;
        app = in.readString();
        enabled = in.readByte() != 0;
        diffFrom = in.readString();
        uploadStatus = in.readString();
        counter = in.readInt();
        changeLog = in.readString();
        number = in.readInt();
        url = in.readString();
        version = in.readString();
        size = in.readLong();
        forceUpdate = in.readByte() != 0;
        description = in.readString();
        md5 = in.readString();
        createAt = in.readString();
        channel = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(compatibility);
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeString(app);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(diffFrom);
        dest.writeString(uploadStatus);
        dest.writeInt(counter);
        dest.writeString(changeLog);
        dest.writeInt(number);
        dest.writeString(url);
        dest.writeString(version);
        dest.writeLong(size);
        dest.writeByte((byte) (forceUpdate ? 1 : 0));
        dest.writeString(description);
        dest.writeString(md5);
        dest.writeString(createAt);
        dest.writeString(channel);
    }

    /**
     * Parcelable needs this static CREATOR; getParcelableExtra uses it to rebuild the object
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<UpdateResponse> CREATOR =
            new Parcelable.Creator<UpdateResponse>() {
                @Override
                public UpdateResponse createFromParcel(Parcel parcel) {
                    return new UpdateResponse(parcel);
                }

                @Override
                public UpdateResponse[] newArray(int size) {
                    // Only allocates the array; every element starts as null.
                    return new UpdateResponse[size];
                }
            };
}
