/*
 * Checked exception at the root of the core package; its three constructors pass a message, a
 * cause, or both straight to Exception.
 */
package calvizo.core.exception;

import android.annotation.TargetApi;

@TargetApi(4)
public class CoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoreException(String message) {
        super(message);
    }

    public CoreException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public CoreException(Throwable throwable) {
        super(throwable);
    }

}
