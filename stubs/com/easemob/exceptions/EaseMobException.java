package com.easemob.exceptions;

/**
 * Stands in for the vendor chat (IM) SDK's EaseMobException: a failed call with its error code.
 */
public class EaseMobException extends Exception {
    private final int errorCode;

    public EaseMobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
