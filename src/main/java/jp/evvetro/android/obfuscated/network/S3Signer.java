/*
 * Builds request URLs and an HMAC-SHA1 request signature in the Amazon S3 string-to-sign layout.
 * signRequest joins the HTTP verb, two empty header slots, the current formatted date, the
 * security-token header and a resource path. The path is a fixed bucket prefix followed by method,
 * optional date and key. It signs this string with the secret key and Base64-encodes the result.
 * buildS3Url builds the URL from the same path segments, so the two must stay in step for a
 * signature to match its URL.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;

public final class S3Signer {
    public static String signRequest(Context context, String method, String date, String key, String akuid, String akskey, String akstoken, String httpVerb) {
        String signature = "";
        // The signed date is the current time from DateUtils; the date parameter only becomes a
        // path segment.
        String currnetDate= DateUtils.formatCurrentDate();
        StringBuilder stringToSign = new StringBuilder();
        stringToSign.append(httpVerb).append("\n");
        stringToSign.append("").append("\n"); //Content-MD5
        stringToSign.append("").append("\n"); //Content-Type
        stringToSign.append(currnetDate).append("\n");
        stringToSign.append("x-amz-security-token:").append(akstoken).append("\n");

        // canonical resource path of the object
        StringBuffer resource = new StringBuffer();
        resource.append("/manager-v2-s3/manager_v2/");
        resource.append("app_key").append("/");
        resource.append(method).append("/");
        // A null date omits its segment. For example, method "m", date "d" and key "k" give
        // ".../app_key/m/d/k", and with a null date ".../app_key/m/k".
        if(date != null) {
            resource.append(date).append("/");
        }
        resource.append(key);
        stringToSign.append(resource.toString());

        // The string to sign is built first, but a null token, secret or access id returns the
        // empty signature unsigned. akuid is only checked; it never enters the signature.
        if(akstoken ==null || akskey == null ||  akuid == null ) {
            return signature;
        }

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // getBytes without a charset uses the platform default, which is UTF-8 on Android.
            SecretKeySpec secret = new SecretKeySpec(akskey.getBytes(), mac.getAlgorithm() );
            mac.init(secret);
            byte[] result = mac.doFinal(stringToSign.toString().getBytes());
            // NO_WRAP: a trailing line feed would make the Authorization header invalid.
            signature = Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
            Logger.error();
            LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
        } catch (InvalidKeyException e) {
            e.getMessage();
            Logger.error();
            LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
        } catch (Exception e) {
            LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
        }
        // Callers get "" both for missing credentials and for any signing failure, since each
        // catch reports the error and leaves signature unchanged.
        return signature;
    }

    public static String buildApiUrl(String method) {
        StringBuffer sb = new StringBuffer();
        sb.append("https://api.service.example/api/");
        // The method is appended to the API base without URL encoding.
        sb.append(method);
        return sb.toString();
    }

    public static String buildS3Url(String method, String date, String key, String uuid) {
        StringBuffer sb = new StringBuffer();
        sb.append("https://s3-ap-northeast-1.amazonaws.com/manager-v2-s3/manager_v2/");
        sb.append("app_key").append("/");
        sb.append(method).append("/");
        if(date != null) {
            sb.append(date).append("/");
        }
        sb.append(key);
        // The uuid is appended as a query parameter without encoding, so it must already be
        // URL-safe.
        sb.append("?uuid=").append(uuid);
        return sb.toString();
    }
}
