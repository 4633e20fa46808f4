package com.tencent.tauth;

/**
 * Stands in for the QQ SDK's IUiListener: the result of a call into the QQ app.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
