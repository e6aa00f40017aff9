/*
 * Request body that carries a device token for push notifications. Both constructors set os_type
 * to ANDROID, and the token can also be given after construction through setDeviceToken.
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;

public class DevicePushNotificationAPIRequest {
    @SerializedName("device_token")
    private String deviceToken;
    @SerializedName("os_type")
    private String osType;
    public DevicePushNotificationAPIRequest() {
        osType = "ANDROID";
    }

    public DevicePushNotificationAPIRequest(String deviceToken) {
        this.deviceToken = deviceToken;
        osType = "ANDROID";
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
