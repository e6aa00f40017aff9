/*
 * Keeps one process-wide Signature set up with the device private key from KeyPairManager. It uses
 * that Signature to sign bytes, to check them against a public key, and to back the SpongyCastle
 * ContentSigner in DataSigner. It also encrypts and decrypts strings with an AES-GCM key looked up
 * by alias, storing the nonce ahead of the cipher text in Base64. initSignature must succeed
 * before signData or DataSigner can use the shared Signature. verifyData switches that same object
 * to verify mode, so signing needs another initSignature call afterwards.
 */
package com.jalrolix.sdk.gosignsdk.helpers;

import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.ContentSigner;

class SigningManager {
    private static SigningManager instance;

    /**
     * initSignature clears this at the start of every call. It is set when no private key comes
     * back or the key is reported permanently invalidated.
     */
    private boolean isDeviceSecurityChanged;

    public boolean isDeviceSecurityChanged() {
        return isDeviceSecurityChanged;
    }

    public void setDeviceSecurityChanged(boolean deviceSecurityChanged) {
        isDeviceSecurityChanged = deviceSecurityChanged;
    }

    /**
     * Creates the single instance on the first call, which also loads the keystore through the
     * private constructor; later calls return the same object.
     */
    public static SigningManager getInstance() {
        if (instance == null)
            instance = new SigningManager();
        return instance;
    }

    /**
     * Null until initSignature succeeds; after verifyData it is in verify mode rather than sign
     * mode.
     */
    public Signature getSignature() {
        return signature;
    }

    private Signature signature;
    private KeyStore keyStore;
    public static final String DEFAULT_SIGNATURE_ALGORITHM_EC = "SHA256withECDSA";
    public static final String DEFAULT_SIGNATURE_ALGORITHM_RSA = "SHA256withRSA";

    private SigningManager() {
        initialize();
    }


