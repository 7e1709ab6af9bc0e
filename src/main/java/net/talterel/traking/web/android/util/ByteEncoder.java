package net.talterel.traking.web.android.util;

import android.util.Base64;

/**
 * Text form of binary data (the AES ciphertext sent as xa).
 */
public class ByteEncoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
