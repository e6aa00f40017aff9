/*
 * Read-only entry in the registered-device listing. DeviceTest compares its id with the stored
 * settings id and its name with the Build manufacturer and model. The booleans read false when a
 * key is absent.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("biometric")
    private boolean biometric;
    @SerializedName("secure_element")
    private boolean secureElement;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isBiometric() {
        return biometric;
    }

    public boolean isSecureElement() {
        return secureElement;
    }
}
