/*
 * Serves watch queries that need the network. Messages are routed by path prefix. Search API
 * requests go through the search service client and are answered with a JSON envelope. Search and
 * recommend queries become gzip requests on the application's Volley queue, and the decompressed
 * reply is forwarded unchanged. Before sending, each request checks connectivity and, when
 * offline, replies with an error whose shape depends on the path. QueryRequestHandler keeps the
 * message context so the asynchronous Volley listeners can answer the same message.
 */
package com.torsazo.watch.apps.speech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.search.OneboxRequest;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.speech.onebox.QueryParam;
import com.torsazo.watch.MessageDispatcher.MessageContext;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.apps.speech.be.TorsazoResponse;
import com.torsazo.watch.net.QaRequest;
import companion.misc.GzipUtils2;

import java.io.Serializable;

import companion.misc.ApiConstants;
import companion.misc.GzipByteRequest;
import companion.misc.JsonUtils;
import companion.misc.LogManager2;
import companion.misc.QaRequestFactory;
import companion.misc.SearchResults;
import companion.misc.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives query messages.
 */
public class QueryMessageReceiver implements MessageTargetReceiver {
    private static final String SEARCH_URL = "https://" + ServerConfig.HOST + "/search/qa/";

    @Override
    public void receiveMessage(final MessageContext context) {
        String path = context.getMessageEvent().getPath();
        if (LogManager2.isDebugEnabled()) {
            LogManager2.logMessage("QueryMessageReciver",
                    "receiveMessage path: " + path + ", param : "
                            + new String(context.getMessageEvent().getBody()));
        }

        // The search API prefix must be tested before "/query/search", which it also starts with.
        // Reordering the checks would send those messages to sendQuery.
        if (path.startsWith("/query/search_api_request")) {
            handleSearchApiRequest(context);
        } else if (path.startsWith("/query/search")) {
            // Search queries are POSTed to the QA endpoint on ServerConfig.HOST, while recommend
            // queries use GET against a fixed address.
            sendQuery(context, SEARCH_URL, Request.Method.POST);
        } else if (path.startsWith("/query/recommend")) {
            sendQuery(context, "http://heartbeat.vendor.example/api/config/mobile/extra/rom" +
                    "_suggestion", Request.Method.GET);
        }
    }

    private void sendQuery(final MessageContext messageContext, final String url, final int
            method) {
        try {
            String json = new String(messageContext.getMessageEvent().getBody());
            // If the body parses to null, no network check runs and no reply is sent.
            QueryParam param = JsonUtils.fromJson(json, QueryParam.class);
            boolean isNetWorkAvailable =
                    param != null && checkNetworkAvailable(messageContext, param.keyword);
            if (isNetWorkAvailable) {
                new QueryRequestHandler(messageContext).runQuery(param, url, method);
            }
        } catch (Exception e) {
            // ignore, nothing need to do.
        }
    }

    private void handleSearchApiRequest(final MessageContext context) {
        // The keyword is null here because the request body is parsed only after this check.
        if (!checkNetworkAvailable(context, null)) {
            return;
        }
        String json = new String(context.getMessageEvent().getBody());
        final OneboxRequest request = JsonUtils.fromJson(json, OneboxRequest.class);
        ApiConstants.searchService.query(TorsazoClient.getInstance(), request)
                .setResultCallback(new ResultCallback<Result>() {
                    @Override
                    public void onResult(Result result) {
                        handleResult((SearchResults.SearchResult) result);
                    }

                    public void handleResult(SearchResults.SearchResult result) {
                        if (LogManager2.isDebugEnabled()) {
                            LogManager2.logMessage("QueryMessageReciver", "onResult : status "
                                    + "is " + result.getStatus());
                        }
                        if (result.getStatus().isSuccess()) {
                            // The reply has the form
                            // {"content":{"data":…,"task":…},"status":…,"msgId":…}, with the task
                            // copied from the request.
                            JSONObject responseObject = new JSONObject();
                            JSONObject contentObject = new JSONObject();
                            try {
                                // A successful call with empty content still replies, with status
                                // "empty" instead of "success". For example, content "" gives
                                // status "empty".
                                String status = result.getContent().length() == 0 ? "empty" :
                                        "success";
                                contentObject.put("data", result.getContent());
                                contentObject.put("task", request.getTask());
                                responseObject.put("content", contentObject);
                                responseObject.put("status", status);
                                responseObject.put("msgId", result.getMsgId());

                                MessageContext.sendData
                                        (context, responseObject.toString().getBytes());
                            } catch (JSONException ex) {
                                // If building the JSON fails, the error is logged and no reply is
                                // sent.
                                LogManager2.logError("QueryMessageReciver", "Fail to generate "
                                        + "the result ", ex);
                            }
                        } else {
                            // Any non-success status gets the generic server-error text with no
                            // keyword.
                            String errorMessage = context.getContext().getString(R.string
                                    .tips_server_error);
                            sendErrorResponse(context, null, errorMessage);
                        }
                    }
                });
    }

