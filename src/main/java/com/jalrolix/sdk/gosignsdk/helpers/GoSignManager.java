/*
 * Stores the tokens and user ID from authentication responses in GoSignPrefs, forwards each
 * response to the caller's listener, and checks for fingerprint hardware. It is a lazily created
 * singleton with no state of its own. Everything it saves goes through GoSignPrefs, which must be
 * initialized first or its setters throw.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListener;
import com.jalrolix.sdk.gosignsdk.network.response.AuthClientResponse;
import com.jalrolix.sdk.gosignsdk.network.response.AuthUserResponse;
import com.jalrolix.sdk.gosignsdk.utils.StringUtils;

class GoSignManager {

    private static GoSignManager INSTANCE = null;

    private GoSignManager() {

    }

    public static synchronized GoSignManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GoSignManager();
        }

        return INSTANCE;
    }

    public void handleAuthClient(AuthClientResponse result, ServiceApiListener<AuthClientResponse> listener) {
        String accessToken = result.getAccessToken();
        // Only a valid token is stored, but the listener is notified either way.
        if (StringUtils.valid(accessToken)) {
            GoSignPrefs.getInstance().putTokenAuthClient(accessToken);
        }

        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    public void handleAuthUser(AuthUserResponse result, String username, ServiceApiListener<AuthUserResponse> listener) {

        if (result.getTokenInfo() != null) {
            if (StringUtils.valid(result.getTokenInfo().getAccessToken())) {
                GoSignPrefs.getInstance().putTokenAuthUser(result.getTokenInfo().getAccessToken());
            }

            if (StringUtils.valid(result.getTokenInfo().getRefreshToken())) {
                GoSignPrefs.getInstance().putRefreshTokenAuthUser(result.getTokenInfo().getRefreshToken());
            }

            // expiresIn is turned into an absolute time: GoSignPrefs.putTokenExpiredTime keeps 80%
            // of it, so "3600" becomes now plus 2880 seconds.
            if (StringUtils.valid(result.getTokenInfo().getExpiresIn())) {
                GoSignPrefs.getInstance().putTokenExpiredTime(result.getTokenInfo().getExpiresIn());
            }
        }

        if (StringUtils.valid(username)) {
            // The saved username becomes the user ID that CertificateManager uses as the CSR
            // common name and as the key store alias.
            GoSignPrefs.getInstance().putUserId(username);
        }

        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    public boolean isFingerprintExists() {
        boolean isSuccessFingerprint = false;
        try {
            // Below API 23, and on any exception, the result stays false. Only hardware presence
            // is checked, not whether fingerprints are enrolled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = SDKSetup.context.getSystemService(FingerprintManager.class);
                isSuccessFingerprint = fingerprintManager.isHardwareDetected();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccessFingerprint;
    }
}
