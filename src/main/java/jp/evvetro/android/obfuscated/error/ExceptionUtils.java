package jp.evvetro.android.obfuscated.error;

public final class ExceptionUtils {
    /**
     * Wraps any throwable, errors such as NoClassDefFoundError included, for the error log.
     */
    public static ErrorInfo toErrorInfo(Throwable throwable) {
        return new ErrorInfo(throwable);
    }
}
