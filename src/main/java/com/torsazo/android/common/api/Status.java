package com.torsazo.android.common.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The status code of an answer; 0 is success.
 */
public final class Status implements Result, Parcelable {
    public static final Status ST_SUCCESS = new Status(0);
    public static final Status ST_INTERNAL_ERROR = new Status(8);
    /** A call that did not answer in the time given to await. */
    public static final Status ST_TIMEOUT = new Status(15);
    /** The service behind an Api is not connected or does not serve the request. */
    public static final Status ST_API_UNAVAILABLE = new Status(17);

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel source) {
            return new Status(source.readInt());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
    }

    @Override
    public String toString() {
        String meaning;
        switch (statusCode) {
            case 0: meaning = "success"; break;
            case 8: meaning = "internal error"; break;
            case 15: meaning = "timeout"; break;
            case 17: meaning = "api unavailable"; break;
            case 4001: meaning = "listener already added"; break;
            case 4002: meaning = "listener not found"; break;
            default: meaning = "error"; break;
        }
        return "Status{" + statusCode + " " + meaning + "}";
    }
}
