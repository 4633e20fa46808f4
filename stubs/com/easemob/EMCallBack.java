package com.easemob;

/**
 * Stands in for the vendor chat (IM) SDK's EMCallBack: the result of an asynchronous call.
 */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
