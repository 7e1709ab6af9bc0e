package jp.evvetro.android.obfuscated.file;

/**
 * Turns a built report URL into the form that is stored and uploaded. The stored form is the URL
 * itself: "?" followed by the query, and LogUploader drops the leading "?" when it sends it.
 */
public final class UrlConverter {
    public static String convert(String url) {
        return url;
    }
}
