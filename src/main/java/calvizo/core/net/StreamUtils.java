/*
 * Small stream helpers for the network code: closing without errors and copying an input stream to
 * an output stream in 4096-byte chunks.
 */
package calvizo.core.net;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import calvizo.core.exception.CoreException;
import calvizo.core.exception.WrappedException;

/**
 * IOユーティリティ。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class StreamUtils {

    /**
     * 汎用的に閉じます。
     * 
     * @param target
     *            Closeable
     */
    public static void closeQuietly(final Closeable target) {
        // Null targets are skipped and an IOException from close is swallowed, so this can run in
        // finally blocks without hiding an earlier exception.
        try {
            if (target != null) {
                target.close();
            }
        } catch (final IOException ignore) {
        }
    }

    /**
     * 入力ストリームをコピーします。
     * 
     * @param source
     *            転送元ストリーム
     * @param destination
     *            転送先ストリーム
     * @throws CoreException
     *             例外
     */
    public static void copyStream(final InputStream source,
            final OutputStream destination) throws CoreException {
        final BufferedOutputStream outBuf;
        // An already buffered destination is reused; otherwise a 4096-byte wrapper is added, which
        // must be flushed, since it is never closed and the destination stays open for the caller.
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
                outBuf.write(buffer, 0, len);
            }
            outBuf.flush();
        } catch (final IOException e) {
            // Read, write and flush failures leave as a WrappedException around the IOException;
            // the source stream is left open.
            throw new WrappedException(e);
        }
    }

}
