/*
 * Checked exception that keeps a request's URL, status code and body; the message joins code and
 * URL, e.g. "Invalid status code 404 at " followed by the URL.
 */
package calvizo.core.exception;

import android.annotation.TargetApi;

@TargetApi(4)
public class StatusException extends CoreException {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final int statusCode;
    private final String body;

    public StatusException(String url, int statusCode, String body) {
        super("Invalid status code " + statusCode + " at " + url);
        this.url = url;
        this.statusCode = statusCode;
        this.body = body;
    }

}
