/*
 * The callback through which the login flow reports its authorization outcome.
 */
package com.ixbelia.amazon.alex;

public interface onAlexCallBack {
    void onSuccess(ResponseContent res);
    void onFailed();
    void onExeption(Exception error);
    void onCancel();
}
