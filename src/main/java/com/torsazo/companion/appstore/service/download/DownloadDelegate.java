/*
 * Callback contract for download tasks, reporting progress, completion and failure per task id.
 * Subclasses implement the three abstract callbacks. onErrorIndex lets a caller that has only a
 * numeric code reach onError with the matching ErrorCode.
 */
package com.torsazo.companion.appstore.service.download;

public abstract class DownloadDelegate {
    public abstract void onProgress(int taskId, int downloadedSize, int totalSize, float speed);

    public abstract void onFinish(int taskId, String uri, String filePath, int kind, int headError);

    public abstract void onError(int taskId, ErrorCode code, String errorInfo);

    public static enum ErrorCode {
        SUCCESS,
        NO_NET,
        NET_ERROR,
        IO_ERROR,
        NO_SDCARD,
        NOSPACE,
        OTHERS
    }

    // Maps a raw error code index to its ErrorCode before reporting.
    public final void onErrorIndex(int taskId, int codeIndex, String errorInfo) {
        // The index is the enum ordinal, so 0 gives SUCCESS and 2 gives NET_ERROR. Any value
        // outside 0 to 6 throws ArrayIndexOutOfBoundsException before onError runs.
        ErrorCode code = ErrorCode.values()[codeIndex];
        onError(taskId, code, errorInfo);
    }
}
