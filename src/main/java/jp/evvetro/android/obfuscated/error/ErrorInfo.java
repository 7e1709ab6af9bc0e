package jp.evvetro.android.obfuscated.error;

/**
 * The error that the SDK's catch blocks hand to LocationEventSender.reportError.
 */
public class ErrorInfo extends SdkException {
    private static final long serialVersionUID = 1L;

    public ErrorInfo(Throwable cause) {
        super(cause);
    }
}
