/*
 * Implements the SDK's network operations against two Retrofit services: authService for client
 * authentication and cloudService for everything else. Most device and authorisation calls first
 * compare the stored token expiry and fail at once, without a request, when it has passed. Each
 * call then picks an SdkInterceptor setup and hands a Single to sub, which delivers the outcome to
 * an inner RestApiListener on the main thread. That listener forwards data to the caller, stores
 * it in GoSignPrefs or GoSignManager, or passes the throwable to handleResponseFail, which turns
 * it into a ResponseError. GoSignPrefs is the state shared between calls:
 * getPendingAuthorisationRequest and getDeviceRegistrationSettings save what registerDevice and
 * the no-argument authorise and cancel calls read later, so those fetches have to succeed first.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalrolix.sdk.gosignsdk.listener.RestApiListener;
import com.jalrolix.sdk.gosignsdk.listener.ServiceApiFailureListener;
import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListener;
import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListenerEmpty;
import com.jalrolix.sdk.gosignsdk.network.request.AuthUserRequest;
import com.jalrolix.sdk.gosignsdk.network.request.ClientAuthenticateAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.DeleteDeviceForNotificationAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.DevicePushNotificationAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.GenerateQRCodeAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.RenewAccessTokenRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyOTPAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyQRCodeAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.response.AuthClientResponse;
import com.jalrolix.sdk.gosignsdk.network.response.AuthUserResponse;
import com.jalrolix.sdk.gosignsdk.network.response.AuthorisationPendingResponse;
import com.jalrolix.sdk.gosignsdk.network.response.BEResponse;
import com.jalrolix.sdk.gosignsdk.network.response.CertificateResponse;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceInfo;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceRegistrationSettings;
import com.jalrolix.sdk.gosignsdk.network.response.ErrorType;
import com.jalrolix.sdk.gosignsdk.network.response.GenerateQRCodeAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.ResponseError;
import com.jalrolix.sdk.gosignsdk.network.response.TokenInfo;
import com.jalrolix.sdk.gosignsdk.network.response.UserProfileAPIResponse;
import com.jalrolix.sdk.gosignsdk.service.AuthenticateService;
import com.jalrolix.sdk.gosignsdk.service.CloudService;
import com.jalrolix.sdk.gosignsdk.utils.Constant;
import com.jalrolix.sdk.gosignsdk.utils.StringUtils;
import com.jalrolix.sdk.gosignsdk.utils.Utils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Process-wide singleton behind GoSignSDK. Each call first sets the static SdkInterceptor fields
 * and then subscribes, and sub keeps the header and encoding mode they give for that call's
 * request.
 */
class GoSignSdkImpl implements GoSignSDK {

    /**
     * Created lazily by getInstance, which is the only place it is assigned.
     */
    private static GoSignSdkImpl INSTANCE = null;

    /**
     * Receives client and user authentication results together with the caller's listener, so
     * those two calls leave it to GoSignManager to decide what the listener hears.
     */
    private final GoSignManager goSignManager;

    /**
     * Holds every subscription made through sub until it finishes, so in-flight requests belong
     * to this singleton rather than to any caller.
     */
    private final CompositeDisposable mComposite;

    /**
     * Used only by authenticateClient; every other request goes through cloudService.
     */
    private final AuthenticateService authService;

    private final CloudService cloudService;

