/*
 * Exception that carries a numeric server error code next to its message and can map known codes
 * to a string resource.
 */
package com.torsazo.companion.health.sport.platform.net;

import android.support.annotation.StringRes;

public class ServerError extends Exception {

    public static final int ERROR_USER_OFFLINE = 1;
    public static final int ERROR_DATA_IS_EMPTY = 3;

    final int errCode;
    final String errMessage;

    public ServerError(int errCode, String errMessage) {
        super(errMessage);
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMessage() {
        return errMessage;
    }

    /**
     * Only ERROR_USER_OFFLINE maps to a resource. Every other code, ERROR_DATA_IS_EMPTY included,
     * gives -1, so check for -1 before using the result as a resource id.
     */
    @StringRes
    public int getErrorCodeMessage() {
        int id;
        switch (errCode) {
            case ERROR_USER_OFFLINE: {
                id = 2131165854;
                break;
            }
            default: {
                id = -1;
                break;
            }
        }
        return id;
    }

    @Override
    public String getMessage() {
        // Replaces the message passed to super so that both fields show. For example, code 3 with
        // text "x" prints ServerError{3: x}.
        return String.format("ServerError{%d: %s}", errCode, errMessage);
    }
}
