/*
 * Exercises the device side of the SDK against SigningServiceStandIn through SdkTestBase's run, ok
 * and failure helpers: settings, pending requests, registration, approval, cancellation, push
 * tokens, deletion, and the lock and fingerprint checks. Most tests start from register(), which
 * leaves a registered key and a cached pending request, and then check both the SDK reply and the
 * service's own state. Comparing service.requestCount() before and after a failing call shows that
 * the SDK rejected it locally without sending anything. Settings and the pending request are
 * cached in GoSignPrefs, and several tests read them back to show what the SDK keeps between
 * calls.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.jalrolix.sdk.gosignsdk.network.request.DeleteDeviceForNotificationAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.request.DevicePushNotificationAPIRequest;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceInfo;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceRegistrationSettings;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.List;

public class DeviceTest extends SdkTestBase {

    /**
     * The message from both overloads that fall back to the cached request when nothing is cached.
     */
    private static final String PENDING_DOES_NOT_EXIST = "Pending authorization does not exist";

    @Test
    public void settingsAreReturnedAndStored() throws Exception {
        signIn();
        // The third argument is the biometric flag: ECDSA at 256 bits with biometrics required.
        // The reply must come back and also be stored in GoSignPrefs with the same size and flag.
        service.setDeviceSettings("ECDSA", 256, true, false);
        DeviceRegistrationSettings settings = ok(run(o -> sdk().getDeviceRegistrationSettings(o)));

        assertEquals("ECDSA", settings.getDeviceKeyType());
        DeviceRegistrationSettings stored = GoSignPrefs.getInstance().getDeviceSettings();
        assertEquals(256, stored.getDeviceKeySize());
        assertTrue(stored.isBiometricRequired());
    }

    @Test
    public void theOldestPendingRequestIsCachedAndNonePendingFails() throws Exception {
        signIn();
        // The service hands out the oldest queued request first, so "first" is both what comes
        // back and what GoSignPrefs caches.
        String first = service.queueSigningRequest(userId, "SHA256", "first");
        service.queueSigningRequest(userId, "SHA512", "second");
        PendingAuthorisationAPIResponse pending = ok(run(o -> sdk().getPendingAuthorisationRequest(o)));
        assertEquals(first, pending.getTransactionID());
        assertEquals(first, GoSignPrefs.getInstance().getPendingAuthorisation().getTransactionID());

        // Cancelling without an argument drops the cached request, so the next fetch yields the
        // SHA512 one. Cancelling that one too leaves the queue empty, so the third fetch fails
        // with the service message and nothing stays cached.
        ok(run(o -> sdk().cancelPendingRequest(o)));
        ok(run(o -> sdk().getPendingAuthorisationRequest(o)));
        ok(run(o -> sdk().cancelPendingRequest(o)));
        assertEquals("No pending authorisation request", failure(run(o -> sdk().getPendingAuthorisationRequest(o))));
        assertNull(GoSignPrefs.getInstance().getPendingAuthorisation());
    }

    @Test
    public void registrationStoresTheIssuedCertificateBesideTheKeyThatSignedTheCsr() throws Exception {
        register();

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A null protection parameter gives the private key together with its certificate, under
        // the user id as alias.
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(userId, null);
        X509Certificate certificate = (X509Certificate) entry.getCertificate();
        // The issuer is the service's CA and the subject names the user, so the stored certificate
        // is the one the service issued.
        assertEquals("CN=Signing Service Stand-in CA", certificate.getIssuerX500Principal().getName());
        assertTrue(certificate.getSubjectX500Principal().getName(), certificate.getSubjectX500Principal().getName().contains("CN=" + userId));
        // Signing with the stored private key and verifying with the certificate proves that both
        // hold the same key pair. SHA256withRSA fits because SdkTestBase resets the settings to
        // RSA 2048.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(entry.getPrivateKey());
        signature.update(new byte[]{42});
        byte[] signed = signature.sign();
        signature.initVerify(certificate);
        signature.update(new byte[]{42});
        assertTrue(signature.verify(signed));
        // SigningManager.verifyData must accept the signature over {42} and reject the same
        // signature over {43}.
        assertTrue(SigningManager.getInstance().verifyData(new byte[]{42}, signed, certificate.getPublicKey()));
        assertFalse(SigningManager.getInstance().verifyData(new byte[]{43}, signed, certificate.getPublicKey()));
    }

    @Test
    public void registrationWithBiometricsRequiredAndNoFingerprintMakesAKeyOfTheServicesTypeAndSize() throws Exception {
        // Biometrics are required, but Robolectric reports no fingerprint hardware by default, and
        // registration still succeeds. A field size of 384 bits shows that the key followed the
        // service's ECDSA 384 setting.
        service.setDeviceSettings("ECDSA", 384, true, false);
        register();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        ECPublicKey key = (ECPublicKey) keyStore.getCertificate(userId).getPublicKey();
        assertEquals(384, key.getParams().getCurve().getField().getFieldSize());
    }

    @Test
    public void registrationThatCannotMakeTheKeyFailsAndSendsNothing() throws Exception {
        signIn();
        // Settings and a pending request are fetched first, so the only thing missing is a key the
        // SDK can make for DSA. The failure must name DSA, and the unchanged request count shows
        // that no CSR was sent.
        service.setDeviceSettings("DSA", 2048, false, false);
        ok(run(o -> sdk().getDeviceRegistrationSettings(o)));
        service.queueSigningRequest(userId, "SHA256", "Transfer 10 EUR");
        ok(run(o -> sdk().getPendingAuthorisationRequest(o)));
        int before = service.requestCount();
        assertTrue(failure(run(o -> sdk().registerDevice(o))).contains("DSA"));
        assertEquals(before, service.requestCount());
    }

    @Test
    public void anEcdsaDeviceRegistersAndApproves() throws Exception {
        // ECDSA 256 without biometrics; the approval signed with this key must move the request to
        // APPROVED on the service.
        service.setDeviceSettings("ECDSA", 256, false, false);
        PendingAuthorisationAPIResponse pending = register();
        ok(run(o -> sdk().authorisationPendingRequest(o)));
        assertEquals("APPROVED", service.signingRequestState(pending.getTransactionID()));
    }

    @Test
    public void registrationWithoutACachedRequestAndSettingsSendsNothing() throws Exception {
        signIn();
        int before = service.requestCount();
        assertEquals("Need to authenticate pending request and have device settings information",
                failure(run(o -> sdk().registerDevice(o))));
        assertEquals(before, service.requestCount());
    }

    @Test
    public void theRegisteredDeviceIsListedForTheStoredAndAGivenUser() throws Exception {
        register();
        // The device id stored with the settings is the one the service lists, and the name comes
        // out as Robolectric's "robolectric" manufacturer and model joined by a space.
        String deviceId = GoSignPrefs.getInstance().getDeviceSettings().getDeviceID();
        List<DeviceInfo> devices = ok(run(o -> sdk().listRegisteredDevices(o)));
        assertEquals(deviceId, devices.get(0).getDeviceId());
        assertEquals("robolectric robolectric", devices.get(0).getDeviceName());
        // The overload taking a user id lists the same device for that user.
        List<DeviceInfo> forUser = ok(run(o -> sdk().listRegisteredDevices(userId, o)));
        assertEquals(deviceId, forUser.get(0).getDeviceId());
    }

    @Test
    public void anApprovalIsSignedWithTheRegisteredKeyAfterThePin() throws Exception {
        PendingAuthorisationAPIResponse first = register();
        // Once the device is marked secure, approval goes through device-credential confirmation,
        // which shows up as ACTION_CONFIRM_DEVICE_CREDENTIAL on the next started activity.
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsDeviceSecure(true);

        ok(run(o -> sdk().authorisationPendingRequest(first, o)));
        assertEquals("APPROVED", service.signingRequestState(first.getTransactionID()));
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // A second request after the first approval is fetched into the cache and approved by the
        // no-argument overload with the same registered key.
        String second = service.queueSigningRequest(userId, "SHA512", "Transfer 20 EUR");
        ok(run(o -> sdk().getPendingAuthorisationRequest(o)));
        ok(run(o -> sdk().authorisationPendingRequest(o)));
        assertEquals("APPROVED", service.signingRequestState(second));
    }

    @Test
    public void withoutAFingerprintServiceTheApprovalFallsBackToThePin() throws Exception {
        // Removing the fingerprint system service from the base context leaves no
        // FingerprintManager, yet approval must still succeed through the PIN confirmation.
        ShadowContextImpl phone = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        phone.removeSystemService(Context.FINGERPRINT_SERVICE);
        PendingAuthorisationAPIResponse pending = register();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        ok(run(o -> sdk().authorisationPendingRequest(pending, o)));
        assertEquals("APPROVED", service.signingRequestState(pending.getTransactionID()));
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void aFingerprintApprovalInALaterSessionUsesTheStoredSettings() throws Exception {
        // RSA with biometrics required, on detected hardware with an enrolled fingerprint, so the
        // approval takes the fingerprint path.
        service.setDeviceSettings("RSA", 2048, true, false);
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        register();
        // Cancels the request that register() cached, so the later queued one is what gets fetched
        // and approved.
        ok(run(o -> sdk().cancelPendingRequest(o)));
        String later = service.queueSigningRequest(userId, "SHA512", "Transfer 20 EUR");
        ok(run(o -> sdk().getPendingAuthorisationRequest(o)));
        // A new app session: the settings are in prefs alone
        RemoteAuthorizationManager.getInstance().initDeviceRegistration(null);

        ok(run(o -> sdk().authorisationPendingRequest(o)));
        assertEquals("APPROVED", service.signingRequestState(later));
    }

    @Test
    public void anApprovalThatCannotBeSignedFailsAndSendsNothing() throws Exception {
        PendingAuthorisationAPIResponse pending = register();
        // The service now asks for ECDSA keys, which the registered RSA key is not
        service.setDeviceSettings("ECDSA", 256, false, false);
        // Fetching the new ECDSA settings stores them, so the approval tries to sign to a setting
        // that the registered RSA key cannot meet. It must fail locally, send no request and leave
        // the request PENDING.
        ok(run(o -> sdk().getDeviceRegistrationSettings(o)));
        int before = service.requestCount();

        failure(run(o -> sdk().authorisationPendingRequest(o)));
        assertEquals(before, service.requestCount());
        assertEquals("PENDING", service.signingRequestState(pending.getTransactionID()));
    }

    @Test
    public void cancellingDropsTheGivenOrTheCachedRequest() throws Exception {
        // "first" is fetched and cached before "second" is queued, so cancelling with the explicit
        // reply must cancel "first" only.
        signIn();
        String first = service.queueSigningRequest(userId, "SHA256", "first");
        PendingAuthorisationAPIResponse pending = ok(run(o -> sdk().getPendingAuthorisationRequest(o)));
        String second = service.queueSigningRequest(userId, "SHA256", "second");
        ok(run(o -> sdk().cancelPendingRequest(pending, o)));
        assertEquals("CANCELLED", service.signingRequestState(first));

        // The next fetch caches "second", and the no-argument cancel drops it and clears the
        // cache.
        ok(run(o -> sdk().getPendingAuthorisationRequest(o)));
        ok(run(o -> sdk().cancelPendingRequest(o)));
        assertEquals("CANCELLED", service.signingRequestState(second));
        assertNull(GoSignPrefs.getInstance().getPendingAuthorisation());
    }

    @Test
    public void theOverloadsWithoutARequestNeedACachedOne() throws Exception {
        // With nothing cached, both overloads fail locally with PENDING_DOES_NOT_EXIST and the
        // request count stays the same.
        signIn();
        int before = service.requestCount();
        assertEquals(PENDING_DOES_NOT_EXIST, failure(run(o -> sdk().authorisationPendingRequest(o))));
        assertEquals(PENDING_DOES_NOT_EXIST, failure(run(o -> sdk().cancelPendingRequest(o))));
        assertEquals(before, service.requestCount());
    }

    @Test
    public void aPushTokenIsKeptAndRemoved() throws Exception {
        signIn();
        ok(run(o -> sdk().registerDeviceForPushNotification(new DevicePushNotificationAPIRequest("push-token"), o)));
        // The service keeps the token under the user, mapped to the platform ANDROID.
        assertEquals("ANDROID", service.pushTokens(userId).get("push-token"));

        // After this delete the user has no tokens, so deleting the same token again fails, and
        // its message is the raw JSON error body containing a description key.
        ok(run(o -> sdk().deleteDeviceForPushNotification(new DeleteDeviceForNotificationAPIRequest("push-token"), o)));
        assertTrue(service.pushTokens(userId).isEmpty());
        // Non-2xx replies of these calls report the error body as it came.
        assertTrue(failure(run(o -> sdk().deleteDeviceForPushNotification(new DeleteDeviceForNotificationAPIRequest("push-token"), o)))
                .contains("\"description\""));
    }

    @Test
    public void removingTheDeviceClearsItsSettingsAndThenSendsNothing() throws Exception {
        register();
        // deleteDevice without an id removes this device from the service and also clears the
        // stored device settings.
        ok(run(o -> sdk().deleteDevice(o)));
        List<DeviceInfo> devices = ok(run(o -> sdk().listRegisteredDevices(o)));
        assertTrue(devices.isEmpty());
        assertNull(GoSignPrefs.getInstance().getDeviceSettings());

        // An explicit unknown id is sent to the service, which answers "Unknown device". Once the
        // settings are cleared, the no-argument overload fails locally and sends nothing.
        assertTrue(failure(run(o -> sdk().deleteDevice("unknown-device", o))).contains("Unknown device"));
        int before = service.requestCount();
        assertEquals("This device is not registered", failure(run(o -> sdk().deleteDevice(o))));
        assertEquals(before, service.requestCount());
    }

    @Test
    public void deviceChecksFollowTheLockAndTheFingerprintSensor() {
        // Robolectric starts with an insecure keyguard and no fingerprint hardware, so both checks
        // read false.
        RemoteAuthorizationManager manager = RemoteAuthorizationManager.getInstance();
        assertFalse(manager.isDeviceLocked());
        assertFalse(manager.isFingerprintExists());
        // isDeviceLocked follows the keyguard's secure flag and isFingerprintExists follows the
        // hardware flag. isFingerprintEnrolled is a separate check that turns true only once
        // fingerprints are enrolled.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        FingerprintManager fingerprints = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        assertTrue(manager.isDeviceLocked());
        assertTrue(manager.isFingerprintExists());
        assertFalse(manager.isFingerprintEnrolled());
        sensor.setHasEnrolledFingerprints(true);
        assertTrue(manager.isFingerprintEnrolled());
    }
}
