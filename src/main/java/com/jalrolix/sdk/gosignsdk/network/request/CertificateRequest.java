/*
 * Gson request body for device registration: the CSR text plus a nested Device block with the
 * device id, its name and the biometric and secure-element flags. All fields are set through
 * setters and have no getters, and Gson writes them under their snake_case names.
 */
package com.jalrolix.sdk.gosignsdk.network.request;

import com.google.gson.annotations.SerializedName;

public class CertificateRequest {
    @SerializedName("csr")
    private String csr;
    @SerializedName("device")
    private Device device;

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Serialized under "device", with the same JSON keys that DeviceInfo reads back from the
     * device listing; unset booleans are sent as false.
     */
    public static class Device {
        @SerializedName("device_id")
        private String deviceId;
        @SerializedName("device_name")
        private String deviceName;
        @SerializedName("biometric")
        private boolean biometric;
        @SerializedName("secure_element")
        private boolean secureElement;

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setBiometric(boolean biometric) {
            this.biometric = biometric;
        }

        public void setSecureElement(boolean secureElement) {
            this.secureElement = secureElement;
        }
    }
}
