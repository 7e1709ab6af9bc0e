package jp.evvetro.android.obfuscated.error;

/**
 * An error as the error log records it: the name and message of the throwable it was made from,
 * and that throwable's stack trace.
 */
public class SdkException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errorName;
    private final int errorCode;

    public SdkException(Throwable cause) {
        super(String.valueOf(cause.getMessage()), cause);
        this.errorName = cause.getClass().getName();
        // Errors made from a throwable carry no code of their own.
        this.errorCode = 0;
        setStackTrace(cause.getStackTrace());
    }

    public String getErrorName() {
        return errorName;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
