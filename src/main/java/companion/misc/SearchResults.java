package companion.misc;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The answers of the search API (ApiConstants.searchService).
 */
public final class SearchResults {
    private SearchResults() {
    }

    /**
     * The answer to one OneboxRequest: its status, the entries the server found (empty when none)
     * and the server's message id. It crosses the binder from SearchService.
     */
    public static class SearchResult implements Result, Parcelable {
        public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
            @Override
            public SearchResult createFromParcel(Parcel source) {
                Status status = Status.CREATOR.createFromParcel(source);
                String msgId = source.readString();
                JSONArray content;
                try {
                    content = new JSONArray(source.readString());
                } catch (JSONException e) {
                    content = new JSONArray();
                }
                return new SearchResult(status, content, msgId);
            }

            @Override
            public SearchResult[] newArray(int size) {
                return new SearchResult[size];
            }
        };

        private final Status status;
        private final JSONArray content;
        private final String msgId;

        public SearchResult(Status status, JSONArray content, String msgId) {
            this.status = status;
            this.content = content != null ? content : new JSONArray();
            this.msgId = msgId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public JSONArray getContent() {
            return content;
        }

        public String getMsgId() {
            return msgId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            status.writeToParcel(dest, flags);
            dest.writeString(msgId);
            dest.writeString(content.toString());
        }
    }
}