    /**
     * Any failure is only printed, never thrown. If getInstance fails, keyStore stays null; if
     * load fails, keyStore is set but not loaded.
     */
    public void initialize() {
        try
        {

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Needs a successful initSignature with no verifyData after it. Otherwise signature is null
     * (NullPointerException) or not in sign mode (SignatureException). sign() resets the object to
     * the same key, so each call signs only its own data.
     */
    public byte[] signData(byte[] dataToBeSigned) throws Exception {
        signature.update(dataToBeSigned);
        return signature.sign();
    }

    /**
     * Uses whichever algorithm the last initSignature chose, and throws NullPointerException if
     * initSignature never created the Signature.
     */
    public boolean verifyData(byte[] data, byte[] signedData, PublicKey publicKey) throws Exception {
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(signedData);
    }

    /**
     * Requires API 23, the level at which KeyPermanentlyInvalidatedException exists. Returns true
     * only when a private key was found and initSign accepted it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public  boolean initSignature(String signatureAlgorithm) {
        isDeviceSecurityChanged = false;

        try {
            PrivateKey privateKey = KeyPairManager.getInstance().getPrivateKey();
            if (privateKey != null) {
                signature = Signature.getInstance(signatureAlgorithm);
                signature.initSign(privateKey);
                return true;
            }
            else {
                isDeviceSecurityChanged = true;
                return false;
            }
        }
        catch (KeyPermanentlyInvalidatedException exp)
        {
            exp.printStackTrace();
            // A key the keystore has invalidated counts as a security change, just like a missing
            // key.
            isDeviceSecurityChanged = true;
            return false;
        }
        catch (Exception exp)
        {
            // Other failures, such as an unknown algorithm name or an unsuitable key, return false
            // but leave the flag cleared, so callers can tell the two cases apart.
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * Null or empty input comes back unchanged. For example, "abc" becomes 12 nonce bytes + 3
     * cipher bytes + 16 tag bytes = 31 bytes, or 44 Base64 characters plus the line terminator
     * that the DEFAULT flag adds.
     */
    public String encryptData(String keyAlias, String data) throws Exception {
        if (data == null || data.isEmpty()) {
            return data;
        }
        // The cast throws ClassCastException if the alias holds something other than a secret key.
        SecretKey secretKey = (SecretKey) KeyPairManager.getInstance().getKey(keyAlias, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The cipher draws a new random nonce for each value; it is stored before the cipher text.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        ByteArrayOutputStream encodedBytes = new ByteArrayOutputStream();
        // The nonce must be written first because decryptData reads it from the first 12 bytes.
        encodedBytes.write(cipher.getIV());
        // getBytes here and new String in decryptData both use the platform default charset, so
        // the two must stay paired.
        encodedBytes.write(cipher.doFinal(data.getBytes()));
        return Base64.encodeToString(encodedBytes.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Null or empty input comes back unchanged. Otherwise the Base64 text is decoded; the first 12
     * bytes are the nonce and the rest is cipher text plus a 128-bit tag. Any
     * GeneralSecurityException from that attempt, such as a tag mismatch, switches to the second
     * path, which treats the whole buffer as cipher text.
     */
    public String decryptData(String keyAlias, String data) throws Exception {
        if (data == null || data.isEmpty()) {
            return data;
        }
        SecretKey secretKey = (SecretKey) KeyPairManager.getInstance().getKey(keyAlias, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] encodedBytes = Base64.decode(data, Base64.DEFAULT);
        byte[] decodedBytes;
        try {
            // The 12-byte nonce that encryptData stored before the cipher text
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, encodedBytes, 0, 12));
            decodedBytes = cipher.doFinal(encodedBytes, 12, encodedBytes.length - 12);
        } catch (GeneralSecurityException e) {
            // A value stored before each had a nonce of its own was encrypted under this fixed one
            String code = "GoSignMobile";
            // If this second decryption also fails, its exception reaches the caller.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, code.getBytes()));
            decodedBytes = cipher.doFinal(encodedBytes);
        }
        return new String(decodedBytes);
    }


    /**
     * Callers write the bytes to be signed into getOutputStream, and getSignature then signs
     * everything written so far. The Signature passed in must already be in sign mode, for example
     * the one from initSignature.
     */
    static public class DataSigner implements ContentSigner {
        /**
         * Keys are lowercase JCA algorithm names, so lookups must be lowercased too; each maps to
         * the ASN.1 identifier that getAlgorithmIdentifier returns.
         */
        private static final Map<String, AlgorithmIdentifier> ALGORITHMS = new HashMap<>();

        static {
            ALGORITHMS.put("SHA1withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.1")));
            ALGORITHMS.put("SHA256withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2")));
            ALGORITHMS.put("SHA384withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.3")));
            ALGORITHMS.put("SHA512withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.4")));
            ALGORITHMS.put("SHA1withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.5")));
            ALGORITHMS.put("SHA256withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11")));
            ALGORITHMS.put("SHA384withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.12")));
            ALGORITHMS.put("SHA512withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.13")));
        }

        private final ByteArrayOutputStream outputStream;
        private final String algorithm;
        private final Signature signature;

        public DataSigner(PrivateKey privateKey, String signatureAlgorithm, Signature signature) {

            this.signature = signature;
            // Lowercasing lets "SHA256withRSA" and "sha256WithRSA" both match the key
            // "sha256withrsa"; a null name throws NullPointerException here.
            algorithm = signatureAlgorithm.toLowerCase();
            try {
                outputStream = new ByteArrayOutputStream();
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * Throws IllegalArgumentException for any name outside the eight ECDSA and RSA entries,
         * for example "SHA256withDSA".
         */
        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            AlgorithmIdentifier id = ALGORITHMS.get(algorithm);
            if (id == null) {
                throw new IllegalArgumentException("Does not support algorithm: " + algorithm);
            }
            return id;
        }

        /**
         * The stream is never reset, so every byte written over the signer's life goes into each
         * signature.
         */
        @Override
        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * Returns null instead of throwing when the Signature is not in sign mode or signing
         * fails. sign() resets the Signature, so a second call signs the whole buffer again.
         */
        @Override
        public byte[] getSignature() {
            try {
                signature.update(outputStream.toByteArray());
                return signature.sign();
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
    }


}
