/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key and
 * initialization vector supplied by the caller. encrypt and decrypt each wrap the raw bytes in key
 * and IV specs, get an initialized Cipher from getCipher, then run doFinal over the whole input in
 * one call. Every failure, whether a null key or IV, a bad key length or a padding error, is
 * logged and returned as null, so callers must test for null and cannot tell the causes apart.
 * Calls share no state; each builds a fresh Cipher.
 */
package com.android.alog;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for encryption processing
 */
class UtilEncryption {
    /**
     * Tag
     */
    private static final String TAG = "UtilEncryption";

    /**
     * Encryption process
     * @param original File contents (character string before encryption)
     * @param aesKey AES key (for encryption)
     * @param aesInitialVector AES key (for initialization)
     * @return Encrypted data
     */
    public static byte[] encrypt(byte[] original, byte[] aesKey, byte[] aesInitialVector) {
        DebugLog.debugLog(TAG, "start - encrypt");
        // Stays null unless doFinal completes, which is how every failure path reports itself.
        byte[] encryptedData = null;
        // Only the key and IV are checked here; the input array goes to doFinal unchecked, and any
        // exception that raises is caught below.
        if (aesKey != null && aesInitialVector != null) {
            try {
                // Cipher.init accepts only 16, 24 or 32 byte keys, so a key of another size makes
                // getCipher return null instead of throwing here.
                SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
                // CBC needs a 16-byte IV; any other length makes init fail, and getCipher then
                // returns null.
                IvParameterSpec ivParameterSpec = new IvParameterSpec(aesInitialVector);

                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
                if (cipher == null) {
                    DebugLog.debugLog(TAG, "end2 - encrypt getCipher() error");
                } else {
                    // Padding always adds 1 to 16 bytes, so the output length is the input length
                    // rounded up to the next multiple of 16: 20 bytes become 32, and 16 bytes also
                    // become 32.
                    encryptedData = cipher.doFinal(original);
                    DebugLog.debugLog(TAG, "end - encrypt ");
                }
            } catch (Exception e) {
                DebugLog.errorLog(TAG, "exception", e);
                e.printStackTrace();
            }
        } else {
            DebugLog.debugLog(TAG, "end1 - encrypt param error");
        }
        return encryptedData;
    }

    /**
     * Decrypted data
     * @param encryptedData Read data (Encrypted)
     * @param aesKey Read data (AES key)
     * @param aesInitialVector Read data (AES Initialization key)
     * @return Decrypted data
     */
    public static byte[] decrypt(byte[] encryptedData, byte[] aesKey, byte[] aesInitialVector) {
        DebugLog.debugLog(TAG, "start - decrypt");
        byte[] deciphering = null;
        if (aesKey != null && aesInitialVector != null) {
            try {
                SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(aesInitialVector);

                // Decryption
                Cipher chipher = getCipher(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                if (chipher == null) {
                    DebugLog.debugLog(TAG, "end2 - decrypt getCipher() error");
                } else {
                    // A wrong key or IV, or input whose length is not a multiple of 16, makes
                    // doFinal throw; the catch below turns that into a null result.
                    deciphering = chipher.doFinal(encryptedData);
                    DebugLog.debugLog(TAG, "end - decrypt");
                }
            } catch (Exception e) {
                DebugLog.errorLog(TAG, "exception", e);
                e.printStackTrace();
            }
        } else {
            DebugLog.debugLog(TAG, "end1 - decrypt param error ");
        }
        return deciphering;
    }

    /**
     * Generate Cipher class
     * @param opMode Encryption / Decryption Mode
     * @return Cipher for Encryption
     */
    private static Cipher getCipher(int opMode, SecretKey secretKey, IvParameterSpec ivParameterSpec) {
        DebugLog.debugLog(TAG, "start - getCipher");
        // Any mode other than encrypt or decrypt, such as wrap, is refused before a Cipher is
        // created.
        if (opMode != Cipher.ENCRYPT_MODE && opMode != Cipher.DECRYPT_MODE) {
            DebugLog.debugLog(TAG, "end1 - getCipher mode err");
            return null;
        }
        Cipher cipher = null;
        try {
            // Both directions use this same transformation, so data from encrypt decrypts only
            // with the same key and IV.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            DebugLog.errorLog(TAG, "NoSuchAlgorithmException", e);
            return null;
        } catch (NoSuchPaddingException e) {
            DebugLog.errorLog(TAG, "NoSuchPaddingException", e);
            return null;
        }

        try {
            cipher.init(opMode, secretKey, ivParameterSpec);
        } catch (InvalidKeyException e) {
            DebugLog.errorLog(TAG, "InvalidKeyException", e);
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            DebugLog.errorLog(TAG, "InvalidAlgorithmParameterException", e);
            return null;
        }
        DebugLog.debugLog(TAG, "end - getCipher");
        return cipher;
    }
}
