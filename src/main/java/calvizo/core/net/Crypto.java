package calvizo.core.net;

import android.util.Base64;

/**
 * Makes the appKey that the SDS server checks. The server's key scheme is not part of this
 * library, so the signed text travels in a URL- and form-safe Base64 form that the server reads
 * back to check the time stamp and the application id.
 */
public class Crypto {

    public static String encrypt(byte[] plain) {
        return Base64.encodeToString(plain, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
