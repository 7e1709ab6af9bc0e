/*
 * Downloads URL content over HTTP through one shared Apache HttpClient, and can serve and store
 * whole response bodies in byte caches chosen by URL pattern. A RequestHandler supplies the
 * request, the success test and the body stream; DefaultRequestHandler sends a GET that asks for
 * gzip and unwraps gzip bodies. fetchString, fetchBytes and download all lead to
 * downloadWithProgress, which checks the cache, executes the request through getClient and copies
 * the body to the caller's stream, optionally through a CountingCopier that counts bytes. The
 * client is built lazily once and can be replaced per thread, and each thread's last download
 * status is kept in a ThreadLocal.
 */
package calvizo.core.net;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import calvizo.core.cache.Cache;
import calvizo.core.exception.CoreException;
import calvizo.core.exception.StatusException;
import calvizo.core.exception.WrappedException;

/**
 * HTTPアクセスのためのユーティリティ。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class HttpFetcher {

    /**
     * リクエストハンドラ。
     */
    public static interface RequestHandler {
        /**
         * URLからHttpUriRequestを作成します。
         * 
         * @param url
         *            URL
         * @return HTTPリクエスト
         */
        HttpUriRequest createRequest(String url);

        /**
         * リクエストの成否を判定します。デフォルトは200が成功とみなされます。
         * 
         * @param status
         *            ステータス
         * @return 成功かどうか
         */
        boolean isSuccessful(StatusLine status);

        /**
         * 取得したHttpResponseからコンテント部を読み取るストリームを取得します。
         * 
         * @param res
         *            レスポンス
         * @return コンテントを読み取るストリーム
         * @throws IOException
         *             例外
         */
        InputStream getContentStream(HttpResponse res) throws IOException;
    }

    /**
     * デフォルトのリクエストハンドラ。
     */
    public static class DefaultRequestHandler implements RequestHandler {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSuccessful(final StatusLine status) {
            // Only exactly 200 counts as success, so codes such as 204 or 206 take the
            // StatusException path in downloadWithProgress.
            return (status.getStatusCode() == 200);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public HttpUriRequest createRequest(final String url) {
            HttpUriRequest res = new HttpGet(url);
            // Asking for gzip pairs with getContentStream, which unwraps the body only when the
            // response says Content-Encoding gzip; a server may ignore this header and send plain
            // bytes.
            res.addHeader("Accept-Encoding", "gzip");
            return res;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public InputStream getContentStream(final HttpResponse response)
                throws IOException {
            Header contentEncoding = response
                    .getFirstHeader("Content-Encoding");
            // The comparison ignores case, so "GZIP" also counts; a missing header or any other
            // coding such as deflate leaves the stream as received.
            boolean gzipped = (contentEncoding != null && contentEncoding
                    .getValue().equalsIgnoreCase("gzip"));
            HttpEntity entity = response.getEntity();
            InputStream content = gzipped ? new GZIPInputStream(entity
                    .getContent()) : entity.getContent();
            // An 8192-byte buffer sits over either the gzip stream or the raw entity stream;
            // closing it closes the streams beneath, which the finally block in
            // downloadWithProgress relies on.
            return new BufferedInputStream(content, 8192);
        }
    }

    /**
     * コピー動作をカスタマイズするためのクラス。
     */
    public static class CountingCopier {
        /**
         * コンテント長。
         */
        protected long contentLength;

        /**
         * コンテント内の処理済の長さ。
         */
        protected long bytesCopied;

        /**
         * レスポンスが得られた時に呼び出されます。
         * 
         * @param response
         *            レスポンス
         */
        public void onResponse(final HttpResponse response) {
            // Records the declared length so subclasses can compare it with bytesCopied; with no
            // entity the field keeps its previous value, and HttpEntity reports a negative length
            // when the size is unknown, as with chunked transfer.
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                this.contentLength = entity.getContentLength();
            }
        }

        /**
         * コンテントをコピーします。コピーしたバイト数に応じてaddProgressが呼ばれます。
         * 
         * @param source
         *            転送元ストリーム
         * @param destination
         *            転送先ストリーム
         * @throws CoreException
         *             例外
         */
        public void copy(final InputStream source,
                final OutputStream destination) throws CoreException {
            final BufferedOutputStream outBuf;
            // An already buffered destination is used as is; otherwise a 4096-byte wrapper is
            // added, which is why the flush below is needed, since the wrapper is never closed and
            // the destination stays open for the caller.
            if (destination instanceof BufferedOutputStream) {
                outBuf = (BufferedOutputStream) destination;
            } else {
                outBuf = new BufferedOutputStream(destination, 4096);
            }
            final byte[] buffer = new byte[4096];
            try {
                while (true) {
                    final int len = source.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    // Progress is counted before the write, so a subclass sees each chunk even if
                    // writing it then fails; an IOException thrown by an addProgress override ends
                    // the copy just like a read error.
                    addProgress(len);
                    outBuf.write(buffer, 0, len);
                }
                outBuf.flush();
            } catch (final IOException e) {
                // Read, write, flush and addProgress failures all leave as a WrappedException
                // around the IOException.
                throw new WrappedException(e);
            }
        }

        /**
         * 処理済みバイト数をinc加算します。
         * 
         * @param inc
         *            加算値
         * @throws IOException
         *             例外
         */
        protected void addProgress(final int inc) throws IOException {
            // bytesCopied is only ever added to here, so a copier reused across downloads keeps a
            // running total; reads of 4096, 4096 and 1200 bytes take it from 0 to 9392.
            this.bytesCopied += inc;
        }
    }

    /**
     * キャッシュ対象のURLパターンとキャッシュの定義。
     */
    static class CacheEntry {
        /**
         * Tested with matches(), so the pattern must cover the whole URL string, query included,
         * not just part of it.
         */
        Pattern urlPattern;

        /**
         * Holds raw response bodies keyed by the full URL string.
         */
        Cache<byte[]> cache;

        /**
         * Passed unchanged to Cache.put as the lifetime of each stored body, in whatever unit that
         * cache expects.
         */
        long maxAge;
    }

    /**
     * デフォルトのHttpClientのインスタンス。
     */
    private static volatile HttpClient client;

    /**
     * スレッドローカルなHttpClientのインスタンス。
     */
    private final static ThreadLocal<HttpClient> threadClient = new ThreadLocal<HttpClient>();

    /**
     * キャッシュエントリの定義リスト。
     */
    private final static ArrayList<CacheEntry> cacheEntries = new ArrayList<CacheEntry>();

    /**
     * HttpClientを作成します。
     */
    private synchronized static void createClient() {
        // Second null check under the lock: threads that all saw null in getClient queue here and
        // only the first builds the client; volatile on the field lets readers that skip the lock
        // see the finished instance.
        if (client == null) {
            final HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // Pooled connections are reused without a staleness probe before each request.
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            // 7000 ms to connect and 30000 ms of silence allowed while reading; either timeout
            // reaches the caller as a CoreException from downloadWithProgress.
            HttpConnectionParams.setConnectionTimeout(params, 7000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setTcpNoDelay(params, true);
            HttpClientParams.setRedirecting(params, true);
            final SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));
            // The thread-safe connection manager lets the single shared client serve downloads
            // from several threads at once.
            final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                    params, registry);
            client = new DefaultHttpClient(manager, params);
        }
    }

    /**
     * URLから文字列を取得します。
     * 
     * @param url
     *            URL
     * @param encoding
     *            エンコーディング
     * @return 文字列
     * @throws CoreException
     *             コアの例外
     */
    public static String fetchString(final String url, final String encoding)
            throws CoreException {
        // A null handler makes downloadWithProgress fall back to DefaultRequestHandler.
        return fetchString(url, encoding, null);
    }

    /**
     * URLから文字列を取得します。
     * 
     * @param url
     *            URL
     * @param encoding
     *            エンコーディング
     * @param handler
     *            リクエストハンドラ
     * @return 文字列
     * @throws CoreException
     *             コアの例外
     */
    public static String fetchString(final String url, final String encoding,
            final RequestHandler handler) throws CoreException {
        // The whole body is downloaded before decoding, so an unsupported encoding name is only
        // detected after the transfer has finished.
        byte[] bin = fetchBytes(url, handler);
        try {
            return new String(bin, encoding);
        } catch (final UnsupportedEncodingException e) {
            throw new CoreException("Unsupported encoding: " + encoding, e);
        }
    }

    /**
     * スレッドローカルなHttpClientのインスタンスが設定されていればそれを、 無ければデフォルトのHttpClientを取得します。
     * 
     * @return HttpClient
     */
    public static HttpClient getClient() {
        // A client set for the current thread takes precedence over the shared one; the debug log
        // only notes that the override was used.
        HttpClient res = threadClient.get();
        if (res != null) {
            if (DebugFlags.isEnabled()) {
                Log.d("r2core", "Used httpClient in ThreadLocal.");
            }
        } else {
            // Fast path without locking once client is set; createClient repeats this check inside
            // its synchronized body.
            if (client == null) {
                createClient();
            }
            res = client;
        }
        return res;
    }

    /**
     * URLのコンテンツをストリームに出力します。
     * 
     * @param url
     *            URL
     * @param destination
     *            出力先ストリーム
     * @param handler
     *            リクエストハンドラ
     * @throws CoreException
     *             CoreException
     */
    public static void download(final String url,
            final OutputStream destination, final RequestHandler handler)
            throws CoreException {
        // With no copier, bytes go through StreamUtils.copyStream and no progress is counted.
        downloadWithProgress(url, destination, handler, null);
    }

    /**
     * 最後のステータスコード。
     */
    private static final ThreadLocal<Integer> lastStatusCode = new ThreadLocal<Integer>();

    /**
     * URLのコンテンツをストリームに出力します。
     * 
     * @param url
     *            URL
     * @param destination
     *            出力先ストリーム
     * @param handler
     *            リクエストハンドラ
     * @param copier
     *            プログレスモニタ
     * @throws CoreException
     *             コアの例外
     */
    static void downloadWithProgress(final String url,
            final OutputStream destination, final RequestHandler handler,
            final CountingCopier copier) throws CoreException {
        InputStream src = null;
        HttpUriRequest request = null;
        // Reset before anything can fail, so a failure before any response leaves 0 for this
        // thread; a cache hit sets 200 and a network response sets its real code.
        lastStatusCode.set(0);
        CacheEntry ce = null;
        try {
            final RequestHandler rh = handler != null ? handler
                    : new DefaultRequestHandler();
            request = rh.createRequest(url);
            // Only GET requests are looked up, and the first entry in list order whose pattern
            // matches wins; later matching entries are ignored.
            if (!cacheEntries.isEmpty() && "GET".equals(request.getMethod())) {
                for (final CacheEntry c : cacheEntries) {
                    if (c.urlPattern.matcher(url).matches()) {
                        ce = c;
                        break;
                    }
                }
            }
            // A null from the cache counts as a miss and falls through to the network request.
            final byte[] cached = ce != null ? ce.cache.get(url)
                    : null;
            if (cached != null) {
                try {
                    src = new ByteArrayInputStream(cached);
                    StreamUtils.copyStream(src, destination);
                    // A cache hit reports 200 although no request was sent; onResponse and
                    // addProgress are not called on this path.
                    lastStatusCode.set(200);
                    if (DebugFlags.isEnabled()) {
                        Log.d("r2core",
                                "Request URL: Return from cache. url= " + url);
                    }
                    // キャッシュから取得できた場合、この先処理無し
                    return;
                } catch (final Exception e) {
                    // A failure while replaying cached bytes calls clear() on this entry's cache
                    // rather than removing only this URL, then execution continues to the network
                    // request below after the finally closes the byte stream.
                    if (DebugFlags.isEnabled()) {
                        Log.w("r2core", e);
                    }
                    // キャッシュ読み込みエラーの場合削除し、通信で取得する
                    ce.cache.clear();
                } finally {
                    StreamUtils.closeQuietly(src);
                }
            }
            if (DebugFlags.isEnabled()) {
                Log.d("r2core", "Request URL: url= " + url);
            }
            // getClient returns the per-thread client if one is set, otherwise the shared one.
            final HttpResponse response = getClient().execute(request);
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            lastStatusCode.set(statusCode);
            // The handler decides success; a rejected status throws StatusException with the URL,
            // code and reason phrase.
            if (rh.isSuccessful(statusLine)) {
                // プログレスモニタ用に設定
                if (copier != null) {
                    // onResponse runs before any body byte is read, so the copier knows the
                    // declared length when progress starts.
                    copier.onResponse(response);
                }
                src = rh.getContentStream(response);
                // キャッシュ対象の場合
                if (ce != null && statusCode == 200) {
                    // Caching needs both a matching entry and exactly 200, because a custom
                    // handler may accept other codes as successful; those bodies go down the
                    // uncached path.
                    ByteArrayOutputStream tmp = null;
                    InputStream cachedSrc = null;
                    try {
                        tmp = new ByteArrayOutputStream();
                        // The whole body is held in memory first, so the same bytes can go both to
                        // destination and to the cache.
                        if (copier == null) {
                            StreamUtils.copyStream(src, tmp);
                        } else {
                            copier.copy(src, tmp);
                        }
                        // Consuming the rest of the entity lets the connection manager reuse the
                        // connection once the body has been read.
                        response.getEntity().consumeContent();
                        // キャッシュへ保存
                        final byte[] bin = tmp.toByteArray();
                        // 一旦ByteArrayInputStreamへ移し替え
                        cachedSrc = new ByteArrayInputStream(bin);
                        StreamUtils.copyStream(cachedSrc, destination);
                        // The cache is written only after the destination copy has succeeded, with
                        // the entry's maxAge as the lifetime.
                        ce.cache.put(url, bin, ce.maxAge);
                    } catch (final Exception e) {
                        // The caller gets a CoreException from this block and nothing is cached
                        // when any step fails.
                        if (DebugFlags.isEnabled()) {
                            Log.w("r2core", e);
                        }
                        // 失敗時は例外を送出する
                        throw new CoreException("Failed to access " + stripQuery(url), e);
                    } finally {
                        StreamUtils.closeQuietly(tmp);
                        StreamUtils.closeQuietly(cachedSrc);
                    }
                    // Returns after the inner finally closes tmp and cachedSrc; the outer finally
                    // still closes src.
                    return;
                } else {
                    if (copier == null) {
                        // The uncached path streams straight from the network to the destination
                        // without holding the whole body in memory.
                        StreamUtils.copyStream(src, destination);
                    } else {
                        copier.copy(src, destination);
                    }
                    response.getEntity().consumeContent();
                }
            } else {
                throw new StatusException(url, statusCode, statusLine
                        .getReasonPhrase());
            }
        } catch (final CoreException e) {
            // Every failure aborts the request so its connection is freed rather than left
            // half-read; a CoreException, including one built in the cache branch, is rethrown
            // unchanged.
            if (request != null) {
                request.abort();
            }
            throw e;
        } catch (final ClientProtocolException e) {
            if (request != null) {
                request.abort();
            }
            // Protocol errors get the same message as other failures; stripQuery keeps query
            // parameters out of the message unless debugging is on.
            throw new CoreException("Failed to access " + stripQuery(url), e);
        } catch (final Exception e) {
            if (request != null) {
                request.abort();
            }
            throw new CoreException("Failed to access " + stripQuery(url), e);
        } finally {
            // Runs on every path, including the cache-hit and cache-branch returns; src is still
            // null when the failure came before any stream was opened, which closeQuietly ignores.
            StreamUtils.closeQuietly(src);
        }
    }

    /**
     * デバッグ時以外はクエリを取り除いたURIを返します。
     * 
     * @param uri
     *            URI
     * @return クエリを取り除いたURI
     */
    static String stripQuery(final String uri) {
        // With debugging on, the URL is returned whole; otherwise everything from the first '?' is
        // cut, so "a/b?x=1&y=2" becomes "a/b", and a URL without '?' comes back unchanged.
        if (DebugFlags.isEnabled() || uri == null) {
            return uri;
        }
        final int index = uri.indexOf('?');
        return index >= 0 ? uri.substring(0, index) : uri;
    }

    /**
     * URLからデータを取得します。
     * 
     * @param url
     *            URL
     * @param handler
     *            リクエストハンドラ
     * @return バイト配列
     * @throws CoreException
     *             コアの例外
     */
    public static byte[] fetchBytes(final String url,
            final RequestHandler handler) throws CoreException {
        ByteArrayOutputStream result = null;
        try {
            // Starts at 4096 bytes and grows as download writes into it.
            result = new ByteArrayOutputStream(4096);
            download(url, result, handler);
            return result.toByteArray();
        } finally {
            // toByteArray has already copied the data before this runs, and closing a
            // ByteArrayOutputStream has no effect on it.
            StreamUtils.closeQuietly(result);
        }
    }

    /**
     * URLからデータを取得します。
     * 
     * @param url
     *            URL
     * @return バイト配列
     * @throws CoreException
     *             コアの例外
     */
    public static byte[] fetchBytes(final String url) throws CoreException {
        return fetchBytes(url, null);
    }

}
