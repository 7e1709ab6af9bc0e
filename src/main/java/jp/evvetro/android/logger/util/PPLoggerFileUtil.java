/*
 * Reads and appends text files on device storage. getExternalStorageFileDir builds a directory
 * path under external storage, saveStringToFile appends one line to a file in a directory it
 * creates when needed, and loadAllDataInFile reads such a file back as a list of non-empty lines.
 * Paths are joined by plain string concatenation, so directory strings are expected to end with a
 * separator. Both file methods are synchronized on the class, so a read never overlaps an append
 * made through this class.
 */
package jp.evvetro.android.logger.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイル操作ユーティリティクラス
 */
public class PPLoggerFileUtil {

    /**
     * 拡張Strageのファルダを取得する
     *
     * @return 拡張Strageのファルダが取得できない場合はnull、取得できた場合は拡張Strageのパス
     */
    @SuppressLint("NewApi")
    public static String getExternalStorageFileDir(String fileDirName) {

        // A path is returned only while external storage is mounted; otherwise the result is null.
        // fileDirName is appended as-is, so it must start with a separator, e.g. "/logs/".
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // マウントされている場合

            return Environment.getExternalStorageDirectory()
                    .getPath() + fileDirName;
        } else {
            // マウントされていない場合

            return null;
        }
    }

    /**
     * ファイル内のすべてデータを読み込む。<br/> 各行ごとに、リストに保存し、リストを返す。<br/>
     * Java標準のBufferedReader.readLine()を利用する。
     *
     * @param fileDirPath
     *            読み込み対象のファイルのディレクトリパス
     * @param fileName
     *            読み込み対象のファイル名
     * @return 読み込むことができた場合、その内容（空行は除く）、
     *         引数になんらかの不備があった場合、もしくは、読み込み対象ファイルが存在しない場合、nullを返します。　なお、空ファイルの場合は空のListを返す。
     * @throws IOException
     *             ファイル読み込み失敗の場合にスロー
     */
    public synchronized static List<String> loadAllDataInFile(String fileDirPath, String fileName) throws IOException {
        // null here means "nothing to read". The list is created only after the file is confirmed
        // to exist, so callers can tell a missing file (null) from one holding only blank lines
        // (empty list).
        List<String> resultList = null;

        if (TextUtils.isEmpty(fileName)) {
            // ファイル名が未設定の場合

            return resultList;
        }

        if (TextUtils.isEmpty(fileDirPath)) {
            // ファイルパスが未設定の場合

            return resultList;
        }

        // ファイルを読み込むためのファイルパスを作成
        String filePath = fileDirPath + fileName;
        // Example: fileDirPath "/data/logs/" and fileName "a.txt" give "/data/logs/a.txt". Without
        // the trailing separator the name would be glued onto the last directory name.
        File file = new File(filePath);

        if (!(file.exists()) || !(file.isFile())) {
            // ファイルが存在しない、もしくは、ファイルが存在するがファイルデータではない場合

            return resultList;
        }

        // ファイル内のすべてデータを1行ずつ読み込んで、空行以外をListに保存する
        resultList = new ArrayList<String>();

        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);

        String line;

        while ((line = br.readLine()) != null) {
            // Blank lines are dropped, such as the one left between two consecutive newlines;
            // readLine has already stripped the line terminator.
            if (TextUtils.isEmpty(line)) {
                continue;
            }

            resultList.add(line);
        }

        br.close();
        isr.close();
        fis.close();

        return resultList;
    }


    /**
     * Appends stringData plus a trailing newline to path + fileName and returns true. It returns
     * false with nothing written when the data or the directory is empty, or when the directory
     * cannot be created. Write errors surface as IOException.
     */
    public synchronized static boolean saveStringToFile(String path, String fileName,
                                                        String stringData) throws IOException {
        boolean isSaved = false;

        if (!TextUtils.isEmpty(stringData) && !TextUtils.isEmpty(path)) {

            File pathFile = new File(path);
            // exists() is checked first because mkdirs() returns false for a directory that is
            // already there.
            if (pathFile.exists() || pathFile.mkdirs()) {
                // ファイルパスに対して、ファイルが存在する、あるいは、作成できた場合
                String writeData = stringData + "\n";
                writeToFile(path + fileName, writeData, true);
                isSaved = true;
            }
        }

        return isSaved;
    }

    /**
     * ファイルに文字を書き込む
     *
     * @param fileName
     *            書き込み対象のファイル名
     * @param writeStr
     *            書き込む文字
     * @param append
     *            同じファイル名が存在した場合、【真】の場合、追記、【偽】の場合、上書き
     * @throws IOException
     *             FileOutputStream作成時の例外<br/>
     *             書き込み、close時の例外を通知する<br/>
     */
    private static void writeToFile(String fileName, String writeStr, boolean append) throws IOException {
        // With append true the stream writes at the end of the file and creates the file if
        // absent; with false it truncates it.
        FileOutputStream fileOutputStream = new FileOutputStream(fileName, append);

        /* ファイルに書き込み */
        try {
            fileOutputStream.write(writeStr.getBytes());
            fileOutputStream.flush();
        } finally {
            // close runs in finally so the descriptor is released even when write or flush throws.
            fileOutputStream.close();
        }
    }
}
