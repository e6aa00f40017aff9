/*
 * Generates a device key pair off the main thread, sized and typed by DeviceRegistrationSettings
 * through KeyPairManager, and then sets up SigningManager with a signature algorithm built from
 * the pending authorisation's hash algorithm and the key type. Any failure is kept in the error
 * field during doInBackground, and onPostExecute reports the outcome on the main thread. It
 * reports either the error or success to the listener.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;

import com.jalrolix.sdk.gosignsdk.network.response.DeviceRegistrationSettings;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;
import com.jalrolix.sdk.gosignsdk.utils.StringUtils;

class KeyPairGenerationTask extends AsyncTask<String, String, String> {
    /**
     * Gives the key size and key type for generation; the key type is also the second half of the
     * signature algorithm name.
     */
    private final DeviceRegistrationSettings deviceSetting;
    private final OnKeyPairGenerationListener listener;
    /**
     * Read only for its hash algorithm.
     */
    private final PendingAuthorisationAPIResponse pendingResponse;
    /**
     * What stopped the work in the background, reported by onPostExecute on the main thread.
     */
    private Throwable error;

    public KeyPairGenerationTask(PendingAuthorisationAPIResponse pendingResponse, DeviceRegistrationSettings deviceSetting, OnKeyPairGenerationListener listener) {
        this.listener = listener;
        this.pendingResponse = pendingResponse;
        this.deviceSetting = deviceSetting;
    }

    /**
     * Uses DeviceRegistrationSettings.defaultSetting() instead of settings fetched from the
     * service.
     */
    public KeyPairGenerationTask(PendingAuthorisationAPIResponse pendingResponse, OnKeyPairGenerationListener listener) {
        this.deviceSetting = DeviceRegistrationSettings.defaultSetting();
        this.pendingResponse = pendingResponse;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Always returns null; the outcome travels in the error field, which onPostExecute reads.
     */
    @Override
    protected String doInBackground(String... strings) {
        try {
            final KeyPairManager keypairManager = KeyPairManager.getInstance();
            // Below API 23 no key pair is generated, and onPostExecute reports that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!deviceSetting.isBiometricRequired()) {
                    keypairManager.generateHardwareKeyPair(deviceSetting.getDeviceKeySize(), deviceSetting.getDeviceKeyType());
                } else {
                    keypairManager.generateSoftwareKeyPair(deviceSetting.getDeviceKeySize(), deviceSetting.getDeviceKeyType());
                }

                // After generation, so that the signature signs with the new key.
                authenticateOnAuthorization();
            } else {
                error = new Throwable("Key pair generation needs API 23 or later");
            }
        } catch (Exception e) {
            // onPostExecute reports it instead of onKeyPairGenerated.
            e.printStackTrace();
            error = e;
        }

        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void authenticateOnAuthorization() {
        // The key pair has already been generated when this check fails, but the task still
        // reports an error.
        if (!StringUtils.valid(pendingResponse.getHashAlgorithm())) {
            // Reported by onPostExecute through onError, in place of onKeyPairGenerated.
            error = new Throwable(ErrorMessage.ALGORITHM_IS_REQUIRED);
            return;
        }

        // For example, the hash algorithm SHA256 with the key type RSA gives SHA256withRSA.
        final String signatureAlgorithm = pendingResponse.getHashAlgorithm() + "with" + deviceSetting.getDeviceKeyType();
        SigningManager.getInstance().initSignature(signatureAlgorithm);
    }

    private boolean isBiometricEnrolled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final BiometricManager bm = BiometricManager.from(context);

            final int canAuthenticate = bm.canAuthenticate();
            return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
        }

        return false;
    }

    /**
     * Runs on the main thread. A recorded error takes priority, so onKeyPairGenerated is called
     * only when both generation and signature setup finished. The listener must be non-null.
     */
    @Override
    protected void onPostExecute(String string) {
        super.onPostExecute(string);
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onKeyPairGenerated();
        }
    }

    /**
     * Each run of the task calls exactly one of these two methods.
     */
    public interface OnKeyPairGenerationListener {
        void onKeyPairGenerated();

        void onError(Throwable throwable);
    }
}
