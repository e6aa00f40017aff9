package com.jalrolix.sdk.gosignsdk.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import com.jalrolix.sdk.gosignsdk.utils.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * KeyPairManager.java :
 * KeyPairManager is Secured Helper class to :
 *  - Create Software KeyPair
 *  - Create Hardware KeyPair
 *  - Store KeyPair In Keystore
 *  - Vice Versa read KeyStore
 */
class KeyPairManager {

    /**
     * The AndroidKeyStore handle. generateSymmetricKey replaces it with a freshly loaded instance.
     */
    private KeyStore keyStore;
    private static KeyPairManager INSTANCE;
    private KeyPair keyPair;

    /**
     * AndroidKeyStore is loaded with null because it takes no stream or password.
     */
    private KeyPairManager() throws Exception {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    /**
     * A failed construction is only printed, so this returns null until a later call succeeds.
     * Callers must handle null.
     */
    public synchronized static KeyPairManager getInstance() {
        if (INSTANCE == null) {
            try {
                INSTANCE = new KeyPairManager();

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return INSTANCE;
    }

    /**
     * Holds the pair from the last generate call on this instance. It is null before any
     * generation.
     */
    public KeyPair getKeypair(){
        return keyPair;
    }

    private GoSignPrefs getPrefs(){
        return GoSignPrefs.getInstance();
    }

    /**
     * Generate Hardware KeyPair with the given keySize
     *
     * @param keySize is Key Size with which keyPair to be generated
     * @param keyType is keyType of KeyPair ( RSA or ECDSA )
     * @return KeyPair
     * @throws Exception
     */
    @TargetApi(Build.VERSION_CODES.M)
    public KeyPair generateHardwareKeyPair(int keySize, String keyType) throws Exception {
        // Maps the "ECDSA" name that callers use to the "EC" algorithm name that KeyPairGenerator
        // expects.
        if (keyType.equalsIgnoreCase("ECDSA")) keyType = "EC";

        /* Key generation runs with the English locale */
        Locale userLocale = Locale.getDefault();
        // The default locale is process-wide, so other threads see English until it is restored
        // below.
        Locale.setDefault(new Locale("en"));

        /* End of Certificate Validity set to 3 years from now  */
        Calendar end = Calendar.getInstance();
        // Example: a pair generated on 10 March has a validity end of 10 March three years later.
        end.add(Calendar.YEAR, 3);

        KeyPairGenerator generator = KeyPairGenerator.getInstance(keyType, "AndroidKeyStore");
        // The alias is the user ID, the same alias that getPrivateKey and deleteKey use. This
        // key is for settings without biometrics, so using it needs no user authentication.
        generator.initialize(new KeyGenParameterSpec.Builder(getPrefs().getUserID(), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setUserAuthenticationRequired(false)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setKeySize(keySize)
                .setKeyValidityEnd(end.getTime())
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build());
        keyPair = generator.generateKeyPair();

        /* restoring user defined local language after certificate generation */
        Locale.setDefault(userLocale);
        return keyPair;
    }

    /**
     * Generate SoftwareKeyPair with given keySize
     *
     * @param keySize is Key Size with which keyPair to be generated
     * @param keyType is keyType of KeyPair ( RSA or ECDSA )
     * @return KeyPair
     * @throws Exception
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public KeyPair generateSoftwareKeyPair(int keySize, String keyType) throws Exception {

        /* Key generation runs with the English locale */
        Locale userLocale = Locale.getDefault();
        Locale.setDefault(new Locale("en"));

        /* End of Certificate Validity set to 3 years from now  */
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 3);

        if (keyType.equalsIgnoreCase("ECDSA")) keyType = "EC";
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyType, "AndroidKeyStore");

        // The builder needs SDKSetup.context, so SDKSetup.initialize must have run first. The
        // certificate subject is CN=<userID> with serial number 1.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(SDKSetup.context)
                .setSubject(new X500Principal("CN=" + getPrefs().getUserID()))
                .setAlias(getPrefs().getUserID())
                .setSerialNumber(BigInteger.ONE)
                .setKeySize(keySize)
                .setStartDate(Calendar.getInstance().getTime())
                .setEndDate(end.getTime())
                .build();

        kpg.initialize(spec);

        keyPair = kpg.generateKeyPair();

        /* restoring user defined local language after certificate generation */
        Locale.setDefault(userLocale);
        return keyPair;
    }

    /**
     * Generate Secret Key For the given keyName
     * @param keyName is KeyName
     * @param context is Valid NonNull Context
     * @return SecretKeySpec
     * @throws Exception
     */
    public SecretKeySpec generateSecretKey(Context context ,String keyName) throws Exception {
        // Appending the device ID makes the same keyName give a different key on each device. With
        // no device ID, the key depends on keyName alone.
        String salt = Utils.getDeviceId(context);
        if(salt != null && !salt.isEmpty()){
            keyName += salt;
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // SHA-1 gives 20 bytes. The next line keeps the first 16 of them (bytes 0 to 15) as a
        // 128-bit AES key.
        byte[] key = sha.digest(keyName.getBytes(StandardCharsets.UTF_8));
        key = Arrays.copyOf(key, 16);
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Retrieve PrivateKey from Keystore for the given userID
     * @return PrivateKey
     */
    public PrivateKey getPrivateKey(){
        try {
            KeyStore.Entry entry = keyStore.getEntry(getPrefs().getUserID(), null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                return null;
            }
            return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delete the KeyPair for the given UserID
     * @throws Exception
     */
    public void deleteKey() throws Exception {
        // Removes the entry under the current user ID, the alias that both generate methods write.
        keyStore.deleteEntry(getPrefs().getUserID());
    }

    /**
     * Gets the secret key stored under the given alias, generating one if none is found
     * @param keyAlias is KeyAlias
     * @param password is password of the stored key
     * @return Key
     * @throws Exception
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Key getKey(String keyAlias, char[] password) throws Exception{
        SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, password);
        if (secretKey == null) {
            secretKey = generateSymmetricKey(keyAlias);
        }
        return secretKey;
    }

    /**
     * Generate Secret Symmetric Key for AES Encryption
     * @param keyAlias is KeyAlias
     * @return SecretKey
     * @throws Exception
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public SecretKey generateSymmetricKey(String keyAlias) throws Exception{
        // Returns null when the alias already exists. A key is created only when the alias is
        // absent.
        SecretKey secretKey = null;
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (!keyStore.containsAlias(keyAlias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build();

            keyGenerator.init(keyGenParameterSpec);
            secretKey = keyGenerator.generateKey();
        }

        return secretKey;
    }


}
