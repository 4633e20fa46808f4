package com.torsazo.log.strategy;

import java.io.IOException;

/**
 * The log server answered an upload with an error status.
 */
public class UploadException extends IOException {
    public final int responseCode;
    public final String responseMessage;
    public final String responseBody;

    public UploadException(int responseCode, String responseMessage, String responseBody) {
        super("HTTP " + responseCode + ": " + responseMessage + ". Response: " + responseBody);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseBody = responseBody;
    }
}
