/*
 * DownloadException for a requested URL that cannot be found; it takes a message only.
 */
package com.torsazo.companion.appstore.service.download;

public class SpecifiedUrlIsNotFoundException extends DownloadException {

    public SpecifiedUrlIsNotFoundException(String detailMessage) {
        super(detailMessage);
    }

}
