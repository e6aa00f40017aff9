/*
 * Declares the public operations of the SDK: client and user authentication, OTP and QR-code
 * verification, token renewal, device and push-notification registration, pending-authorisation
 * handling, and profile and settings lookups. Every operation returns void and reports through a
 * listener. A ServiceApiListener carries a typed result, and a ServiceApiListenerEmpty is used
 * where there is none. Callers obtain the implementation through get().
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListener;
import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListenerEmpty;
import com.jalrolix.sdk.gosignsdk.network.request.ClientAuthenticateAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.DeleteDeviceForNotificationAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.DevicePushNotificationAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.GenerateQRCodeAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyOTPAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyQRCodeAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.response.AuthClientResponse;
import com.jalrolix.sdk.gosignsdk.network.response.AuthUserResponse;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceInfo;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceRegistrationSettings;
import com.jalrolix.sdk.gosignsdk.network.response.GenerateQRCodeAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.TokenInfo;
import com.jalrolix.sdk.gosignsdk.network.response.UserProfileAPIResponse;

import java.util.List;

public interface GoSignSDK {

    /**
     * Delegates to GoSignSdkImpl.getInstance(), so callers work only with this interface.
     */
    static GoSignSDK get() {
        return GoSignSdkImpl.getInstance();
    }

    /**
     * Its listener carries an AuthClientResponse, the type GoSignManager.handleAuthClient takes
     * when it saves the client access token.
     */
    void authenticateClient(ClientAuthenticateAPIRequest clientAuthenticateAPIRequest, ServiceApiListener<AuthClientResponse> serviceApiListener);

    /**
     * The username comes with an AuthUserResponse listener, the same pair
     * GoSignManager.handleAuthUser accepts before it stores the tokens and user ID.
     */
    void authenticateUser(String username, ServiceApiListener<AuthUserResponse> serviceApiListener);

    /**
     * The OTP, QR-code and renewal calls all report a TokenInfo, whose access token, refresh token
     * and expiresIn GoSignPrefs can hold.
     */
    void verifyOTP(VerifyOTPAPIRequest verifyOTPAPIRequest, ServiceApiListener<TokenInfo> serviceApiListener);

    /**
     * This overload renews with the refresh token that user authentication stored, unlike the one
     * that follows, which takes it from the caller.
     */
    void renewAccessToken(String clientId, String clientSecret, ServiceApiListener<TokenInfo> serviceApiListener);

    void renewAccessToken(String refreshToken, String clientId, String clientSecret, ServiceApiListener<TokenInfo> serviceApiListener);

    void registerDevice(ServiceApiListener<AuthUserResponse> serviceApiListener);

    void listRegisteredDevices(ServiceApiListener<List<DeviceInfo>> serviceApiListener);

    void listRegisteredDevices(String userId, ServiceApiListener<List<DeviceInfo>> serviceApiListener);

    /**
     * The overload without deviceId deletes the device that registration stored.
     */
    void deleteDevice(String deviceId, ServiceApiListenerEmpty serviceApiListenerEmpty);

    void deleteDevice(ServiceApiListenerEmpty serviceApiListenerEmpty);

    void getPendingAuthorisationRequest(ServiceApiListener<PendingAuthorisationAPIResponse> serviceApiListener);

    /**
     * Pending requests are described by PendingAuthorisationAPIResponse, the type GoSignPrefs can
     * store; the overloads without an item take no request object at all.
     */
    void authorisationPendingRequest(PendingAuthorisationAPIResponse item, ServiceApiListenerEmpty serviceApiListenerEmpty);

    void authorisationPendingRequest(final ServiceApiListenerEmpty serviceApiListenerEmpty);

    void cancelPendingRequest(PendingAuthorisationAPIResponse item, ServiceApiListenerEmpty serviceApiListenerEmpty);

    void cancelPendingRequest(final ServiceApiListenerEmpty serviceApiListenerEmpty);

    void getUserProfile(ServiceApiListener<UserProfileAPIResponse> serviceApiListener);

    void getDeviceRegistrationSettings(final ServiceApiListener<DeviceRegistrationSettings> serviceApiListener);

    void generateQRCode(GenerateQRCodeAPIRequest generateQRCodeAPIRequest, ServiceApiListener<GenerateQRCodeAPIResponse> serviceApiListener);

    void verifyQRCode(VerifyQRCodeAPIRequest verifyQRCodeAPIRequest, ServiceApiListener<TokenInfo> serviceApiListener);

    /**
     * Push-notification registration and removal report through ServiceApiListenerEmpty, with no
     * result type.
     */
    void registerDeviceForPushNotification(DevicePushNotificationAPIRequest devicePushNotificationAPIRequest, ServiceApiListenerEmpty serviceApiListenerEmpty);

    void deleteDeviceForPushNotification(DeleteDeviceForNotificationAPIRequest deleteDeviceForNotificationAPIRequest, ServiceApiListenerEmpty serviceApiListenerEmpty);

}
