package com.jalrolix.sdk.gosignsdk.helpers;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SecurityManager is helper class to perform Encryption/Decryption on data by;
 * using a fixed Base64 encoded SecretKey
 * using IV Parameter
 */
class SecurityManager {

    private static String aesSecretKey = "YOUR_AES_SECRET_KEY_BASE64";
    private static byte[] ivParam = new byte[] {0x22, 0x65, 0x26, (byte) 0xb9, (byte) 0x90, 0x53, 0x07, 0x4a,
            0x29, 0x6c, (byte) 0x98, 0x2e };
    /**
     * GCM nonce length. The 128-bit tag adds TAG_LENGTH_BYTES (16) to every ciphertext.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BYTES = 16;
    private static final SecureRandom secureRandom = new SecureRandom();


    /**
     * Applies encryption to data
     * 1. Builds SecretKey from the stored Base64 key
     * 2. Uses AES Encryption
     * 3. random iv parameters for Encryption, placed before the cipher text
     * 4. Does Encrypt Data
     * 5. Encode Data using Base64 encoder
     * 6. return encoded data
     *
     * @param dataToBeEncrypted that shall be encrypted
     * @return encryptedData
     * @throws Exception
     */
    public String encryptData(String dataToBeEncrypted) throws Exception {

        // Null or empty input is returned unchanged.
        if (dataToBeEncrypted != null && !dataToBeEncrypted.isEmpty()) {

            // The AES key size follows the length of the decoded Base64 key.
            SecretKey key = new SecretKeySpec(Base64.decode(aesSecretKey, Base64.DEFAULT), "AES-256");
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = new byte[IV_LENGTH];
            secureRandom.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));

            byte[] cipherText = cipher.doFinal(dataToBeEncrypted.getBytes());
            byte[] output = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(cipherText, 0, output, iv.length, cipherText.length);
            // The layout is the 12-byte IV followed by ciphertext and tag. For example, a 5-byte
            // input gives 12 + 5 + 16 = 33 bytes before Base64. DEFAULT inserts line breaks.
            dataToBeEncrypted = Base64.encodeToString(output, Base64.DEFAULT);

        }

        return dataToBeEncrypted;
    }


    /**
     * Applies decryption to data
     * 1. Builds SecretKey from the stored Base64 key
     * 2. Uses AES Decryption
     * 3. iv parameters for Decryption, read from the start of the data
     * 4. Decode Data using Base64 decoder
     * 5. Does Decrypt Data
     * 6. return string data
     *
     * @param dataToBeDecrypted that shall be decrypted
     * @return decryptedData
     * @throws Exception
     */
    public String decryptData(String dataToBeDecrypted) throws Exception {

        if (dataToBeDecrypted != null && !dataToBeDecrypted.isEmpty()) {

            SecretKey key = new SecretKeySpec(Base64.decode(aesSecretKey, Base64.DEFAULT), "AES-256");
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            byte[] encryptedData = Base64.decode(dataToBeDecrypted, Base64.DEFAULT);
            byte[] decryptedData = null;
            // Anything shorter than 28 bytes cannot hold both an IV and a tag, so it goes straight
            // to the fixed-IV path below.
            if (encryptedData.length >= IV_LENGTH + TAG_LENGTH_BYTES) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, key,
                            new GCMParameterSpec(128, Arrays.copyOfRange(encryptedData, 0, IV_LENGTH)));
                    decryptedData = cipher.doFinal(encryptedData, IV_LENGTH, encryptedData.length - IV_LENGTH);
                } catch (GeneralSecurityException e) {
                    decryptedData = null;
                }
            }
            // This handles data without an IV prefix, or data whose prefixed decryption failed.
            // The whole buffer is decrypted with ivParam, and a tag mismatch here throws.
            if (decryptedData == null) {
                /* data written before the iv was stored with the cipher text */
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ivParam));
                decryptedData = cipher.doFinal(encryptedData);
            }

            dataToBeDecrypted =new String(decryptedData);

        }
        return dataToBeDecrypted;
    }

}
