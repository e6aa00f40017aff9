/*
 * Service callback that adds a typed success result to the shared onFail.
 */
package com.jalrolix.sdk.gosignsdk.listener;

public interface ServiceApiListener<T> extends ServiceApiFailureListener {
    void onSuccess(T result);
}
