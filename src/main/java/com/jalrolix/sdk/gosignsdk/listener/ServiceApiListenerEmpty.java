/*
 * Service callback for calls whose success carries no data, alongside the shared onFail.
 */
package com.jalrolix.sdk.gosignsdk.listener;

public interface ServiceApiListenerEmpty extends ServiceApiFailureListener {
    void onSuccess();
}
