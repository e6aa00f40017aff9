/*
 * Request body naming one device token under the JSON key device_token. The no-argument
 * constructor leaves the token null until it is filled from outside.
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;

public class DeleteDeviceForNotificationAPIRequest {
    @SerializedName("device_token")
    private String deviceToken;
    public DeleteDeviceForNotificationAPIRequest() {}

    public DeleteDeviceForNotificationAPIRequest(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

}
