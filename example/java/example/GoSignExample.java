/*
 * Runs one user through the SDK's main flow against an in-process SigningServiceStandIn and
 * AndroidKeyStoreStandIn, printing each reply to standard output. Every step goes through call,
 * which hands a Listener to an SDK method and idles the Robolectric main looper until a callback
 * arrives, so the steps run strictly one after another. Order matters: the client and user
 * sign-ins come before the OTP and device calls, and the settings and pending request must be
 * fetched before registerDevice, which must succeed before the approval. At the end the service's
 * own record shows whether the approval reached it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrolix.sdk.gosignsdk.helpers.GoSignSDK;
import com.jalrolix.sdk.gosignsdk.helpers.OTPType;
import com.jalrolix.sdk.gosignsdk.helpers.SDKSetup;
import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListener;
import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListenerEmpty;
import com.jalrolix.sdk.gosignsdk.network.request.ClientAuthenticateAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.VerifyOTPAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.response.AuthClientResponse;
import com.jalrolix.sdk.gosignsdk.network.response.AuthUserResponse;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceRegistrationSettings;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.ResponseError;
import com.jalrolix.sdk.gosignsdk.network.response.TokenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.function.Consumer;

import stubs.AndroidKeyStoreStandIn;
import stubs.SigningServiceStandIn;

/**
 * An app's part, run under Robolectric against the two stand-ins in stubs/: sign-in, enrolment,
 * OTP, device settings, a pending request, device registration and approval, printing what each
 * call returned. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class GoSignExample {

    @Test
    public void signInRegisterAndApprove() throws Exception {
        // The key store provider must be in place before any SDK code or the certificate lookup
        // below asks for "AndroidKeyStore".
        AndroidKeyStoreStandIn.install();
        SigningServiceStandIn service = new SigningServiceStandIn("example-app", "example-secret");
        service.addUser("alice", "Alice", "alice@example.org");
        // start() yields the base URL the SDK is pointed at, and initialize must run before
        // GoSignSDK.get() is used.
        SDKSetup.initialize(RuntimeEnvironment.getApplication(), service.start());
        GoSignSDK sdk = GoSignSDK.get();

        AuthClientResponse client = call(l -> sdk.authenticateClient(new ClientAuthenticateAPIRequest("example-app", "example-secret"), l));
        print("Client sign-in", "client token " + client.getAccessToken());
        AuthUserResponse user = call(l -> sdk.authenticateUser("alice", l));
        print("Enrolment", user.getAuthType() + ", user token " + user.getTokenInfo().getAccessToken()
                + ", expires in " + user.getTokenInfo().getExpiresIn() + " s");

        // Reads the OTP the service issued for this user, so the verify step sends a code the
        // service accepts.
        String sentOtp = service.sentOtp("alice");
        VerifyOTPAPIRequest otp = new VerifyOTPAPIRequest();
        otp.setUserID("alice");
        otp.setOtpInfo(Collections.singletonList(VerifyOTPAPIRequest.OTPInfo.create(sentOtp, OTPType.SMS)));
        TokenInfo tokens = call(l -> sdk.verifyOTP(otp, l));
        print("OTP " + sentOtp, "access token " + tokens.getAccessToken());

        DeviceRegistrationSettings settings = call(l -> sdk.getDeviceRegistrationSettings(l));
        print("Device settings", settings.getDeviceKeyType() + " " + settings.getDeviceKeySize() + " bits, biometric "
                + settings.isBiometricRequired());

        // The queued request is what getPendingAuthorisationRequest returns next, and the SDK
        // keeps that reply for registerDevice and the approval.
        service.queueSigningRequest("alice", "SHA256", "Sign contract 42");
        PendingAuthorisationAPIResponse pending = call(l -> sdk.getPendingAuthorisationRequest(l));
        print("Pending request", pending.getTransactionID() + ", " + pending.getHashAlgorithm());

        // registerDevice succeeds without a value, so the result is checked by loading the
        // certificate stored in the key store under the user id as alias.
        call(l -> sdk.registerDevice(l));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("alice");
        print("Device registration", certificate.getSubjectX500Principal() + " issued by " + certificate.getIssuerX500Principal());

        // With no request argument the SDK approves the pending request it fetched earlier.
        call(l -> sdk.authorisationPendingRequest(l));
        print("Approval", "the service holds the request as " + service.signingRequestState(pending.getTransactionID()));
        service.stop();
    }

    private static void print(String step, String result) {
        System.out.println(step + ": " + result);
    }

    /** Makes one SDK call and lets the main looper deliver its callback. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> T call(Consumer<Listener> call) throws InterruptedException {
        Listener<T> listener = new Listener<>();
        call.accept(listener);
        // Idling the main looper delivers callbacks posted to it, and the short sleep gives
        // background work time to finish between passes.
        while (!listener.done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // An onFail becomes an exception, so the example stops at the first step that failed.
        if (listener.error != null) {
            throw new IllegalStateException(listener.error.getErrorMessage());
        }
        return listener.result;
    }

    /**
     * Implements both listener interfaces so one class serves calls with and without a result;
     * after onSuccess() the result stays null.
     */
    private static final class Listener<T> implements ServiceApiListener<T>, ServiceApiListenerEmpty {
        /**
         * Volatile so the waiting loop sees the write even when the callback arrives on another
         * thread.
         */
        volatile boolean done;
        T result;
        ResponseError error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onFail(ResponseError error) {
            this.error = error;
            done = true;
        }
    }
}
