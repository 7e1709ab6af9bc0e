/*
 * Copies bytes between streams, files and arrays. Every IOException is rethrown as
 * WrappedException, so callers only deal with CoreException. Each stream opened here is closed
 * quietly in finally.
 */
package calvizo.core.net;

import android.annotation.TargetApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import calvizo.core.exception.CoreException;
import calvizo.core.exception.WrappedException;

@TargetApi(4)
public class FileUtils {

    /**
     * FileOutputStream creates or truncates the file. Only the output stream is closed here; the
     * input stream stays open for its owner to close.
     */
    public static void copyStreamToFile(InputStream is, File file) throws CoreException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            StreamUtils.copyStream(is, fos);
            fos.flush();
        } catch (IOException e) {
            throw new WrappedException(e);
        } finally {
            StreamUtils.closeQuietly(fos);
        }
    }

    public static void writeBytesToFile(byte[] bytes, File file) throws CoreException {
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(bytes);
            // A CoreException from copyStreamToFile passes through unchanged; this method only
            // adds the finally that closes the array stream.
            copyStreamToFile(in, file);
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    public static byte[] readFileBytes(File file) throws CoreException {
        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = new FileInputStream(file);
            // The buffer starts at 4096 bytes and grows as needed, so the whole file ends up in
            // memory.
            out = new ByteArrayOutputStream(4096);
            StreamUtils.copyStream(in, out);
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new WrappedException(e);
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }

}
