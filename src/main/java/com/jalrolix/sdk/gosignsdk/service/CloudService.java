/*
 * Declares the Retrofit endpoints of the cloud signing service. Each method returns an RxJava
 * Single that emits one parsed response or an error, and its path is resolved against the base URL
 * of the Retrofit instance that builds it. The sign-in flows (enrolment, OTP and QR code
 * verification, and token renewal) yield TokenInfo. The other calls cover certificates, registered
 * devices, pending authorisation requests, the user profile and push notification registration.
 */
package com.jalrolix.sdk.gosignsdk.service;

import com.jalrolix.sdk.gosignsdk.network.request.AuthUserRequest;
import com.jalrolix.sdk.gosignsdk.network.request.CertificateRequest;
import com.jalrolix.sdk.gosignsdk.network.request.DevicePushNotificationAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyOTPAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyQRCodeAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.response.AuthUserResponse;
import com.jalrolix.sdk.gosignsdk.network.response.AuthorisationPendingResponse;
import com.jalrolix.sdk.gosignsdk.network.response.CertificateResponse;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceInfo;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceRegistrationSettings;
import com.jalrolix.sdk.gosignsdk.network.response.GenerateQRCodeAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.TokenInfo;
import com.jalrolix.sdk.gosignsdk.network.response.UserProfileAPIResponse;

import io.reactivex.Single;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CloudService {

    @POST("v1/user/enrol")
    Single<AuthUserResponse> authUser(@Body AuthUserRequest request);

    @POST("v1/authentication/otp/verify")
    Single<TokenInfo> verifyOTP(@Body VerifyOTPAPIRequest request);

    /**
     * Shares the v1/authenticate path with the client authentication call, but sends a refresh
     * token as a query parameter and parses the reply as TokenInfo.
     */
    @POST("v1/authenticate")
    Single<TokenInfo> renewAccessToken(@Query("grant_type") String grantType,
                                       @Query("refresh_token") String refreshToken,
                                       @Query("client_secret") String clientSecret,
                                       @Query("client_id") String clientId);

    @POST("v1/authorization/certificate")
    Single<CertificateResponse> certificate(@Body CertificateRequest request);

    @GET("v1/authorization/devices")
    Single<List<DeviceInfo>> listRegisteredDevices(@Query("user_id") String userId);

    /**
     * Response<Void> lets the caller read the HTTP status while no response body is converted. The
     * other delete and push registration calls use the same pattern.
     */
    @DELETE("v1/authorization/devices/{device_id}")
    Single<Response<Void>> deleteDevice(@Path("device_id") String deviceId);

    @GET("v1/authorization/request")
    Single<PendingAuthorisationAPIResponse> getPendingAuthorisation();

    /**
     * Takes the same PendingAuthorisationAPIResponse type that getPendingAuthorisation returns, so
     * a fetched request can be updated and sent back under its request id.
     */
    @PUT("v1/authorization/request/{request_id}")
    Single<AuthorisationPendingResponse> authorisationPending(@Path("request_id") String requestId, @Body PendingAuthorisationAPIResponse request);

    @DELETE("v1/authorization/request/{request_id}")
    Single<Response<Void>> cancelPendingRequest(@Path("request_id") String requestId);

    @GET("v1/users/profile")
    Single<UserProfileAPIResponse> getUserProfile();

    @GET("v1/users/profile/device/settings")
    Single<DeviceRegistrationSettings> getDeviceRegistrationSettings();

    /**
     * The client and user ids fill the URL path, while format and size go in the query string.
     * Retrofit drops a query parameter whose value is null.
     */
    @GET("v1/authentication/qrcode/{clientID}/{userID}")
    Single<GenerateQRCodeAPIResponse> generateQRCode(@Path("clientID") String clientID,
                                                     @Path("userID") String userID,
                                                     @Query("format") String format,
                                                     @Query("size") String size);

    @POST("v1/authentication/qrcode")
    Single<TokenInfo> verifyQRCode(@Body VerifyQRCodeAPIRequest request);

    @POST("v1/authorization/push/notification")
    Single<Response<Void>> registerDeviceForPushNotification(@Body DevicePushNotificationAPIRequest request);

    @DELETE("v1/authorization/push/notification/{device_token}")
    Single<Response<Void>> deleteDeviceForPushNotification(@Path("device_token") String deviceToken);


}
