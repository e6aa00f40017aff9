/*
 * Covers sign-in, enrolment, OTP, QR code, token renewal, profile and error reporting against
 * SigningServiceStandIn, through SdkTestBase's run, ok and failure. Several checks look past the
 * SDK reply: the service's request count shows whether a call went out, GoSignPrefs shows what was
 * stored, and reflection on GoSignSdkImpl's mComposite shows that finished calls are released. One
 * test swaps the RxJava io scheduler for a TestScheduler so two calls start together. Another
 * writes the preferences file directly to check that a value encrypted with a fixed nonce still
 * reads back.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.jalrolix.sdk.gosignsdk.network.request.ClientAuthenticateAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.GenerateQRCodeAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyOTPAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyQRCodeAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.response.AuthClientResponse;
import com.jalrolix.sdk.gosignsdk.network.response.AuthUserResponse;
import com.jalrolix.sdk.gosignsdk.network.response.ErrorType;
import com.jalrolix.sdk.gosignsdk.network.response.GenerateQRCodeAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.ResponseError;
import com.jalrolix.sdk.gosignsdk.network.response.TokenInfo;
import com.jalrolix.sdk.gosignsdk.network.response.UserProfileAPIResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.imageio.ImageIO;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

public class SignInTest extends SdkTestBase {

    /**
     * Builds a verify request carrying a single SMS OTP for the given user.
     */
    private static VerifyOTPAPIRequest otp(String userId, String otp) {
        VerifyOTPAPIRequest request = new VerifyOTPAPIRequest();
        request.setUserID(userId);
        request.setOtpInfo(Collections.singletonList(VerifyOTPAPIRequest.OTPInfo.create(otp, OTPType.SMS)));
        return request;
    }

    @Test
    public void setupPointsTheSdkAtTheBaseUrl() throws Exception {
        int before = service.requestCount();
        ok(run(o -> GoSignSDK.get().authenticateClient(new ClientAuthenticateAPIRequest(CLIENT_ID, CLIENT_SECRET), o)));
        // Exactly one request per client sign-in, which proves the SDK talks to the URL given to
        // SDKSetup.
        assertEquals(before + 1, service.requestCount());
        // A finished call is no longer held, nor its listener
        Field subscriptions = GoSignSdkImpl.class.getDeclaredField("mComposite");
        subscriptions.setAccessible(true);
        // Zero held subscriptions after the callback means the finished call and its listener have
        // been released.
        assertEquals(0, ((CompositeDisposable) subscriptions.get(GoSignSdkImpl.getInstance())).size());
    }

    @Test
    public void callsMadeBackToBackEachSendTheirOwnToken() throws Exception {
        signIn();
        // With the io scheduler replaced, both calls are subscribed before either runs, and
        // triggerActions then runs them back to back. The profile must still come back for the
        // signed-in user, and the client sign-in must still succeed.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        Outcome<UserProfileAPIResponse> profile = new Outcome<>();
        Outcome<AuthClientResponse> client = new Outcome<>();
        try {
            sdk().getUserProfile(profile);
            sdk().authenticateClient(new ClientAuthenticateAPIRequest(CLIENT_ID, CLIENT_SECRET), client);
            io.triggerActions();
        } finally {
            // Reset in finally so that a failure cannot leave later tests running on the
            // TestScheduler.
            RxJavaPlugins.reset();
        }
        // Callbacks are posted to the main looper, so it is idled before the outcomes are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(userId, ok(profile).getUserId());
        ok(client);
    }

    @Test
    public void clientSignInStoresTheTokenAndAWrongSecretGetsTheServiceDescription() throws Exception {
        AuthClientResponse token = ok(run(o -> sdk().authenticateClient(new ClientAuthenticateAPIRequest(CLIENT_ID, CLIENT_SECRET), o)));
        // The returned client token is the one GoSignPrefs hands back.
        assertEquals(token.getAccessToken(), GoSignPrefs.getInstance().getTokenAuthClient());

        ResponseError error = run(o -> sdk().authenticateClient(new ClientAuthenticateAPIRequest(CLIENT_ID, "wrong"), o)).error;
        // A wrong secret fails with SomeThingWentWrong, and the message is the service's
        // description text.
        assertEquals(ErrorType.SomeThingWentWrong, error.getErrorType());
        assertEquals("Invalid client credentials", error.getErrorMessage());
    }

    @Test
    public void enrolmentStoresTheUserTokensAndId() throws Exception {
        ok(run(o -> sdk().authenticateClient(new ClientAuthenticateAPIRequest(CLIENT_ID, CLIENT_SECRET), o)));
        long before = System.currentTimeMillis();
        AuthUserResponse user = ok(run(o -> sdk().authenticateUser(userId, o)));

        GoSignPrefs prefs = GoSignPrefs.getInstance();
        assertEquals(user.getTokenInfo().getAccessToken(), prefs.getTokenAuthUser());
        assertEquals(user.getTokenInfo().getRefreshToken(), prefs.getRefreshTokenAuthUser());
        // The user id is kept for later calls that take none. The expiry below is 3600 s × 0.8 =
        // 2,880,000 ms after the call started, checked within 5 s.
        assertEquals(userId, prefs.getUserID());
        // 80 % of the service's 3600 s
        assertEquals(before + 2_880_000, prefs.getTokenExpiredTime(), 5_000);

        // Each stored value has a nonce of its own; one stored under the earlier fixed nonce still reads
        SigningManager signing = SigningManager.getInstance();
        // Two encryptions of the same value differ, so each call uses a fresh nonce.
        assertNotEquals(signing.encryptData("GoSignSDK", userId), signing.encryptData("GoSignSDK", userId));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypts with the same "GoSignSDK" key, AES-GCM with a 128-bit tag, and the bytes of
        // "GoSignMobile" as a fixed nonce. The Base64 result then goes under the user-token key.
        cipher.init(Cipher.ENCRYPT_MODE, KeyPairManager.getInstance().getKey("GoSignSDK", null), new GCMParameterSpec(128, "GoSignMobile".getBytes()));
        // Writes straight to the SDK's preferences file and commits synchronously, so the read
        // through GoSignPrefs right after sees the value and must decrypt it to "earlier".
        RuntimeEnvironment.getApplication().getSharedPreferences("CLOUD_CA_PREFS_NAME", 0).edit()
                .putString("PREFS_TOKEN_AUTH_USER", Base64.getEncoder().encodeToString(cipher.doFinal("earlier".getBytes()))).commit();
        assertEquals("earlier", prefs.getTokenAuthUser());
    }

    @Test
    public void theSentOtpGivesTokensOnceAndAWrongOneFails() throws Exception {
        signIn();
        String sent = service.sentOtp(userId);
        // Picks a six-digit code other than the sent one: 000000, or 000001 if 000000 was sent.
        String wrong = sent.equals("000000") ? "000001" : "000000";
        assertEquals("The one-time password is not valid", failure(run(o -> sdk().verifyOTP(otp(userId, wrong), o))));

        TokenInfo tokens = ok(run(o -> sdk().verifyOTP(otp(userId, sent), o)));
        assertTrue(tokens.getAccessToken().length() > 0);
        // Reusing the accepted OTP fails, so each OTP is good only once.
        failure(run(o -> sdk().verifyOTP(otp(userId, sent), o)));
    }

    @Test
    public void renewalTakesTheStoredOrAGivenRefreshToken() throws Exception {
        signIn();
        String stored = GoSignPrefs.getInstance().getTokenAuthUser();
        // Without a refresh token argument, renewal uses the stored one and must return a
        // different access token.
        TokenInfo renewed = ok(run(o -> sdk().renewAccessToken(CLIENT_ID, CLIENT_SECRET, o)));
        assertNotEquals(stored, renewed.getAccessToken());

        // Renewal with the refresh token just returned chains again, and an unknown refresh token
        // is refused.
        TokenInfo again = ok(run(o -> sdk().renewAccessToken(renewed.getRefreshToken(), CLIENT_ID, CLIENT_SECRET, o)));
        assertNotEquals(renewed.getAccessToken(), again.getAccessToken());
        failure(run(o -> sdk().renewAccessToken("unknown", CLIENT_ID, CLIENT_SECRET, o)));
    }

    @Test
    public void profileIsTheEnrolledUser() throws Exception {
        signIn();
        UserProfileAPIResponse profile = ok(run(o -> sdk().getUserProfile(o)));
        assertEquals(userId, profile.getUserId());
        assertEquals(userId + "@example.org", profile.getEmail());
    }

    @Test
    public void theQrCodeImageDecodesToTheCodeThatSignsIn() throws Exception {
        signIn();
        GenerateQRCodeAPIResponse qr = ok(run(o -> sdk().generateQRCode(new GenerateQRCodeAPIRequest(CLIENT_ID, userId, QRFormat.PNG, "200"), o)));
        assertEquals(QRFormat.PNG, qr.getFormat());
        // Base64-decodes the PNG, reads it with ImageIO and decodes it with ZXing, which gives the
        // text a scanner would read.
        String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
                ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(qr.getQrCode()))))))).getText();

        TokenInfo tokens = ok(run(o -> sdk().verifyQRCode(new VerifyQRCodeAPIRequest(userId, code), o)));
        assertTrue(tokens.getAccessToken().length() > 0);
        // The QR code, like the OTP, signs in only once.
        failure(run(o -> sdk().verifyQRCode(new VerifyQRCodeAPIRequest(userId, code), o)));
    }

    @Test
    public void aUserCallAfterTheStoredExpirySendsNothing() throws Exception {
        // With an expiry of 0 s the stored expiry time falls at enrolment. The next user call
        // finds that time already passed and fails locally with "Token Expired" and sends nothing.
        service.expiresIn = 0;
        signIn();
        int before = service.requestCount();
        ResponseError error = run(o -> sdk().getUserProfile(o)).error;
        assertEquals(ErrorType.BadServerResponse, error.getErrorType());
        assertEquals("Token Expired", error.getErrorMessage());
        assertEquals(before, service.requestCount());
    }

    @Test
    public void aNonJsonErrorBodyIsReportedRaw() throws Exception {
        signIn();
        // The next reply is a 502 with a plain-text body, so the message is that body as it came.
        service.failNext(502, "Bad Gateway");
        ResponseError error = run(o -> sdk().getUserProfile(o)).error;
        assertEquals(ErrorType.BadServerResponse, error.getErrorType());
        assertEquals("Bad Gateway", error.getErrorMessage());
    }
}
