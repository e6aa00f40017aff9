/*
 * Callback pair: onSuccess receives the typed result and onFail receives the error.
 */
package com.jalrolix.sdk.gosignsdk.listener;

public interface RestApiListener<T> {
    void onSuccess(T data);
    void onFail(Throwable error);
}
