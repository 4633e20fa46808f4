/*
 * DownloadException for HTTP failures not covered by other subtypes, with an optional extra string
 * passed to the base class.
 */
package com.torsazo.companion.appstore.service.download;

public class OtherHttpErrorException extends DownloadException {

    public OtherHttpErrorException(String detailMessage) {
        super(detailMessage);
    }

    public OtherHttpErrorException(String detailMessage, String extra) {
        super(detailMessage, extra);
    }

}
