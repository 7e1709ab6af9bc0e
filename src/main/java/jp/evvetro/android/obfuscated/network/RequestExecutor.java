/*
 * Sends HTTP requests and returns the response body, or a JSON object with status_code and message
 * when the status is not 200. post writes body strings with no extra headers, while get can first
 * send a HEAD request and skip the GET when the Last-Modified value matches the one stored under
 * preName. On a successful GET with preName, the new Last-Modified is saved through LogPrefs. The
 * Date header of each 200 response is kept in the instance for getHeaderServerTime.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.prefs.LogPrefs;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 送信処理
 */
public final class RequestExecutor {
    /**
     * Server Date header in milliseconds from the latest 200 response that had one; stays 0 until
     * such a response arrives.
     */
    private long headerServerTime = 0;

    /**
     * Returns the body on 200, a JSON error string on other statuses, and "" on an unknown host or
     * JSON failure; other IOExceptions are logged and rethrown.
     */
    private String execute(Context context,
                           ArrayList<Pair<String, String>> headerList,
                           ArrayList<String> postData, String url, String shouldSendRequest,
                           String preName, ArrayList<Pair<String, String>> headHeaderList)
            throws IOException {
        String postString = "";
        InputStream in = null;
        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {
            URL u = new URL(url);

            // In this branch headerList is not applied; the request is sent when the body is
            // written or when getResponseCode is read further down.
            if(!"GET".equalsIgnoreCase(shouldSendRequest)) {
                conn = (HttpURLConnection) u.openConnection();

                conn.setRequestMethod(shouldSendRequest);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);

                if (null != postData) {
                    conn.setDoOutput(true);
                    // The parts are printed back to back with no separators, so ["a=1", "&b=2"]
                    // becomes the body a=1&b=2.
                    PrintStream ps = new PrintStream(conn.getOutputStream());
                    for (String pd : postData) {
                        ps.print(pd);
                    }
                    ps.close();
                }
            } else {
                // The HEAD check runs only when preName is non-empty, so it can decide whether the
                // full GET is needed.
                if(!TextUtils.isEmpty(preName)) {
                    conn = (HttpURLConnection) u.openConnection();

                    // HEADリクエスト生成
                    conn.setRequestMethod("HEAD");
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    if (null != headHeaderList) {
                        for (Pair<String,String> pair : headHeaderList) {
                            conn.setRequestProperty(pair.first, pair.second);
                        }
                    }
                    conn.connect();

                    if(HttpURLConnection.HTTP_OK == conn.getResponseCode()) {

                        long headerlastModified = conn.getLastModified();
                        // A Last-Modified of 0 means the header was absent, so the GET always goes
                        // ahead in that case.
                        if(0 < headerlastModified) {

                            long lastModified = AppConfigPrefs.getLong(context, "pp_logs_data", preName);
                            // For example, a stored value of 1000 and a header value of 1000 give
                            // {"status_code":204}, and no GET is sent.
                            if(headerlastModified == lastModified) {
                                // スキップ
                                JSONObject errorObj = new JSONObject();
                                errorObj.put("status_code", HttpURLConnection.HTTP_NO_CONTENT);
                                postString = errorObj.toString();
                                return postString;
                            }

                        }

                        // When there is no skip, the HEAD connection is closed and a new
                        // connection is opened below for the real request.
                        conn.disconnect();
                    } else {
                        // A non-200 HEAD response ends the call with an error JSON, and the GET is
                        // never sent.
                        JSONObject errorObj = new JSONObject();
                        InputStream errorStream = conn.getErrorStream();
                        StringBuffer response = new StringBuffer();
                        if (null != errorStream) {
                            br = new BufferedReader(new InputStreamReader(errorStream,"utf-8"));
                            for (String line = br.readLine(); line != null; line = br.readLine()) {
                                response.append(line);
                            }
                        }

                        errorObj.put("status_code", conn.getResponseCode());
                        errorObj.put("message", response.toString());

                        postString = errorObj.toString();
                        return postString;
                    }
                }

                conn = (HttpURLConnection) u.openConnection();

                conn.setRequestMethod(shouldSendRequest);
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                if (null != headerList) {
                    for (Pair<String,String> pair : headerList) {
                        conn.setRequestProperty(pair.first, pair.second);
                    }
                }

                conn.connect();
            }

            // For non-GET methods, this call sends the request if it has not been sent yet.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                long loadDataDate = conn.getDate();

                String hDateLog = "#### PPRequestExecutor startExecute mHeaderServerTime:" + loadDataDate;
                Logger.debug();

                // A Date of 0 means the header was missing, so the value from an earlier call is
                // kept.
                if (0 < loadDataDate) {
                    headerServerTime = loadDataDate;
                }

                in = conn.getInputStream();

                // GET response bodies are always read through GZIPInputStream, so the server must
                // return gzip data for GET. Other methods are read as plain UTF-8.
                if(conn.getRequestMethod().equalsIgnoreCase("GET")) {
                    GZIPInputStream gzip = new GZIPInputStream(in);
                    br = new BufferedReader(new InputStreamReader(gzip, "utf-8"));
                } else {
                    br = new BufferedReader(new InputStreamReader(in,"utf-8"));
                }

                StringBuffer response = new StringBuffer();
                // readLine drops line terminators, so a multi-line body comes back as one joined
                // string.
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    response.append(line);
                }

                postString = response.toString();

                // The value is stored only after a successful read, so a failed GET leaves the
                // previous value for the next HEAD comparison.
                if(!TextUtils.isEmpty(preName)) {
                    long lastModified = conn.getLastModified();
                    LogPrefs.setLastModified(context, preName, lastModified);
                }
            } else {
                JSONObject errorObj = new JSONObject();
                InputStream errorStream = conn.getErrorStream();
                StringBuffer response = new StringBuffer();
                if (null != errorStream) {
                    br = new BufferedReader(new InputStreamReader(errorStream,"utf-8"));
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        response.append(line);
                    }
                }

                errorObj.put("status_code", conn.getResponseCode());
                errorObj.put("message", response.toString());

                postString = errorObj.toString();
            }

        } catch (UnknownHostException e) {
            e.getMessage();
            Logger.error();
        } catch (JSONException e) {
            Logger.error();
        } catch (IOException e) {
            Logger.error();
            throw e;
        } finally {
            try {
                // If the URL could not be parsed, conn is still null, and the NullPointerException
                // this raises is caught and logged below.
                conn.disconnect();

                if (null != in) {
                    in.close();
                }

                if (null != br) {
                    br.close();
                }

            } catch (IOException e) {
                e.getMessage();
                Logger.error();
            } catch ( NullPointerException e ) {
                e.getMessage();
                Logger.error();
            }
        }
        return postString;
    }

    /**
     * Returns 0 until a 200 response with a Date header has been read.
     */
    public final long getHeaderServerTime() {
        return headerServerTime;
    }

    /**
     * The parts in postData are written in list order as the POST body.
     */
    public final String post(Context context, ArrayList<String> postData, String url)
            throws IOException {
        return execute(context, null, postData, url, "POST", null, null);
    }

    public final String get(Context context,
                            ArrayList<Pair<String, String>> headerList, String checkUrl, String preName,
                            ArrayList<Pair<String,String>> headHeaderList) throws IOException {
        // A null or empty preName skips the HEAD check and the Last-Modified storage.
        return execute(context, headerList, null, checkUrl, "GET", preName, headHeaderList);
    }
}
