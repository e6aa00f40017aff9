/*
 * Shared fixture for the SDK tests, keeping one SigningServiceStandIn and its base URL in static
 * fields for the whole process. Before each test it reinstalls the key store provider, puts the
 * token expiry and device settings back to their defaults, adds a new numbered user and
 * initialises the SDK again. run hands an Outcome listener to one SDK call and drives the main
 * looper until a callback arrives; ok and failure then assert which callback came and that it ran
 * on the main thread. signIn and register chain calls in the order the SDK needs them.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListener;
import com.jalrolix.sdk.gosignsdk.listener.ServiceApiListenerEmpty;
import com.jalrolix.sdk.gosignsdk.network.request.ClientAuthenticateAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceInfo;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;
import com.jalrolix.sdk.gosignsdk.network.response.ResponseError;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

import stubs.AndroidKeyStoreStandIn;
import stubs.SigningServiceStandIn;

/**
 * Starts the stand-ins once for all tests (the SDK keeps its first base URL for the process), and
 * gives each test a new user and fresh preferences, set up as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String CLIENT_ID = "sample-app";
    static final String CLIENT_SECRET = "sample-secret";

    /**
     * Static so the server outlives each test instance; per-test state is reset in
     * startStandInsAndSdk instead.
     */
    static SigningServiceStandIn service;
    private static String baseUrl;
    /**
     * Numbers the users user1, user2 and so on, so each test works with a user whose requests,
     * tokens and devices no earlier test touched.
     */
    private static int users;

    String userId;

    @Before
    public void startStandInsAndSdk() throws Exception {
        AndroidKeyStoreStandIn.install();
        if (service == null) {
            service = new SigningServiceStandIn(CLIENT_ID, CLIENT_SECRET);
            baseUrl = service.start();
        }
        // Tests change expiresIn and the device settings, so both go back to 3600 s and RSA 2048
        // without biometrics before every test.
        service.expiresIn = 3600;
        service.setDeviceSettings("RSA", 2048, false, false);
        userId = "user" + ++users;
        service.addUser(userId, "User " + users, userId + "@example.org");
        // Runs for every test with the same base URL, giving each test fresh preferences for the
        // application context.
        SDKSetup.initialize(RuntimeEnvironment.getApplication(), baseUrl);
    }

    GoSignSDK sdk() {
        return GoSignSDK.get();
    }

    /** Runs one SDK call and waits, delivering the main looper's messages, for its callback. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static <T> Outcome<T> run(Consumer<Outcome> call) throws InterruptedException {
        Outcome<T> outcome = new Outcome<>();
        call.accept(outcome);
        // A 30 s limit turns a lost callback into a test failure instead of an endless loop.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!outcome.done) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("No callback within 30 s");
            }
            Thread.sleep(5);
        }
        return outcome;
    }

    static <T> T ok(Outcome<T> outcome) {
        assertFalse("A callback came off the main thread", outcome.offMainThread);
        // An unexpected onFail fails here with the error's own message as the assertion text.
        assertNull(outcome.error == null ? null : outcome.error.getErrorMessage(), outcome.error);
        return outcome.value;
    }

    static String failure(Outcome<?> outcome) {
        // Checks that onFail came first and then that it ran on the main thread, so a success
        // reported off the main thread fails on the first check.
        assertNotNull("Expected onFail", outcome.error);
        assertFalse("A callback came off the main thread", outcome.offMainThread);
        return outcome.error.getErrorMessage();
    }

    /** Client sign-in and the user's enrolment, as an app starts. */
    void signIn() throws InterruptedException {
        ok(run(o -> sdk().authenticateClient(new ClientAuthenticateAPIRequest(CLIENT_ID, CLIENT_SECRET), o)));
        ok(run(o -> sdk().authenticateUser(userId, o)));
    }

    /** Signs in, fetches the settings and a queued request, and registers the device. */
    PendingAuthorisationAPIResponse register() throws InterruptedException {
        signIn();
        ok(run(o -> sdk().getDeviceRegistrationSettings(o)));
        service.queueSigningRequest(userId, "SHA256", "Transfer 10 EUR");
        PendingAuthorisationAPIResponse pending = ok(run(o -> sdk().getPendingAuthorisationRequest(o)));
        // Registration's own outcome is not asserted; the device listing after it must show
        // exactly one device.
        run(o -> sdk().registerDevice(o));
        List<DeviceInfo> devices = ok(run(o -> sdk().listRegisteredDevices(o)));
        assertEquals(1, devices.size());
        return pending;
    }

    static final class Outcome<T> implements ServiceApiListener<T>, ServiceApiListenerEmpty {
        volatile boolean done;
        volatile boolean offMainThread;
        T value;
        ResponseError error;

        @Override
        public void onSuccess(T result) {
            value = result;
            finish();
        }

        @Override
        public void onSuccess() {
            finish();
        }

        @Override
        public void onFail(ResponseError error) {
            this.error = error;
            finish();
        }

        private void finish() {
            // The |= keeps the flag set once any callback has run on a thread other than the main
            // looper's.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            done = true;
        }
    }
}
