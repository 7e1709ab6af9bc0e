/*
 * Builds a URL by appending URL-encoded name=value pairs to a base URI in a chained style, with
 * builder fixing the encoding to UTF-8. QueryBuilder keeps the growing string and a flag for
 * whether the next parameter is the first, which chooses between '?' and '&'.
 */
package calvizo.core.net;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import calvizo.core.exception.CoreException;

/**
 * URLをビルドするユーティリティ。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class UrlBuilder {

    /**
     * クエリの構築ヘルパー。
     */
    public static class QueryBuilder {
        /**
         * URLエンコードモードのエンコーディング。
         */
        private final String encoding;

        /**
         * 内部ビルダ。
         */
        private final StringBuilder buffer;

        /**
         * 最初のパラメタかどうか。
         */
        private boolean firstParam;

        /**
         * コンストラクタ。
         * 
         * @param uri
         *            URI
         * @param encoding
         *            エンコーディング
         */
        public QueryBuilder(final String uri, final String encoding) {
            this.buffer = new StringBuilder(uri.length() + 100);
            this.buffer.append(uri);
            this.encoding = encoding;
            // A base that already contains '?' counts as having a query, so the first appended
            // parameter uses '&': base "a?x=1" plus appendParam("y", "2") gives "a?x=1&y=2".
            firstParam = uri.indexOf('?') < 0;
        }

        /**
         * パラメタを追加します。 既にパラメタがある場合は"&"で連結し、そうでない場合は"?"で連結します。
         * 
         * @param name
         *            パラメタ名
         * @param value
         *            パラメタ値
         * @return ヘルパー自身
         * @throws CoreException
         *             例外（エンコードエラー）
         */
        public QueryBuilder appendParam(final String name, final String value)
                throws CoreException {
            try {
                if (firstParam) {
                    buffer.append('?');
                    // Both the name and the value are encoded, and URLEncoder turns a space into
                    // '+', so appendParam("q", "x y") on base "a/b" yields "a/b?q=x+y".
                    buffer.append(URLEncoder.encode(name, encoding));
                    buffer.append('=');
                    buffer.append(URLEncoder.encode(value, encoding));
                    firstParam = false;
                } else {
                    buffer.append('&');
                    buffer.append(URLEncoder.encode(name, encoding));
                    buffer.append('=');
                    buffer.append(URLEncoder.encode(value, encoding));
                }
            } catch (final UnsupportedEncodingException e) {
                // Only an unknown encoding name ends up here; with the UTF-8 that builder passes,
                // this does not happen.
                throw new CoreException("Unsupported encoding: " + encoding, e);
            }
            return this;
        }

        /**
         * 指定されたURLにビルドしたクエリーを追加した文字列を構築します。
         * 
         * @return 完全なURL文字列
         */
        public String build() {
            // Can be called at any point; later appendParam calls keep extending the same buffer.
            return buffer.toString();
        }
    }

    /**
     * 指定されたURLに対して、クエリーの連鎖構築を行うヘルパを生成します。
     * 
     * UTF-8でエンコードされます。
     * 
     * @param uri
     *            初期URI
     * @return ヘルパー
     */
    public static QueryBuilder builder(final String uri) {
        // Every builder made here encodes with UTF-8.
        return new QueryBuilder(uri, "UTF-8");
    }

}
