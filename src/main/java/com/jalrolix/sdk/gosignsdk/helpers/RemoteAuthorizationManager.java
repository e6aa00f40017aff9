package com.jalrolix.sdk.gosignsdk.helpers;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.jalrolix.sdk.gosignsdk.network.request.CertificateRequest;
import com.jalrolix.sdk.gosignsdk.network.response.CertificateResponse;
import com.jalrolix.sdk.gosignsdk.network.response.DeviceRegistrationSettings;
import com.jalrolix.sdk.gosignsdk.network.response.PendingAuthorisationAPIResponse;
import com.jalrolix.sdk.gosignsdk.utils.StringUtils;
import com.jalrolix.sdk.gosignsdk.utils.Utils;

import org.spongycastle.pkcs.PKCS10CertificationRequest;

/**
 * RemoteAuthorizationManager is A Wrapper For FingerPrint/Biometric Signing, PIN Based Signing
 */
public class RemoteAuthorizationManager  {

    /**
     * Set by sign() only when the signature initialises. It wraps that signature for fingerprint
     * use.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private static RemoteAuthorizationManager instance;

    private DeviceRegistrationSettings deviceSettings;


    /**
     * Lazy singleton. Unlike KeyPairManager.getInstance, it is not synchronized.
     */
    public static RemoteAuthorizationManager getInstance() {
        if(instance == null) instance = new RemoteAuthorizationManager();
        return instance;
    }

    private RemoteAuthorizationManager() {

    }

    /**
     * The settings are stored first because authenticateOnRegistration does nothing while they are
     * null. Exceptions are only printed.
     */
    public void initDeviceRegistration(DeviceRegistrationSettings response) {
        this.deviceSettings = response;
        try {
            authenticateOnRegistration();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Biometrics / PIN Authentication on Registration
     * @throws Exception
     */
    public void authenticateOnRegistration() throws Exception {
       if(deviceSettings != null){
           // On API 21 and 22, a PIN is used only when biometrics are not required. Otherwise
           // nothing starts. In the default branch, nothing happens below API 23.
           switch(Build.VERSION.SDK_INT){
               case Build.VERSION_CODES.LOLLIPOP:
               case Build.VERSION_CODES.LOLLIPOP_MR1: {
                   if (!deviceSettings.isBiometricRequired()) {
                       authenticateWithPin();
                   }
                   break;
               }
               default: {
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                       if (deviceSettings.isBiometricRequired()) {
                           // When biometrics are required but there is no sensor or no enrolled
                           // fingerprint, nothing starts and there is no PIN fallback.
                           if(isFingerprintExists() && isFingerprintEnrolled())
                               authenticateWithFingerPrint();
                       } else {
                           if(isFingerprintExists() && isFingerprintEnrolled())
                               authenticateWithFingerPrint();
                           else authenticateWithPin();
                       }
                   }
                   break;
               }
           }
        }

    }

    /**
     * Biometric / PIN Authentication on Authorization
     * @throws Exception
     */
    public void authenticateOnAuthorization() throws Exception {

        DeviceRegistrationSettings registrationSettings =  GoSignPrefs.getInstance().getDeviceSettings();
        // Throws if no device settings are stored. getSignatureAlgorithm gives null for key types
        // other than "RSA" and "ECDSA".
        String signatureAlgorithm = getSignatureAlgorithm(registrationSettings.getDeviceKeyType());

        switch(Build.VERSION.SDK_INT){
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1: {
                    PendingAuthorisationAPIResponse pendingAuthorisation = GoSignPrefs.getInstance().getPendingAuthorisation();
                    // A hash name on the pending request overrides the default. For example,
                    // "SHA512" + "with" + "RSA" gives "SHA512withRSA".
                    if(pendingAuthorisation != null && StringUtils.valid(pendingAuthorisation.getHashAlgorithm())){
                        signatureAlgorithm = pendingAuthorisation.getHashAlgorithm() + "with" + registrationSettings.getDeviceKeyType();
                    }
                    break;
                }
            default: {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingAuthorisationAPIResponse pendingAuthorisation = GoSignPrefs.getInstance().getPendingAuthorisation();
                    if(pendingAuthorisation != null){
                        if (registrationSettings.isBiometricRequired()) {
                            // The biometric path builds its own algorithm inside sign().
                            if(isFingerprintEnrolled())
                                sign(pendingAuthorisation);
                        } else {
                            if(StringUtils.valid(pendingAuthorisation.getHashAlgorithm())){
                                signatureAlgorithm = pendingAuthorisation.getHashAlgorithm() + "with" + registrationSettings.getDeviceKeyType();
                            }
                            // If initialisation fails, neither fingerprint nor PIN is started.
                            boolean initialized = SigningManager.getInstance().initSignature(signatureAlgorithm);
                            if(initialized){
                                if(isFingerprintEnrolled())
                                    sign(pendingAuthorisation);
                                else launchPin(30);
                            }
                        }
                    }

                }

                break;
            }
        }

    }


