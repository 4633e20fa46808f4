package com.torsazo.android.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search the watch asks for ("/query/search_api_request"): the task that answers it and the
 * query text. Read from the watch's JSON; it crosses the binder to SearchService.
 */
public class OneboxRequest implements Parcelable {
    public static final Creator<OneboxRequest> CREATOR = new Creator<OneboxRequest>() {
        @Override
        public OneboxRequest createFromParcel(Parcel source) {
            OneboxRequest request = new OneboxRequest();
            request.task = source.readString();
            request.query = source.readString();
            return request;
        }

        @Override
        public OneboxRequest[] newArray(int size) {
            return new OneboxRequest[size];
        }
    };

    private String task;
    private String query;

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(task);
        dest.writeString(query);
    }
}
