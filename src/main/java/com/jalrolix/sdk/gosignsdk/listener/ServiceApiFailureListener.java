/*
 * Callback for a failed service call, which receives a ResponseError.
 */
package com.jalrolix.sdk.gosignsdk.listener;

import com.jalrolix.sdk.gosignsdk.network.response.ResponseError;

public interface ServiceApiFailureListener {
    void onFail(ResponseError error);
}
