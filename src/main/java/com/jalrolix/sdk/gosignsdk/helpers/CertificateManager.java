/*
 * Builds a PKCS#10 certificate signing request for the SDK's key pair and installs the certificate
 * later issued for it into the Android key store. One lazily created instance holds the loaded key
 * store and the signer and request from the last generation. generateCertificateSigningRequest
 * takes the key pair from KeyPairManager, the Signature from SigningManager and the user ID from
 * GoSignPrefs, so all three must be ready first. updateCertificate then pairs the returned
 * certificate with the private key stored under that same user ID.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

class CertificateManager {
    // Single instance
    private static CertificateManager INSTANCE;

    /**
     * Stays null if loading the key store fails in the constructor, because that exception is only
     * printed.
     */
    private KeyStore keyStore;
    private SigningManager.DataSigner signer;
    private PKCS10CertificationRequest certificationRequest;


    public static synchronized CertificateManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CertificateManager();
        }

        return INSTANCE;
    }

    /**
     * We do not allow this object to be initialized from outside which
     * enforces the Singleton pattern.
     */
    private CertificateManager() {
        try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initialize() throws Exception {
        // The AndroidKeyStore provider takes a null load parameter, so no file or password is
        // involved.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    public PKCS10CertificationRequest generateCertificateSigningRequest() {
        // Generate device ID
        String deviceID = UUID.randomUUID().toString();

        KeyPair keyPair = KeyPairManager.getInstance().getKeypair();
        Signature signature = SigningManager.getInstance().getSignature();

        // Build the subject's distinguished name
        String subject = "CN=" + GoSignPrefs.getInstance().getUserID() + ",SerialNumber=" + deviceID;
        // Determine signing algorithm
        String algorithm = SigningManager.DEFAULT_SIGNATURE_ALGORITHM_EC;

        // Any other algorithm name keeps the EC default set above; a key whose getAlgorithm()
        // returns "RSA" gets the RSA default instead.
        switch (keyPair.getPublic().getAlgorithm()) {
            case "rsa":
            case "RSA":
                algorithm = SigningManager.DEFAULT_SIGNATURE_ALGORITHM_RSA;
                break;
            case "ec":
            case "EC":
                algorithm = SigningManager.DEFAULT_SIGNATURE_ALGORITHM_EC;
                break;
        }

        // The signer and the built request are both kept in fields, so each call replaces both.
        signer = new SigningManager.DataSigner(keyPair.getPrivate(), algorithm, signature);
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), keyPair.getPublic());
        certificationRequest = builder.build(signer);

        return certificationRequest;
    }

    public String createPEMFormat(byte[] bytes) {
        // Produces a single line of Base64 with no line breaks and no BEGIN/END header lines.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public void updateCertificate(String alias, String encodedCertificate) throws Exception {
        // A null certificate string does nothing. Otherwise the entry under the current user ID
        // must already be a private-key entry, or the cast or getPrivateKey call throws; its chain
        // is replaced by the one decoded certificate.
        if (encodedCertificate != null) {
            byte[] data = Base64.decode(encodedCertificate, Base64.DEFAULT);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream is = new ByteArrayInputStream(data);
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(is);

            KeyStore.Entry entry = keyStore.getEntry(GoSignPrefs.getInstance().getUserID(), null);
            KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry(
                    ((KeyStore.PrivateKeyEntry) entry).getPrivateKey(),
                    new Certificate[]{certificate}
            );

            keyStore.setEntry(GoSignPrefs.getInstance().getUserID(), privateKeyEntry, null);
        }
    }
}