    /**
     * The constructor runs only on the first getInstance call, so both Retrofit services and the
     * composite are built once per process.
     */
    private GoSignSdkImpl() {
        mComposite = new CompositeDisposable();
        goSignManager = GoSignManager.getInstance();
        authService = RetrofitClient.Builder().createService(AuthenticateService.class);
        cloudService = RetrofitClient.Builder().createService(CloudService.class);
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance with
     * its own composite and services.
     */
    public static synchronized GoSignSdkImpl getInstance() {
        return INSTANCE == null ? INSTANCE = new GoSignSdkImpl() : INSTANCE;
    }

    @Override
    public void authenticateClient(ClientAuthenticateAPIRequest request, ServiceApiListener<AuthClientResponse> listener) {
        // Client authentication is sent without a bearer token, form-encoded
        SdkInterceptor.ACCESS_TOKEN = "";
        SdkInterceptor.isURLEncoded = true;

        // The three form fields come straight from the request.
        sub(authService.authenticateClient(request.getClientId(), request.getClientSecret(), request.getGrantType()), new RestApiListener<AuthClientResponse>() {
            @Override
            public void onSuccess(AuthClientResponse data) {
                goSignManager.handleAuthClient(data, listener);
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });

    }

    /**
     * The user ID is used twice: in the request body and, with the response, in
     * GoSignManager.handleAuthUser.
     */
    @Override
    public void authenticateUser(String userId, ServiceApiListener<AuthUserResponse> listener) {
        //        セットアップクライアントトークン
        SdkInterceptor.SetupClientToken();

        sub(cloudService.authUser(new AuthUserRequest(userId)), new RestApiListener<AuthUserResponse>() {
            @Override
            public void onSuccess(AuthUserResponse data) {
                goSignManager.handleAuthUser(data, userId, listener);
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void verifyOTP(VerifyOTPAPIRequest request, ServiceApiListener<TokenInfo> listener) {
        //        セットアップクライアントトークン
        SdkInterceptor.SetupClientToken();

        // The TokenInfo is passed on as it is; nothing in this method stores it or its expiry.
        sub(cloudService.verifyOTP(request), new RestApiListener<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void renewAccessToken(String clientId, String clientSecret, ServiceApiListener<TokenInfo> listener) {
        // Delegates with the refresh token that GoSignPrefs holds for the authenticated user.
        renewAccessToken(GoSignPrefs.getInstance().getRefreshTokenAuthUser(), clientId, clientSecret, listener);
    }

    @Override
    public void renewAccessToken(String refreshToken, String clientId, String clientSecret, ServiceApiListener<TokenInfo> listener) {
        // Form-encoded like client authentication; only the encoding flag is changed here, and the
        // token fields stay as the last setup left them.
        SdkInterceptor.isURLEncoded = true;
        final RenewAccessTokenRequest request = new RenewAccessTokenRequest();
        request.setClientId(clientId);
        request.setClientSecret(clientSecret);
        request.setRefreshToken(refreshToken);
        // The grant type comes from RenewAccessTokenRequest itself, not from the caller, and the
        // four values go to the service as grant type, refresh token, secret and client ID.
        sub(cloudService.renewAccessToken(request.getGrantType(), request.getRefreshToken(), request.getClientSecret(), request.getClientId()), new RestApiListener<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    /**
     * Reads the pending authorisation and device settings stored in GoSignPrefs; if either is
     * missing, it fails with NEED_TO_AUTHENTICATE_PENDING_REQUEST before any key is made. The
     * listener must be non-null here, because the early failures call it without a check.
     */
    @Override
    public void registerDevice(ServiceApiListener<AuthUserResponse> listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        final PendingAuthorisationAPIResponse pdr = GoSignPrefs.getInstance().getPendingAuthorisation();
        final DeviceRegistrationSettings drs = GoSignPrefs.getInstance().getDeviceSettings();

        if (pdr == null || drs == null) {
            listener.onFail(createException(ErrorMessage.NEED_TO_AUTHENTICATE_PENDING_REQUEST));
            return;
        }

        //key ペアを生成する
        // With the service's settings, whose key type the approval's signature algorithm names.
        new KeyPairGenerationTask(pdr, drs, new KeyPairGenerationTask.OnKeyPairGenerationListener() {
            // Called on the main thread after the background work, so RemoteAuthorizationManager
            // is set up with the same settings the key pair was built from before the certificate
            // request is made.
            @Override
            public void onKeyPairGenerated() {
                /*
                公開鍵からcsrを作成し、証明書IF(/certificate)を呼び出し、preferenceに実装して登録完了
                 */
                RemoteAuthorizationManager.getInstance().initDeviceRegistration(drs);

                subRegisterDevice(listener);
            }

            // Key generation failures, including a missing hash algorithm, are not HttpException
            // or JsonParseException, so handleResponseFail reports them as SomeThingWentWrong with
            // the throwable's message.
            @Override
            public void onError(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        }
        ).execute();
    }

    /**
     * Sets up the interceptor again because key generation ran in the background, and other calls
     * may have changed the static SdkInterceptor fields in the meantime.
     */
    private void subRegisterDevice(final ServiceApiListener<AuthUserResponse> listener) {
        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        // A null certificate body is ignored. Otherwise the created certificate is stored through
        // RemoteAuthorizationManager, and then the listener is told of success.
        sub(cloudService.certificate(RemoteAuthorizationManager.getInstance().generateCertificateRequest()), new RestApiListener<CertificateResponse>() {
            @Override
            public void onSuccess(CertificateResponse data) {
                if (data != null) {
                    RemoteAuthorizationManager.getInstance().updateCreatedCertificate(data);
                    if (listener != null) {
                        // The listener gets null on success, because the certificate stays with
                        // RemoteAuthorizationManager.
                        listener.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    /**
     * Uses the user ID stored in GoSignPrefs.
     */
    @Override
    public void listRegisteredDevices(ServiceApiListener<List<DeviceInfo>> listener) {
        //登録された機器一覧を取得する
        listRegisteredDevices(GoSignPrefs.getInstance().getUserID(), listener);
    }

    /**
     * Sent with the client-token setup and without the access-token expiry check that the device
     * calls make.
     */
    @Override
    public void listRegisteredDevices(String userId, ServiceApiListener<List<DeviceInfo>> listener) {
        //        セットアップクライアントトークン
        SdkInterceptor.SetupClientToken();

        sub(cloudService.listRegisteredDevices(userId), new RestApiListener<List<DeviceInfo>>() {
            @Override
            public void onSuccess(List<DeviceInfo> data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    /**
     * Its service returns Response<Void>, so Retrofit delivers non-2xx replies through onSuccess
     * rather than onFail, and handleResponseSuccessForEmptyData tells success from failure.
     */
    @Override
    public void deleteDevice(String deviceId, ServiceApiListenerEmpty listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();
        sub(cloudService.deleteDevice(deviceId), new RestApiListener<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> data) {
                // Runs for every delivered response, whatever its status, before the listener is
                // told.
                RemoteAuthorizationManager.getInstance().removeDataIfDeviceSecurityChanged();

                handleResponseSuccessForEmptyData(listener, data);
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    /**
     * Uses the device ID stored with the registration settings. With no settings, or an ID that
     * StringUtils.valid rejects, it fails with DEVICE_IS_NOT_REGISTERED and sends no request.
     */
    @Override
    public void deleteDevice(ServiceApiListenerEmpty listener) {
        DeviceRegistrationSettings deviceSettings = GoSignPrefs.getInstance().getDeviceSettings();
        if (deviceSettings != null && StringUtils.valid(deviceSettings.getDeviceID())) {
            deleteDevice(deviceSettings.getDeviceID(), listener);
        } else {
            listener.onFail(createResponseError(ErrorType.SomeThingWentWrong, ErrorMessage.DEVICE_IS_NOT_REGISTERED));
        }
    }

    @Override
    public void getPendingAuthorisationRequest(ServiceApiListener<PendingAuthorisationAPIResponse> listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        sub(cloudService.getPendingAuthorisation(), new RestApiListener<PendingAuthorisationAPIResponse>() {
            @Override
            public void onSuccess(PendingAuthorisationAPIResponse data) {
                // Replaces the stored pending authorisation, so the later no-argument authorise
                // and cancel calls and registerDevice act on this one.
                GoSignPrefs.getInstance().putPendingAuthorisation(data);
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                // A failed fetch clears the stored value, so registerDevice and the no-argument
                // authorise and cancel calls fail until a later fetch succeeds.
                GoSignPrefs.getInstance().putPendingAuthorisation(null);
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void authorisationPendingRequest(PendingAuthorisationAPIResponse response, ServiceApiListenerEmpty listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        // authenticateOnAuthorization and processAuthorizationRequest run right away on the
        // calling thread, before subscription, so any exception they throw is caught below; errors
        // from the request itself arrive later through onFail instead.
        try {
            RemoteAuthorizationManager.getInstance().authenticateOnAuthorization();
            //            セットアップデフォルト
            SdkInterceptor.SetupDefault();
            // The body sent with the transaction ID is whatever processAuthorizationRequest builds
            // from the given response.
            sub(cloudService.authorisationPending(response.getTransactionID(),
                    RemoteAuthorizationManager.getInstance().processAuthorizationRequest(response)), new RestApiListener<AuthorisationPendingResponse>() {
                @Override
                public void onSuccess(AuthorisationPendingResponse data) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onFail(Throwable throwable) {
                    handleResponseFail(listener, throwable);
                }
            });
        } catch (Exception e) {
            handleResponseFail(listener, e);
        }
    }

    @Override
    public void authorisationPendingRequest(ServiceApiListenerEmpty listener) {
        // Uses the value saved by getPendingAuthorisationRequest. If it is null, or its check()
        // returns false, the call ends with PENDING_AUTHORIZATION_DOES_NOT_EXIST and sends no
        // request.
        final PendingAuthorisationAPIResponse pendingResponse = GoSignPrefs.getInstance().getPendingAuthorisation();
        if (pendingResponse == null || !pendingResponse.check()) {
            listener.onFail(createException(ErrorMessage.PENDING_AUTHORIZATION_DOES_NOT_EXIST));
            return;
        }

        authorisationPendingRequest(pendingResponse, listener);
    }

    @Override
    public void cancelPendingRequest(PendingAuthorisationAPIResponse request, ServiceApiListenerEmpty listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        sub(cloudService.cancelPendingRequest(request.getTransactionID()), new RestApiListener<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> data) {
                // Cleared for any delivered response, before its status is checked.
                GoSignPrefs.getInstance().putPendingAuthorisation(null);
                handleResponseSuccessForEmptyData(listener, data);
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void cancelPendingRequest(ServiceApiListenerEmpty listener) {
        // Same guard as the no-argument authorisationPendingRequest, using the stored pending
        // authorisation.
        PendingAuthorisationAPIResponse pendingResponse = GoSignPrefs.getInstance().getPendingAuthorisation();
        if (pendingResponse == null || !pendingResponse.check()) {
            listener.onFail(createException(ErrorMessage.PENDING_AUTHORIZATION_DOES_NOT_EXIST));
            return;
        }

        cancelPendingRequest(pendingResponse, listener);
    }

    @Override
    public void getUserProfile(ServiceApiListener<UserProfileAPIResponse> listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        // The profile is passed through as it is; nothing here stores it.
        sub(cloudService.getUserProfile(), new RestApiListener<UserProfileAPIResponse>() {
            @Override
            public void onSuccess(UserProfileAPIResponse data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void getDeviceRegistrationSettings(ServiceApiListener<DeviceRegistrationSettings> listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        sub(cloudService.getDeviceRegistrationSettings(), new RestApiListener<DeviceRegistrationSettings>() {
            @Override
            public void onSuccess(DeviceRegistrationSettings data) {
                // A null body is dropped and the listener is not called. Otherwise the settings
                // are saved for registerDevice and passed to RemoteAuthorizationManager before the
                // listener hears of them.
                if (data != null) {
                    GoSignPrefs.getInstance().putDeviceSettings(data);
                    RemoteAuthorizationManager.getInstance().initDeviceRegistration(data);
                    if (listener != null) {
                        listener.onSuccess(data);
                    }
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void generateQRCode(GenerateQRCodeAPIRequest request, ServiceApiListener<GenerateQRCodeAPIResponse> listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        // The client and user IDs come from the request, not from GoSignPrefs, and the format is
        // sent as its type value.
        sub(cloudService.generateQRCode(request.getClientID(), request.getUserID(), request.getFormat().type, request.getSize()), new RestApiListener<GenerateQRCodeAPIResponse>() {
            @Override
            public void onSuccess(GenerateQRCodeAPIResponse data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void verifyQRCode(VerifyQRCodeAPIRequest request, ServiceApiListener<TokenInfo> listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        // Unlike verifyOTP, this call uses the default setup and is guarded by the expiry check.
        sub(cloudService.verifyQRCode(request), new RestApiListener<TokenInfo>() {
            @Override
            public void onSuccess(TokenInfo data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void registerDeviceForPushNotification(DevicePushNotificationAPIRequest request, ServiceApiListenerEmpty listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        // Any status reaches onSuccess here, because the service returns Response<Void>.
        sub(cloudService.registerDeviceForPushNotification(request), new RestApiListener<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> data) {
                handleResponseSuccessForEmptyData(listener, data);
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });
    }

    @Override
    public void deleteDeviceForPushNotification(DeleteDeviceForNotificationAPIRequest request, ServiceApiListenerEmpty listener) {
        //期限切れかどうかを確認する
        if (checkTokenExpiredTime()) {
            listener.onFail(createErrorExpiredToken());
            return;
        }

        //        セットアップデフォルト
        SdkInterceptor.SetupDefault();

        // Only the device token from the request is sent.
        sub(cloudService.deleteDeviceForPushNotification(request.getDeviceToken()), new RestApiListener<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> data) {
                handleResponseSuccessForEmptyData(listener, data);
            }

            @Override
            public void onFail(Throwable throwable) {
                handleResponseFail(listener, throwable);
            }
        });

    }

    /**
     * Network work runs on the io scheduler, and both callbacks are delivered on the Android main
     * thread. The Disposable is kept in mComposite until one of them runs.
     */
    private <T> void sub(Single<T> single, RestApiListener<T> responseListener) {
        // withCurrentSetup wraps the Single before the scheduler calls, so the interceptor state
        // that applies is the state at the moment sub is called.
        mComposite.add(SdkInterceptor.withCurrentSetup(single).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<T>() {
                    @Override
                    public void onSuccess(T data) {
                        // Uses delete rather than remove, so the finished observer leaves the
                        // composite without being disposed. It also runs before the listener, so a
                        // listener that throws still leaves no entry behind.
                        mComposite.delete(this);
                        responseListener.onSuccess(data);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mComposite.delete(this);
                        responseListener.onFail(throwable);
                    }
                }));
    }

    /**
     * Used for the Response<Void> calls, where HTTP errors do not throw. A 2xx reply calls
     * onSuccess. Otherwise the raw error body becomes the message if StringUtils.valid accepts it,
     * and Constant.FAIL_CODE is used when there is no such body or reading it fails. Unlike
     * handleResponseFail, the body is not parsed as BEResponse.
     */
    private <R> void handleResponseSuccessForEmptyData(ServiceApiListenerEmpty listener, Response<R> data) {
        if (listener != null) {
            if (data.isSuccessful()) {
                listener.onSuccess();
            } else {
                try {
                    if (data.errorBody() != null) {
                        String error = data.errorBody().string();
                        if (StringUtils.valid(error)) {
                            listener.onFail(createException(error));
                            return;
                        }
                    }

                    listener.onFail(createException(Constant.FAIL_CODE));
                } catch (IOException e) {
                    listener.onFail(createException(Constant.FAIL_CODE));
                }
            }
        }
    }

    /**
     * A null listener means nothing is reported. An HttpException is turned into a message from
     * its error body, a JsonParseException becomes DecodingError, and any other throwable becomes
     * SomeThingWentWrong with its own message.
     */
    private void handleResponseFail(ServiceApiFailureListener listener, final Throwable throwable) {
        if (listener == null) {
            return;
        }
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            Response<?> response = httpException.response();
            // The fallback kept when there is no error body, the body reads as invalid, or reading
            // it fails.
            String msg = Constant.FAIL_CODE;

            if (response != null && response.errorBody() != null) {
                try {
                    msg = response.errorBody().string();
                    if (!StringUtils.valid(msg)) {
                        msg = Constant.FAIL_CODE;
                    }
                } catch (IOException e) {
                    msg = Constant.FAIL_CODE;
                }
            }

            // A body Gson can read as a BEResponse gives SomeThingWentWrong with its description.
            // Text that is not a JSON object, such as Bad Gateway, makes Gson throw and is
            // reported as BadServerResponse carrying that text unchanged.
            try {
                final BEResponse beResponse = new Gson().fromJson(msg, BEResponse.class);
                listener.onFail(createResponseError(ErrorType.SomeThingWentWrong, beResponse.getDescription()));
            } catch (JsonParseException ex) {
                listener.onFail(createResponseError(ErrorType.BadServerResponse, msg));
            }
        } else if (throwable instanceof JsonParseException) {
            // Reached when a response body could not be decoded into the expected type.
            listener.onFail(createResponseError(ErrorType.DecodingError, throwable.getMessage()));
        } else {
            listener.onFail(createResponseError(ErrorType.SomeThingWentWrong, throwable.getMessage()));
        }
    }

    /**
     * Gives the SomeThingWentWrong type with the given message.
     */
    private ResponseError createException(String message) {
        return createResponseError(ErrorType.SomeThingWentWrong, message);
    }

    private ResponseError createResponseError(ErrorType errorType, String errorMessage) {
        final ResponseError responseError = new ResponseError();
        responseError.setErrorType(errorType);
        responseError.setErrorMessage(errorMessage);
        return responseError;
    }

    /**
     * Reported without any request when the stored expiry has passed.
     */
    private ResponseError createErrorExpiredToken() {
        return createResponseError(ErrorType.BadServerResponse, ErrorMessage.TOKEN_EXPIRED);
    }

    /**
     * Reads the expiry stored in GoSignPrefs; true makes the calling method fail at once.
     */
    private boolean checkTokenExpiredTime() {
        return Utils.isAccessTokenExpired(GoSignPrefs.getInstance().getTokenExpiredTime());
    }
}
