/*
 * DownloadException for running out of memory; built with a message only, so extra stays null.
 */
package com.torsazo.companion.appstore.service.download;

public class NoMemoryException extends DownloadException {

    public NoMemoryException(String detailMessage) {
        super(detailMessage);
    }

}
