/*
 * Holds the device key and authentication policy as sent by the server, with a getter and setter
 * for each setting. Annotated fields are filled from their snake_case keys. defaultSetting builds
 * a local policy instead: a 2048-bit RSA device key, with biometrics required exactly when the
 * device has usable biometric hardware.
 */
package com.jalrolix.sdk.gosignsdk.network.response;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.sdk.gosignsdk.helpers.SDKSetup;

public class DeviceRegistrationSettings {

    /**
     * Reads SDKSetup.context, so a context must be stored there first. Fields not set here keep
     * Java defaults: secureElementRequired is false, and deviceID, allowedDevices and
     * clockToleranceOnAuthCERT are null.
     */
    public static DeviceRegistrationSettings defaultSetting() {
        DeviceRegistrationSettings drs = new DeviceRegistrationSettings();
        drs.setDeviceKeySize(2048);
        drs.setDeviceKeyType(KeyProperties.KEY_ALGORITHM_RSA);
        drs.setBiometricRequired(isHardwareAvailable(SDKSetup.context));
        return drs;
    }

    /**
     * Below API 23 this always returns false. From API 23 on, any result other than no hardware or
     * hardware unavailable counts as available. So a device with a sensor but nothing enrolled
     * (BIOMETRIC_ERROR_NONE_ENROLLED) returns true.
     */
    private static boolean isHardwareAvailable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager bm = BiometricManager.from(context);
            int canAuthenticate = bm.canAuthenticate();
            return (canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    && canAuthenticate != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        }

        return false;
    }

    /**
     * Has no SerializedName, so its key is the field name deviceID.
     */
    private String deviceID;

    @SerializedName("device_key_type")
    private String deviceKeyType;

    @SerializedName("device_key_size")
    private int deviceKeySize;

    @SerializedName("secure_element_required")
    private boolean secureElementRequired;

    @SerializedName("biometric_required")
    private boolean biometricRequired;

    @SerializedName("allowed_devices")
    private String allowedDevices;

    /**
     * Kept as the raw string; nothing here parses it into a number.
     */
    @SerializedName("clock_tolerance_on_auth_cert")
    private String clockToleranceOnAuthCERT;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceKeyType() {
        return deviceKeyType;
    }

    public void setDeviceKeyType(String deviceKeyType) {
        this.deviceKeyType = deviceKeyType;
    }

    public int getDeviceKeySize() {
        return deviceKeySize;
    }

    public void setDeviceKeySize(int deviceKeySize) {
        this.deviceKeySize = deviceKeySize;
    }

    public boolean isSecureElementRequired() {
        return secureElementRequired;
    }

    public void setSecureElementRequired(boolean secureElementRequired) {
        this.secureElementRequired = secureElementRequired;
    }

    public boolean isBiometricRequired() {
        return biometricRequired;
    }

    public void setBiometricRequired(boolean biometricRequired) {
        this.biometricRequired = biometricRequired;
    }

    public String getAllowedDevices() {
        return allowedDevices;
    }

    public void setAllowedDevices(String allowedDevices) {
        this.allowedDevices = allowedDevices;
    }

    public String getClockToleranceOnAuthCERT() {
        return clockToleranceOnAuthCERT;
    }

    public void setClockToleranceOnAuthCERT(String clockToleranceOnAuthCERT) {
        this.clockToleranceOnAuthCERT = clockToleranceOnAuthCERT;
    }
}
