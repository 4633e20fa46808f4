package companion.misc;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.search.OneboxRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The binder SearchService gives its clients, in the AIDL style: a client (ApiResultType) sends
 * TRANSACTION_QUERY with a OneboxRequest and a callback binder; the query goes to the QA endpoint
 * as {query, task}, and the callback gets TRANSACTION_ON_RESULT with a SearchResults.SearchResult.
 * Status "success" and "empty" answer a success Status with content.data and content.msg_id; any
 * other answer, or a network error, answers a failed Status.
 */
public class SearchServiceBinder extends Binder {
    private static final String TAG = "SearchServiceBinder";

    static final String DESCRIPTOR = "com.torsazo.android.search.ISearchService";
    static final String CALLBACK_DESCRIPTOR = "com.torsazo.android.search.ISearchCallback";
    static final int TRANSACTION_QUERY = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;

    /** The server could not be reached or did not answer in time. */
    static final Status ST_NETWORK_ERROR = new Status(7);
    /** The server answered with an error. */
    static final Status ST_SERVER_ERROR = new Status(13);

    private final Service service;
    private RequestQueue queue;

    public SearchServiceBinder(Service service) {
        this.service = service;
    }

    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        if (code != TRANSACTION_QUERY) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        OneboxRequest request = data.readInt() != 0 ? OneboxRequest.CREATOR.createFromParcel(data) : null;
        IBinder callback = data.readStrongBinder();
        if (callback != null) {
            query(request, callback);
        }
        return true;
    }

    private void query(OneboxRequest request, final IBinder callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("query", request.getQuery());
            body.put("task", request.getTask());
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "bad request", e);
            answer(callback, new SearchResults.SearchResult(Status.ST_INTERNAL_ERROR, null, null));
            return;
        }
        String url = "https://" + ServerConfig.HOST + "/search/qa/";
        JsonObjectRequest post = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        answer(callback, toResult(response));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "search failed: " + error);
                        boolean network = error instanceof NetworkError || error instanceof TimeoutError;
                        answer(callback, new SearchResults.SearchResult(
                                network ? ST_NETWORK_ERROR : ST_SERVER_ERROR, null, null));
                    }
                });
        requestQueue().add(post);
    }

    private static SearchResults.SearchResult toResult(JSONObject response) {
        String status = response.optString("status");
        if (!"success".equals(status) && !"empty".equals(status)) {
            return new SearchResults.SearchResult(ST_SERVER_ERROR, null, null);
        }
        JSONObject content = response.optJSONObject("content");
        if (content == null) {
            return new SearchResults.SearchResult(Status.ST_SUCCESS, null, null);
        }
        return new SearchResults.SearchResult(Status.ST_SUCCESS, content.optJSONArray("data"),
                content.optString("msg_id", null));
    }

    private synchronized RequestQueue requestQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(service.getApplicationContext());
        }
        return queue;
    }

    private static void answer(IBinder callback, SearchResults.SearchResult result) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
            data.writeInt(1);
            result.writeToParcel(data, 0);
            callback.transact(TRANSACTION_ON_RESULT, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            Log.w(TAG, "the client is gone", e);
        } finally {
            data.recycle();
        }
    }
}