    private boolean checkNetworkAvailable(final MessageContext messageContext, final String
            keyword) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) messageContext.getContext().getSystemService(Context
                        .CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        // The network counts as available only if an active network exists and reports
        // isConnected. A network that is still connecting counts as unavailable.
        boolean isNetworkAvailable = net != null && net.isConnected();

        // The error reply is sent here, so callers only need to stop when this returns false.
        if (!isNetworkAvailable) {
            String message = messageContext.getContext().getString(R.string.tips_network_unavailable);
            sendErrorResponse(messageContext, keyword, message);
            LogManager2.logMessage("QueryMessageReciver", "Network is unavailable.");
        }

        return isNetworkAvailable;
    }

    private void sendErrorResponse(MessageContext context, String keyword, String message) {
        byte[] sendBody;
        // Recommend messages get a flat object with a message and status "error". All other paths
        // get a TorsazoResponse error carrying the message and the query keyword, which may be
        // null.
        if (context.getMessageEvent().getPath().startsWith("/query/recommend")) {
            BaseResponse response = new BaseResponse();
            response.message = message;
            response.status = "error";
            sendBody = response.toString().getBytes();
        } else {
            TorsazoResponse torsazoResponse = TorsazoResponse.createErrorResponse();
            torsazoResponse.errorMsg.desc = message;
            torsazoResponse.content.query = keyword;
            sendBody = torsazoResponse.toString().getBytes();
        }
        MessageContext.sendData(context, sendBody);
    }

    /**
     * An inner class, so its listeners can call the outer sendErrorResponse. sendQuery creates a
     * new instance for each query.
     */
    class QueryRequestHandler {

        private MessageContext messageContext;

        private QueryRequestHandler(MessageContext messageContext) {
            this.messageContext = messageContext;
        }

        private void runQuery(QueryParam param, String url, int method) {
            // A missing queryType defaults to "help".
            QaRequest qaRequest = QaRequestFactory.buildQaRequest(messageContext.getContext(),
                    param, null, param.queryType == null ? "help" : param.queryType);
            LogManager2.logError("QueryMessageReciver", "processQuery request:\\\\n\\\\t%s",
                    qaRequest);
            String requestBody = JsonUtils.toJson(qaRequest);
            // Both listeners are built now and run later when Volley delivers the result. One
            // forwards the response bytes and the other sends an error reply.
            GzipByteRequest request = new GzipByteRequest(method, url, requestBody,
                    createResponseListener(), createErrorListener(param));
            CompanionApplication.getInstance().appRequestQueue.add(request);
        }

        private Response.Listener<byte[]> createResponseListener() {
            return new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] raw) {
                    // The response body arrives gzip-compressed and is decompressed before
                    // forwarding. The watch receives the server's payload as is.
                    byte[] bytes = GzipUtils2.decompress(raw);
                    if (LogManager2.isDebugEnabled()) {
                        LogManager2.logMessage("QueryMessageReciver", "onResponse " + new String
                                (bytes));
                    }
                    MessageContext.sendData(messageContext, bytes);
                }
            };
        }

        private Response.ErrorListener createErrorListener(final QueryParam param) {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    StringBuilder errorBuilder = new StringBuilder();
                    // These details are only logged. The watch receives the generic server-error
                    // text along with the original keyword.
                    if (error.getCause() != null) {
                        errorBuilder.append(error.getCause().getLocalizedMessage()).append
                                ("\n");
                    }
                    if (error.networkResponse != null) {
                        errorBuilder.append("data: ").append(error.networkResponse.data).append
                                ("\n");
                        errorBuilder.append("notModified: ").append(error.networkResponse
                                .notModified).append("\n");
                        errorBuilder.append("statusCode: ").append(error.networkResponse
                                .statusCode).append("\n");
                        errorBuilder.append("headers: ").append(error.networkResponse.headers);
                    }
                    LogManager2.logMessage("QueryMessageReciver", "onErrorResponse() " +
                            errorBuilder.toString());
                    String errorMessage = messageContext.getContext().getString(R.string
                            .tips_server_error);
                    sendErrorResponse(messageContext, param.keyword, errorMessage);
                }
            };
        }

    }

    public static class BaseResponse implements Serializable {
        public String message;
        public String status;

        @Override
        public String toString() {
            // Serializes the public fields with fastjson. For example, message "No network" and
            // status "error" become a JSON object with those two keys.
            return JSON.toJSONString(this);
        }
    }
}
