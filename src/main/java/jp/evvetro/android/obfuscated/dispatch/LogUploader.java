/*
 * Uploads stored log entries in batches and reports which entry ids were sent. uploadLogs strips
 * the first character from each entry's url and joins the results into newline-separated text. It
 * cuts that text into a new batch once a batch exceeds 102400 characters. It posts the batches in
 * order through postLogs and stops at the first failure. When the debug log-history metadata flag
 * is set, it also records the sent and unsent character counts in LogPrefs.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.MetaDataFlags;
import jp.evvetro.android.obfuscated.model.EntryRecord;
import jp.evvetro.android.obfuscated.prefs.LogPrefs;

public final class LogUploader {
    /**
     * Returns true only for an HTTP 200 response; any other status or any exception yields false.
     * The finally block disconnects whenever a connection was opened. Connect and read timeouts
     * are each 65 seconds.
     */
    private static boolean postLogs(final String logsString) {
        boolean isSuccess = false;
        HttpURLConnection connection = null;
        try {
            final String API_URL = "https://r.service.example/upload_log/";
            final URL url = new URL(API_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(65000);
            connection.setReadTimeout(65000);
            connection.setDoOutput(true);
            // A non-positive chunk length selects the default chunk size, so the body is streamed
            // without a Content-Length header.
            connection.setChunkedStreamingMode(-1);
            connection.setRequestProperty("Content-type", "text/plain");

            final PrintStream stream = new PrintStream(connection.getOutputStream());
            stream.print(logsString);
            stream.close();

            final int HTTP_RESPONSE_CODE = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == HTTP_RESPONSE_CODE) {
                isSuccess = true;
            }
        } catch (UnknownHostException e) {
            e.getMessage();
            Logger.error();
        } catch (IOException e) {
            e.getMessage();
            Logger.error();
        } catch (Exception e) {
            // do nothing.
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
        return isSuccess;
    }

    public static UploadResult uploadLogs(final Context context, final List<EntryRecord> logs, String batchType) throws IOException, NullPointerException {
        // An empty list returns null rather than an empty UploadResult, so callers must handle
        // null. A null list throws NullPointerException, which the signature declares.
        if (logs.isEmpty()) {
            return null;
        }

        StringBuilder payload = new StringBuilder();
        List<List<Long>> batchIds = new ArrayList<>();
        List<String> batchPayloads = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (EntryRecord location : logs) {
            // The id joins the current batch even when its url is null or empty and adds no text.
            ids.add(location.id);
            String logString = location.url;
            if (logString != null && logString.length() > 0) {
                // Drops the first character of each url; a url of length one therefore adds an
                // empty line.
                logString = logString.substring(1);
                payload.append(logString);
                payload.append("\n");
            }
            // split the payload into batches of about 100 KB
            if (102400L < payload.length()) {
                batchPayloads.add(payload.toString());
                batchIds.add(ids);
                payload = new StringBuilder();
                ids = new ArrayList<>();
            }
        }
        // Flushes the last partial batch. If that batch has ids but no text, those ids end up in
        // neither result list.
        if (payload.length() > 0 && ids.size() > 0) {
            batchPayloads.add(payload.toString());
            batchIds.add(ids);
        }

        List<Long> results = new ArrayList<>();
        List<Long> failResults = new ArrayList<>();
        boolean success = false;
        int successLength = 0;
        // On the first failure, that batch's ids go to failResults and the loop stops, so later
        // batches appear in neither list. Example: with three batches where the second fails,
        // results holds batch 1's ids and failResults holds batch 2's ids.
        for (int i = 0; i < batchPayloads.size(); i++) {
            String batchPayload = batchPayloads.get(i);
            success = postLogs(batchPayload);
            if (!success) {
                failResults.addAll(batchIds.get(i));
                break;
            }
            results.addAll(batchIds.get(i));
            successLength += batchPayload.length();
        }

        if (MetaDataFlags.isDebugSendLogHistory(context)) {
            int totalLength = 0;
            for (String batchPayload : batchPayloads) {
                totalLength += batchPayload.length();
            }
            // failLength counts every character not confirmed as sent, including batches that were
            // never attempted. cancelFlg is true when the last attempt failed.
            int failLength = totalLength - successLength;
            boolean cancelFlg = !success;
            LogPrefs.recordUploadResult(context, successLength, failLength, batchType, cancelFlg);
        }

        // The status is also "false" when no batch had any text, because success keeps its initial
        // value.
        return new UploadResult(results, failResults, success ? "true" : "false");
    }
}
