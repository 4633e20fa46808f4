/*
 * Checked exception for download failures that can carry an extra string beside its message.
 * getExtra returns null when the one-argument constructor was used.
 */
package com.torsazo.companion.appstore.service.download;

public class DownloadException extends Exception {
    private String extra;

    public DownloadException(String detailMessage) {
        super(detailMessage);
    }

    public DownloadException(String detailMessage, String extra) {
        super(detailMessage);
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }
}
