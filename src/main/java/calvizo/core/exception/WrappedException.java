/*
 * Checked exception that only wraps a cause, such as the IOExceptions rethrown by FileUtils.
 */
package calvizo.core.exception;

import android.annotation.TargetApi;

@TargetApi(4)
public class WrappedException extends CoreException {

    private static final long serialVersionUID = 1L;

    public WrappedException(Throwable cause) {
        super(cause);
    }

}
