/*
 * Provides line-oriented text file helpers: finding the first line that matches a regex, listing
 * non-empty lines, and rewriting a file after replacing or dropping lines, plus path and delete
 * helpers. Every path is built by plain string concatenation, so the directory must end with a
 * separator or the name must begin with one. The rewriting methods read the whole file into a
 * StringBuffer and then overwrite it with one call to writeText, which writeLine also uses. The
 * public file operations are static synchronized, so within a process they run one at a time on
 * the class lock.
 */
package jp.evvetro.android.obfuscated.file;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileUtils {

    // basic file operations

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Stateful and shared; its only use, in readMatchingLine, is reached only from the
     * synchronized readFirstMatchingLine, so uses never overlap. With default settings, malformed
     * UTF-8 makes decode throw instead of substituting characters.
     */
    private static final CharsetDecoder DECODER = UTF8.newDecoder();

    /**
     * Each match is one line with its LF or CRLF terminator; a final line without a line break is
     * never matched.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile(".*\r?\n");

    /**
     * Returns the path of filename inside the app data directory.
     */
    public static String getAppFilePath(Context ctx, String filename) {
        ApplicationInfo app = ctx.getApplicationInfo();
        // No separator is inserted, so filename needs a leading one: dataDir "/data/data/pkg" with
        // "/x.txt" gives "/data/data/pkg/x.txt".
        String appFile = app.dataDir + filename;
        return appFile;
    }

    /**
     * Read the first line in dir + filename that matches regex.
     * <p/>
     * Assumes the file is UTF-8 encoded and that every line ends with a line break.
     *
     * @return returns first matching line
     */
    public static synchronized String readFirstMatchingLine(Context ctx, String filename, String dir, String regex) {
        String line = null;
        File path = null;

        // Null also comes back for a missing or unreadable file and when no line matches.
        if (TextUtils.isEmpty(regex) || TextUtils.isEmpty(filename) || TextUtils.isEmpty(dir)) {
            return null;
        }

        path = new File(dir + filename);

        if (path.exists() && path.isFile() && path.canRead()) {
            // Compiled on every call and applied with find, so the pattern needs to match only
            // part of a line; the returned line keeps its line break.
            Pattern p = Pattern.compile(regex);
            line = readMatchingLine(path, p);
        }

        return line;
    }

    /**
     * Read the first line in <var>file</var> that matches <var>regEx</var>.
     * <p/>
     * Assumes the file is UTF-8 encoded and that every line ends with a line break.
     *
     * @param file  the {@link File} to read from
     * @param regEx the {@link java.util.regex.Pattern} to match (contains) a line
     * @return the line matching or <code>null</code> if none matches.
     */

    private static String readMatchingLine(File file, Pattern regEx) {
        FileInputStream f = null;
        FileChannel ch = null;
        String line = null;
        try {
            f = new FileInputStream(file);
            ch = f.getChannel();
            // The whole file is mapped and decoded at once, its size narrowed to int; a decoding
            // error is a CharacterCodingException, an IOException, so it ends in the catch below
            // with a null line.
            int sz = (int)ch.size();
            MappedByteBuffer bb = ch.map(FileChannel.MapMode.READ_ONLY, 0, sz);
            line = matchFirstLine(DECODER.decode(bb), regEx);
        }
        catch (IOException e) {
            Logger.debug();
        }
        finally {
            try {
                ch.close();
                f.close();
            }
            catch (Exception e) {
                Logger.debug();
                // A failure while closing discards a line already found.
                line = null;
            }
        }
        return line;
    }

    public static String getExternalPath (String filename) {
        // Null unless external storage is mounted; filename is appended to the storage root with
        // no separator added.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory().getPath() + filename : null;
    }

    private static String matchFirstLine(CharBuffer chbuf, Pattern regEx) {
        String line = null;
        Matcher lines = LINE_PATTERN.matcher(chbuf);
        Matcher matcher = null;

        while (lines.find()) {
            String foundLine = lines.group();
            // One Matcher is built for the first line and reset for each later one, so no new
            // Matcher is allocated per line.
            if (matcher == null)
                matcher = regEx.matcher(foundLine);
            else
                matcher.reset(foundLine);
            if (matcher.find()) {
                line = foundLine;
                break;
            }
            // Stops once a line ends at the buffer's limit, i.e. the last line was just tested.
            // Example: "a=1\nb=2\n" with regex "b=" tests "a=1\n", then returns "b=2\n".
            if (lines.end() == chbuf.limit())
                break;
        }
        return line;
    }

    /**
     * Read the non-empty lines in dir + filename.
     *
     * @return a List of Strings with each element being a non-empty line in the file, or <code>null</code> if the
     *         file could not be read.
     */
    public static synchronized List<String> readLines(String filename, String dir) {
        List<String> lines = null;
        File path = null;

        // Null comes back for empty arguments, for a path that is not an existing file, and for
        // any read or close failure; an existing file whose lines are all empty gives an empty
        // list.
        if (TextUtils.isEmpty(filename) || (TextUtils.isEmpty(dir))) {
            return null;
        }

        path = new File(dir + filename);

        if (path.exists() && path.isFile()) {

            lines = new ArrayList<String>();
            InputStreamReader isr = null;
            BufferedReader br = null;
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(path);
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);

                String line = null;
                while ((line = br.readLine()) != null) {
                    // Only zero-length lines are dropped; lines of spaces are kept, and readLine
                    // has already removed the terminators.
                    if (!TextUtils.isEmpty(line)) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                Logger.debug();
                lines = null;
            } finally {
                try {
                    br.close();
                    isr.close();
                    fis.close();
                } catch (Exception e) {
                    Logger.debug();
                    lines = null;
                }
            }
        }
        return lines;
    }

    /*
     * delete specified file
     */
    public static synchronized boolean deleteFile(Context _context, String _filename, String _path) {

        boolean result = false;

        // False for a null context, an empty name or path, or an absent file; otherwise the result
        // of File.delete.
        if (_context != null && (!TextUtils.isEmpty(_filename)) && (!TextUtils.isEmpty(_path))) {

            File file = new File(_path + _filename);
            if ( file.exists() ) {
                result = file.delete();
            }
        }
        return result;
    }

    public static synchronized boolean replaceLinesContaining(Context _context, String fileName, String targetPath, String contains, String replaceTo) {

        // 対象ファイルが存在するかチェック
        if ( (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(targetPath)) ||
                (TextUtils.isEmpty(contains)) ) {
            return false;
        }

        File file = new File(targetPath + fileName);
        if ( file.exists() && file.isFile() ) {

            // 書き込み権限と読み込み権限があるかチェック
            if ( file.canWrite() && file.canRead() ) {

                // 対象データを読み込み、対象データを置き換え、対象ファイルに対して繰り返し追記する
                BufferedReader r = null;
                InputStreamReader is = null;
                FileInputStream fis = null;

                StringBuffer buf = new StringBuffer("");
                try {
                    fis = new FileInputStream(file);
                    is = new InputStreamReader(fis);
                    r = new BufferedReader(is);
                    String str;
                    while ((str = r.readLine()) != null) {
                        // The whole line is swapped for replaceTo, not only the matched text:
                        // lines "x=1" and "y=2" with contains "y=" and replaceTo "y=3" become
                        // "x=1\ny=3\n".
                        if (str.contains(contains)) {
                            buf.append(replaceTo);
                            // Every output line ends in LF, so CRLF endings become LF and a final
                            // line without a break gains one.
                            buf.append("\n");
                        } else {
                            buf.append(str);
                            buf.append("\n");
                        }
                    }
                } catch (IOException e) {
                    Logger.debug();
                    return false;
                } catch (Exception e) {
                    Logger.debug();
                    return false;
                } finally {
                    try {
                        r.close();
                        is.close();
                        fis.close();
                    } catch (Exception e) {
                        Logger.debug();
                        // A return inside finally overrides any earlier outcome, so a close
                        // failure reports false even after a clean read.
                        return false;
                    }
                }

                // Overwrites, with append false, the file just read with the rebuilt text.
                return writeText(targetPath + fileName, buf.toString(), false);
            }
        }

        return false;
    }

    /*
     * write a text to file
     */
    public static synchronized boolean writeLine(Context _context, String fileName, String targetPath, String text, boolean append) {

        // Text, context and directory are required; fileName is not checked here.
        if (TextUtils.isEmpty(text) || (_context == null) ) {
            return false;
        }

        if ( (TextUtils.isEmpty(targetPath)) ) {
            return false;
        }

        File dirFile = new File(targetPath);
        // Missing directories are created first; if that fails, opening the file fails in
        // writeText and false is returned.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // One line break per call, so append true builds the file a line at a time, while append
        // false replaces it with this single line.
        String _text = (text + "\n");

        return writeText(targetPath + fileName, _text, append);
    }

    /*
     * remove exsiting line from file
     */
    public static synchronized boolean removeLinesAt(Context _context, String fileName, String targetPath, List<Integer> lineNums) {

        // 対象ファイルが存在するかチェック
        if ( (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(targetPath)) ) {
            return false;
        }

        File file = new File(targetPath + fileName);
        if ( file.exists() && file.isFile() ) {

            // 書き込み権限と読み込み権限があるかチェック
            if ( file.canWrite() && file.canRead() ) {

                // 対象データを読み込み、対象ファイルに対して繰り返し追記する
                FileInputStream fis = null;
                InputStreamReader isr = null;
                BufferedReader br = null;

                StringBuffer buf = new StringBuffer("");
                try {
                    fis = new FileInputStream(file);
                    isr = new InputStreamReader(fis);
                    br = new BufferedReader(isr);
                    String str;
                    int index = 0;

                    while ((str = br.readLine()) != null) {
                        boolean hit = false;

                        for (Integer lineNum : lineNums) {
                            // Indices are zero-based and each line is checked against every entry,
                            // so duplicates and out-of-range numbers have no effect: lines a, b, c
                            // with [0, 2] leave "b\n".
                            if (index == lineNum.intValue()) {
                                hit = true;
                            }
                        }

                        if (hit == false) {
                            buf.append(str);
                            buf.append("\n");
                        }
                        index++;
                    }

                } catch (IOException e) {
                    Logger.debug();
                    return false;
                } finally {
                    try {
                        br.close();
                        isr.close();
                        fis.close();
                    } catch (Exception e) {
                        Logger.debug();
                        return false;
                    }
                }

                return writeText(targetPath + fileName, buf.toString(), false);
            }
        }

        return false;
    }

    /*
     * write a text to file
     */
    private static boolean writeText(String path, String text, boolean append) {

        FileOutputStream fos = null;
        try {
            // Creates the file when absent in an existing directory; append true adds to the end,
            // false truncates first.
            fos = new FileOutputStream(path, append);
            // Encodes with the platform default charset, the same one the InputStreamReaders above
            // decode with.
            fos.write(text.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            Logger.debug();
            return false;
        } catch (IOException e) {
            Logger.debug();
            return false;
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
                Logger.debug();
                return false;
            }
        }
        // True only when open, write, flush and close all succeed.
        return true;
    }

    public static synchronized boolean removeLinesContaining(Context _context, String fileName, String targetPath, String replaceTo) {

        // 対象ファイルが存在するかチェック
        if ( (TextUtils.isEmpty(replaceTo)) ||
                (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(targetPath)) ) {
            return false;
        }

        File file = new File(targetPath + fileName);
        if ( file.exists() && file.isFile() ) {

            // 書き込み権限と読み込み権限があるかチェック
            if ( file.canWrite() && file.canRead() ) {

                // 対象データを読み込み、対象データを含む行を除いて対象ファイルに書き込む
                BufferedReader r = null;
                InputStreamReader is = null;
                FileInputStream fis = null;

                StringBuffer buf = new StringBuffer("");
                try {
                    fis = new FileInputStream(file);
                    is = new InputStreamReader(fis);
                    r = new BufferedReader(is);
                    String str;
                    while ((str = r.readLine()) != null) {
                        // Lines containing replaceTo are dropped and the rest kept: "a\nkey=1\nb"
                        // with "key" becomes "a\nb\n".
                        if (!str.contains(replaceTo)) {
                            buf.append(str);
                            buf.append("\n");
                        }
                    }
                } catch (IOException e) {
                    Logger.debug();
                    return false;
                } finally {
                    try {
                        r.close();
                        is.close();
                        fis.close();
                    } catch (Exception e) {
                        Logger.debug();
                        return false;
                    }
                }

                return writeText(targetPath + fileName, buf.toString(), false);
            }
        }

        return false;
    }
}
