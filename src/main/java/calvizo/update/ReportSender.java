/*
 * Posts a form-encoded report to a server and supplies the signing helper that UpdateChecker also
 * uses for its query. send checks the map for an application id and adds a signed key derived from
 * it. It then hands the map to a PostHandler, which turns it into a UTF-8 form body and gives
 * HttpFetcher.fetchBytes the POST request, a success test that accepts only 200, and a response
 * stream that is unzipped when the server reports gzip. Failures inside send are logged in debug
 * mode and otherwise swallowed, so callers get no signal.
 */
package calvizo.update;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import calvizo.core.exception.CoreException;
import calvizo.core.net.Crypto;
import calvizo.core.net.DebugFlags;
import calvizo.core.net.HttpFetcher;
import calvizo.core.net.StringUtils;

public final class ReportSender {

    /**
     * Creates an app key from the current time and the given string.
     *
     * @param str a string to be signed.
     * @return the app key for str.
     */
    public static String sign(String str) throws CoreException {
        // The millisecond timestamp goes before the string, separated by a newline, so two calls
        // with the same input made a moment apart give different keys.
        String text = System.currentTimeMillis() + "\n" + str;
        try {
            return Crypto.encrypt(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap into CoreException
            // only satisfies the checked exception.
            throw new CoreException(e);
        }
    }

    /**
     * Sends the entries of items as a POST to url and then deletes enclosure; items itself gains
     * an appKey entry, so the caller's map is changed.
     */
    public static void send(String url, Map<String, String> items, File enclosure) {
        try {
            String appId = items.get("appIdText");
            // Without an application id nothing is signed or sent, and the enclosure is left in
            // place.
            if (StringUtils.isBlank(appId)) {
                return;
            }
            items.put("appKey", sign(appId));

            if (DebugFlags.isEnabled()) {
                Log.d("r2core", "Send the following params to " + url);
                Set<Map.Entry<String, String>> entries = items.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    Log.d("r2core", String.valueOf(entry.getKey()) + ": " + String.valueOf(entry.getValue()));
                }
            }

            // The enclosure is deleted below only if this call returns; if it throws, control
            // jumps to the catch and the file stays on disk.
            byte[] response = HttpFetcher.fetchBytes(url, new PostHandler(items));

            // delete the enclosure once the report has been sent
            if (enclosure != null && enclosure.exists()) {
                if (!enclosure.delete()) {
                    if (DebugFlags.isEnabled()) {
                        Log.w("r2core", "Failed to delete " + enclosure.getAbsolutePath());
                    }
                }
            }

            if (DebugFlags.isEnabled()) {
                Log.d("r2core", "response: " + new String(response));
            }
        } catch (Exception e) {
            if (DebugFlags.isEnabled()) {
                Log.d("r2core", "Failed to send a report.", e);
            }
        }
    }

    public static class PostHandler implements HttpFetcher.RequestHandler {
        /**
         * Stays null when the map is null or empty; createRequest then sends a POST with no body.
         */
        protected HttpEntity body;

        public PostHandler(Map<String, String> items) throws CoreException {
            if (items != null) {
                if (!items.isEmpty()) {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    Set<Map.Entry<String, String>> entries = items.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                    try {
                        this.body = new UrlEncodedFormEntity(params, "UTF-8");
                    } catch (UnsupportedEncodingException e2) {
                        throw new CoreException(e2);
                    }
                }
            }
        }

        @Override
        public InputStream getContentStream(final HttpResponse res) throws IOException {
            // Only the first Content-Encoding header is checked, and the match ignores case, so
            // "GZIP" also turns on decompression.
            final Header encoding = res.getFirstHeader("Content-Encoding");
            boolean gzip = false;
            if (encoding != null) {
                if (encoding.getValue().equalsIgnoreCase("gzip")) {
                    gzip = true;
                }
            }
            InputStream is = res.getEntity().getContent();
            if (gzip) {
                is = new GZIPInputStream(is);
            }
            // The stream gets an 8 KiB buffer (1024 * 8 bytes) whether or not it is unzipped.
            return new BufferedInputStream(is, 1024 * 8);
        }

        @Override
        public HttpUriRequest createRequest(String url) {
            final HttpPost req = new HttpPost(url);
            if (this.body != null) {
                req.setEntity(this.body);
            }
            req.addHeader("Accept-Encoding", "gzip");
            return req;
        }

        @Override
        public boolean isSuccessful(StatusLine status) {
            // Any other code counts as a failure, including other 2xx codes such as 204.
            return status.getStatusCode() == 200;
        }
    }

}
