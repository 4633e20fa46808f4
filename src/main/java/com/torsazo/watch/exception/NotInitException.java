package com.torsazo.watch.exception;

/**
 * Thrown by TorsazoClient.getInstance() before TorsazoClient.init has built the client. Unchecked:
 * its callers do not catch it.
 */
public class NotInitException extends RuntimeException {
    public NotInitException() {
        super("TorsazoClient.init has not been called");
    }
}
