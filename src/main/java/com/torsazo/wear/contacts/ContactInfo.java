package com.torsazo.wear.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

/**
 * A call the phone tells the watch about. The watch reads the parcel bytes in this order:
 * command, number, name (Strings, null allowed), timestamp (long), photo (a byte array holding
 * a PNG, or none).
 */
public class ContactInfo implements Parcelable {

    private String command;
    private String number;
    private String name;
    private long timestamp;
    private Bitmap bitmap;

    public ContactInfo() {
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeString(number);
        dest.writeString(name);
        dest.writeLong(timestamp);
        byte[] photo = null;
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            photo = out.toByteArray();
        }
        dest.writeByteArray(photo);
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel source) {
            ContactInfo info = new ContactInfo();
            info.command = source.readString();
            info.number = source.readString();
            info.name = source.readString();
            info.timestamp = source.readLong();
            byte[] photo = source.createByteArray();
            if (photo != null) {
                info.bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            }
            return info;
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