    /**
     * Initialises Signatures for the storing signature object in signature instance protected with biometrics
     * applicable for Marshmallow and above devices
     * @param response
     */
    private void sign(PendingAuthorisationAPIResponse response) {
        // The deviceSettings set by initDeviceRegistration, or in a later app session, where that
        // has not run, the stored ones. Without either it does nothing.
        DeviceRegistrationSettings settings = deviceSettings != null ? deviceSettings : GoSignPrefs.getInstance().getDeviceSettings();
        if(response == null || settings == null) return;
        try {
            // Used when the request carries no hash algorithm.
            String signatureAlgorithm = SigningManager.DEFAULT_SIGNATURE_ALGORITHM_EC;
            if(response.getHashAlgorithm() != null){
                signatureAlgorithm = response.getHashAlgorithm() + "with" + settings.getDeviceKeyType();
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                boolean isInitialised = SigningManager.getInstance().initSignature(signatureAlgorithm);
                if (isInitialised) {
                    this.cryptoObject = new FingerprintManager.CryptoObject(SigningManager.getInstance().getSignature());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored settings and remember-me flag are cleared even if the SigningManager call throws.
     */
    public void removeDataIfDeviceSecurityChanged() {
        try{
            SigningManager.getInstance().setDeviceSecurityChanged(true);
        }catch (Exception e){
            e.printStackTrace();
        }

        GoSignPrefs.getInstance().saveRememberMe(false);
        GoSignPrefs.getInstance().putDeviceSettings(null);
    }

    /**
     * Initialise FingerPrint / Biometric Signing
     * @throws Exception
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void authenticateWithFingerPrint() throws Exception {
         PendingAuthorisationAPIResponse response = GoSignPrefs.getInstance().getPendingAuthorisation();
        if(response == null || deviceSettings == null) return;
        // Initialises the signature on the key pair that registration generated. A new pair made
        // here would leave the issued certificate beside another private key.
        String signatureAlgorithm = getSignatureAlgorithm(deviceSettings.getDeviceKeyType());
        SigningManager.getInstance().initSignature(signatureAlgorithm);
    }

    /**
     * Initialise PIN Based Signatures for the storing signature/privateKey objects in signature instance
     * applicable for Lollipop, Lollipop_MR1, Marshmallow and above devices
     * @throws Exception
     */
    public void authenticateWithPin() throws Exception {
        PendingAuthorisationAPIResponse response = GoSignPrefs.getInstance().getPendingAuthorisation();
        if(response == null || deviceSettings == null) return;
        String signatureAlgorithm = getSignatureAlgorithm(deviceSettings.getDeviceKeyType());

        // On API 21 and 22, nothing is initialised. The PIN is launched only on API 23 and above,
        // and only after init succeeds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean isInitialized = SigningManager.getInstance().initSignature(signatureAlgorithm);

            if (isInitialized) {
                launchPin(25);
            }
        }
    }


    /**
     * Only "RSA" and "ECDSA" match, case-sensitively. Any other value returns null, and null input
     * throws NullPointerException.
     */
    public String getSignatureAlgorithm(String deviceKeyType) {
        String signatureAlgorithm = null;
        switch (deviceKeyType){
            case "RSA" : {
                signatureAlgorithm = SigningManager.DEFAULT_SIGNATURE_ALGORITHM_RSA;
                break;
            }
            case "ECDSA" : {
                signatureAlgorithm = SigningManager.DEFAULT_SIGNATURE_ALGORITHM_EC;
                break;
            }
        }

        return signatureAlgorithm;
    }


    /**
     * Starts the system's confirm-device-credential screen, where the device has a secure lock.
     * An application context gets no result back, so resultCode is not used.
     */
    public void launchPin(int resultCode) {
        KeyguardManager keyguardManager = (KeyguardManager) SDKSetup.context.getSystemService(Context.KEYGUARD_SERVICE);
        // Null when the device has no PIN, pattern or password.
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SDKSetup.context.startActivity(intent);
        }
    }


    /**
     * Generates Device Enrollment CSR which means helps to generate CSR for the First registration of SDK
     * @return CertificateRequest
     */
    public CertificateRequest generateCertificateRequest() {
        PKCS10CertificationRequest certificationRequest = CertificateManager.getInstance().generateCertificateSigningRequest();
        // Takes the value of the second RDN in the subject string. For example,
        // "CN=a,SERIALNUMBER=b" gives "b". It throws if there are fewer than two RDNs or no '='.
        String deviceId = certificationRequest.getSubject().toString().split(",")[1].split("=")[1];
        CertificateRequest certificate = new CertificateRequest();
        CertificateRequest.Device device = new CertificateRequest.Device();

        try {
            // If PEM encoding fails, the CSR stays unset but the device data is still returned.
            certificate.setCsr(CertificateManager.getInstance().createPEMFormat(certificationRequest.getEncoded()));
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        device.setDeviceId(deviceId);
        device.setDeviceName(Utils.getDeviceName());
        // Both flags come from whether fingerprint hardware is present.
        device.setBiometric(isFingerprintExists());
        device.setSecureElement(isFingerprintExists());

        certificate.setDevice(device);
        // Requires deviceSettings from initDeviceRegistration. Otherwise this throws
        // NullPointerException.
        deviceSettings.setDeviceID(deviceId);
        return certificate;
    }

    /**
     * Updated Created Certificate Once first time registration is done
     * @param result
     */
    public void updateCreatedCertificate(CertificateResponse result) {
        // Persists the settings that generateCertificateRequest stamped with the device ID.
        GoSignPrefs.getInstance().putDeviceSettings(deviceSettings);
        GoSignPrefs.getInstance().saveRememberMe(true);
        try{
            CertificateManager.getInstance().updateCertificate(result.getAlias(), result.getCertificate());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks is device is locked or not
     * @return
     */
    public boolean isDeviceLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) SDKSetup.context.getSystemService(Context.KEYGUARD_SERVICE);
        // Reports whether a secure lock (PIN, pattern or password) is set, not whether the screen
        // is currently locked.
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Check is there Fingerprint exists in device
     * @return
     */
    public boolean isFingerprintExists() {
        // Stays false below API 23 or if the lookup throws.
        boolean isFingerPrintExist = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                FingerprintManager fingerprintManager = SDKSetup.context.getSystemService(FingerprintManager.class);
                isFingerPrintExist = fingerprintManager.isHardwareDetected();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isFingerPrintExist;
    }

    /**
     * Check is Fingerprint Enrolled in Device
     * @return
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isFingerprintEnrolled() {
        // Needs API 23, where FingerprintManager is available; a phone without the feature has none.
        FingerprintManager fingerprintManager = SDKSetup.context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Processes authorisationData after appending the deviceID and dataToSign signature in the authorisationData
     * @param authorizedSigningRequest is the request whose transaction ID and hash algorithm are used
     * @return PendingAuthorisationAPIResponse
     */
    public PendingAuthorisationAPIResponse processAuthorizationRequest(PendingAuthorisationAPIResponse authorizedSigningRequest) {
        // The XML comes from the stored pending request. The argument only supplies the
        // transaction ID and hash algorithm. With nothing stored, an empty response is returned.
        PendingAuthorisationAPIResponse storedRequest = GoSignPrefs.getInstance().getPendingAuthorisation();
        PendingAuthorisationAPIResponse request = new PendingAuthorisationAPIResponse();

        if (storedRequest != null) {
            byte[] data = Base64.decode(storedRequest.getRequest(), Base64.NO_WRAP);
            String xmlData = new String(data);

            String deviceID = GoSignPrefs.getInstance().getDeviceSettings().getDeviceID();
            // Both empty DeviceID forms are filled in. Any other form is left as it is.
            xmlData =  xmlData.replace("<DeviceID/>", "<DeviceID>"+deviceID+"</DeviceID>");
            xmlData =  xmlData.replace("<DeviceID></DeviceID>", "<DeviceID>"+deviceID+"</DeviceID>");

            String cipherTextB64 = null;
            try {
                // If signing throws, nothing is returned for submission.
                cipherTextB64 = Base64.encodeToString(SigningManager.getInstance().signData(xmlData.getBytes()), Base64.NO_WRAP);
            }catch (Exception e){
                throw new IllegalStateException(e.getMessage(), e);
            }

            // The signature is computed over the full XML. The closing tag is then removed,
            // everywhere it appears, and re-added after the Signature element so that the element
            // sits inside AuthorisationData.
            xmlData = xmlData.replace("</AuthorisationData>","");
            String signature = "<Signature><DigestMethod>"+authorizedSigningRequest.getHashAlgorithm()+"</DigestMethod><SignatureValue>"+cipherTextB64+"</SignatureValue></Signature></AuthorisationData>";
            xmlData = xmlData+signature;

            String base64AuthData = Base64.encodeToString(xmlData.getBytes(),Base64.NO_WRAP);
            request.setTransactionID(authorizedSigningRequest.getTransactionID());
            request.setRequest(base64AuthData);
            request.setHashAlgorithm(authorizedSigningRequest.getHashAlgorithm());
        }

        return request;
    }
}
