/*
 * Runs one HTTP GET download on an AsyncTask and reports its progress and outcome to a single
 * InternalListener.DownloadResultListener. The caller sets the listener, then calls execute(). The
 * background task first resolves the URL, which is the decrypted built-in value or the debug
 * file's content when UtilConstants.mDebugDownloadFileFromSD is set. It then connects and reads
 * the body chunk by chunk, keeping only a running byte count. The listener receives
 * onConnectionStart, then onConnectionEnd (which can veto the download), then onDownloadDSize for
 * each chunk, and finally onDownloadedEnd with a result code and timings from onPostExecute or
 * onCancelled.
 */
package com.android.alog;

import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** {@hide} */
class ThreadDownload {
    private static final String TAG = "ThreadDownload";

    /** Class name of the exception thrown on a socket timeout. */
    private static final String TIMEOUT_EXCEPTION_VALUE = "java.net.SocketTimeoutException";

    /**
     * Created once in the constructor; cancel() and execute() both act on this same instance.
     */
    private DownloadFileTask mTask;

    /**
     * Read by the task on its worker thread and again in onPostExecute or onCancelled, so clearing
     * it stops notifications at the next null check and makes download() return -1 there.
     */
    private InternalListener.DownloadResultListener mDownloadResultListener;

    public ThreadDownload() {
        DebugLog.debugLog(TAG, "start - " + "DownloadFileHTTP()");
        mTask = null;

        mTask = new DownloadFileTask();

        DebugLog.debugLog(TAG, "end - "
                + "DownloadFileHTTP(Context, int, int)");
    }

    public void cancel() {
        DebugLog.debugLog(TAG, "start - " + "cancel");

        // Passing true interrupts the worker thread. The read loop also polls isCancelled()
        // between chunks, and onCancelled then reports 2 or 1 depending on whether the connection
        // had been accepted.
        mTask.cancel(true);

        DebugLog.debugLog(TAG, "end - " + "cancel");
    }

    /**
     * After this, download() returns -1 at its next listener check, and onPostExecute or
     * onCancelled send nothing.
     */
    public void clearResultListener() {
        DebugLog.debugLog(TAG, "start - " + "clearResultListener()");

        if (mDownloadResultListener != null) {
            mDownloadResultListener = null;
        }

        DebugLog.debugLog(TAG, "end - " + "clearResultListener()");
    }

    /**
     * Starts the download task; on API 11 and later it runs on the thread pool executor.
     */
    public void execute() {
        DebugLog.debugLog(TAG, "start - " + "execute(String)");

        // From API 11 the default AsyncTask executor is serial, so the thread pool executor keeps
        // this download from queueing behind other tasks.
        if (Build.VERSION.SDK_INT < 11) {
            mTask.execute();
        } else {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        DebugLog.debugLog(TAG, "end - " + "execute(String)");
    }

    /**
     * Registers the result listener if none is set yet.
     * 
     * @param mListener result listener
     */
    public void setResultListener(
            final InternalListener.DownloadResultListener mListener) {
        DebugLog.debugLog(TAG, "start - "
                + "setResultListener(DownloadResultListener)");

        // The first registration wins; to replace a listener, call clearResultListener() first.
        if (mDownloadResultListener == null) {
            mDownloadResultListener = mListener;
        }

        DebugLog.debugLog(TAG, "end - "
                + "setResultListener(DownloadResultListener)");
    }

    /**
     * doInBackground ignores its params and calls download(). The fields below carry timings and
     * the byte count from the worker thread to onPostExecute or onCancelled.
     */
    private class DownloadFileTask extends AsyncTask<String, Void, Integer> {
        private static final String TAG = "DownloadFileTask";

        /**
         * Both are in milliseconds. A timeout while waiting for the response maps to 1, and a
         * timeout while reading the body maps to 2.
         */
        private static final int CONNECT_TIMEOUT = 5000;
        private static final int READ_TIMEOUT = 20000;
        /** Debug file holding a download URL that overrides the built-in one. */
        private final String READ_FILE_NAME = UtilConstants.DEBUG_EXTERNAL_DIRECTORY + "/download_filename.txt";

        /** true once the connection has been established and accepted by the listener. */
        private boolean mConnection = false;
        /**
         * Time at which getResponseCode returned or failed; every path that reaches the connect
         * block sets it to a non-zero value.
         */
        private long mConnectionEndTime = 0;
        /**
         * Set after the stream and connection are closed; it stays 0 when download() returns
         * before the transfer phase.
         */
        private long mEndDownloadTime = 0;
        /**
         * Running total of bytes read, passed to the listener after every chunk and in the final
         * result.
         */
        private long mDownloadSize = 0;

        @Override
        protected Integer doInBackground(final String... params) {
            DebugLog.debugLog(TAG, "start - " + "DownloadFileTask::doInBAckground(String...)");

            int retVal = download();
            DebugLog.debugLog(TAG, "doInBackground retVal : " + retVal);

            DebugLog.debugLog(TAG, "end - " + "DownloadFileTask::doInBAckground(String...)");
            return retVal;
        }

        /**
         * Downloads the file.
         * <p>0: download complete
         * <p>1: connection timed out, was rejected by the listener or was cancelled before the download
         * <p>2: download cancelled or read timed out
         * <p>3: I/O error
         * <p>-1: other error
         * <p>Any other value is the HTTP response code of a non-OK response.
         * @return result code
         */
        private int download() {
            DebugLog.debugLog(TAG, "start - " + "DownloadFileTask::download()");
            int response = -1;

            // Reset so the reported values start from zero for this run.
            mConnectionEndTime = 0;
            mEndDownloadTime = 0;
            mDownloadSize = 0;
            URL url = null;
            HttpURLConnection connection = null;
            InputStream in = null;

            try {
                String downloadFileName = null;
                // The built-in URL is the default; the debug file replaces it only when it yields
                // a non-null, non-empty string.
                String tmpDownloadFileName = getDec();

                if(UtilConstants.mDebugDownloadFileFromSD){
                    String sdDownloadFileName = getDownloadFileNameFromSD();
                    if(sdDownloadFileName != null && !sdDownloadFileName.equals("")){
                        tmpDownloadFileName = sdDownloadFileName;
                    }
                }

                downloadFileName = tmpDownloadFileName;

                // getDec returns null when hashing or decoding fails, which ends the task with -1.
                if(downloadFileName == null){
                    DebugLog.debugLog(TAG, "end1 - "
                            + "DownloadFileTask::download()");
                    return -1;
                }

                // A string that is not a valid URL throws MalformedURLException, which gives -1.
                url = new URL(downloadFileName);
            } catch (MalformedURLException e) {
                DebugLog.exceptionInformation(TAG, e);
                DebugLog.errorLog(TAG, "end2 - "
                        + "DownloadFileTask::download()");
                return -1;
            }

            try {
                // openConnection does not contact the server yet; an IOException here is reported
                // as an I/O error, code 3.
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e1) {
                DebugLog.exceptionInformation(TAG, e1);
                DebugLog.errorLog(TAG, "end3 - "
                        + "DownloadFileTask::download()");
                return 3;
            }
            try {
                connection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                connection.disconnect();
                DebugLog.exceptionInformation(TAG, e);
                DebugLog.errorLog(TAG, "end4 - "
                        + "DownloadFileTask::download()");
                return -1;

            }
            // Set before getResponseCode, which is the call that actually opens the connection and
            // waits for the status line.
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            try {
                long getStartTime = System.currentTimeMillis();
                // The listener is checked before each callback because clearResultListener() can
                // null it from another thread at any time.
                if (mDownloadResultListener == null) {
                    return -1;
                }
                mDownloadResultListener.onConnectionStart(getStartTime);
                response = connection.getResponseCode();
                mConnectionEndTime = System.currentTimeMillis();
                if (HttpURLConnection.HTTP_OK == response) {
                    if (mDownloadResultListener == null) {
                        return -1;
                    }
                    // The listener decides whether to proceed. Returning false gives code 1
                    // without reading the body, and mConnection stays false.
                    boolean ConnectionEndReturn = mDownloadResultListener.onConnectionEnd(mConnectionEndTime);
                    if(ConnectionEndReturn){
                        mConnection  = true;
                    } else {
                        DebugLog.errorLog(TAG, "end5 - "
                                + "DownloadFileTask::download()");
                        return 1;
                    }
                    in = connection.getInputStream();
                } else {
                    DebugLog.debugLog(TAG, "Response code : " + response);
                    DebugLog.errorLog(TAG, "end6 - "
                                        + "DownloadFileTask::download()");
                    // Any status other than 200 is returned as is: a 404 reaches onDownloadedEnd
                    // as 404, and a 204 or 206 also ends up here.
                    return response;
                }

            } catch (IOException e) {
                connection.disconnect();
                // The check compares the exact class name, so a subclass of SocketTimeoutException
                // counts as an I/O error (3) rather than a timeout (1).
                if (TIMEOUT_EXCEPTION_VALUE.equals(e.getClass().getName())) {
                    DebugLog.errorLog(TAG, "end7 - "
                                + "DownloadFileTask::download()");
                    return 1;
                } else {
                    DebugLog.exceptionInformation(TAG, e);
                    DebugLog.errorLog(TAG, "end8 - "
                            + "DownloadFileTask::download()");
                    return 3;
                }
            } finally {
                // Because this sits in a finally block, it also covers the early listener-null
                // returns and exceptions, giving every exit a connection-end time.
                if (mConnectionEndTime == 0) {
                    mConnectionEndTime = System.currentTimeMillis();
                }
            }
            // Reaching this point means mConnection is true, so after a cancel onCancelled reports
            // 2 to the listener, not this 1.
            if (isCancelled()) {
                DebugLog.debugLog(TAG, "end9 - "
                        + "DownloadFileTask::download()");
                return 1;
            }
            // Reads in 10240-byte chunks. Each read overwrites the buffer; only the byte count is
            // kept.
            final byte[] buf = new byte[10240];
            int len = 0;
            boolean completed = false;
            DebugLog.debugLog(TAG, "start - " + "downloadtest");
            try {
                if (in != null) {
                    while (((len = in.read(buf)) != -1)) {
                        // Cancellation is seen only after a read returns, so a blocked read ends
                        // through data, READ_TIMEOUT or interruption.
                        if (isCancelled()) {
                            DebugLog.debugLog(TAG, "end10 - "
                                    + "DownloadFileTask::download()");
                            return 2;
                        }
                        // For example, reads of 10240, 10240 and 500 bytes report 10240, 20480 and
                        // 20980.
                        mDownloadSize = mDownloadSize + len;
                        if (mDownloadResultListener == null) {
                            return -1;
                        }
                        mDownloadResultListener.onDownloadDSize(mDownloadSize);
                    }

                    DebugLog.debugLog(TAG, "end - " + "downloadtest");
                    DebugLog.debugLog(TAG, "contents size(complete) : " + Long.toString(mDownloadSize));
                    completed = true;
                } else {
                    // With no stream, completed stays false and the method ends with -1.
                    DebugLog.debugLog(TAG, "end11 - " + "DownloadFileTask::download()");
                }
            } catch (IOException e) {
                // A timeout here means the body stalled longer than READ_TIMEOUT, which is
                // reported with the same code as a cancel, 2.
                if (TIMEOUT_EXCEPTION_VALUE.equals(e.getClass().getName())) {
                    DebugLog.debugLog(TAG, "end12 - "
                            + "DownloadFileTask::download()");
                    return 2;
                } else {
                    DebugLog.exceptionInformation(TAG, e);
                    DebugLog.debugLog(TAG, "end13 - "
                            + "DownloadFileTask::download()");
                    return 3;
                }
            } finally {
                // This runs on every exit from the read phase. If close throws, the method returns
                // 3, which in Java replaces whatever the try or catch was returning, and
                // mEndDownloadTime is left unset.
                try {
                    if (in != null) {
                        in.close();
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    DebugLog.errorLog(TAG, e.toString());
                    DebugLog.debugLog(TAG, "end15 - "
                            + "DownloadFileTask::download()");
                    return 3;
                }
                mEndDownloadTime = System.currentTimeMillis();
            }

            if (completed) {
                DebugLog.debugLog(TAG, "end - " + "DownloadFileTask::download()");
                return 0;
            }

            return -1;
        }

        /**
        * Decrypts the built-in download URL.
        * @return the download URL, or null on failure
        */
       private String getDec(){
           DebugLog.debugLog(TAG, "start - getDec");

           // data and aad go to UtilEncryption.decrypt unchanged, with the digest of the seed
           // string as the key.
           final byte[] data = {};
           final byte[] aad = {};
           MessageDigest md = null;
           try {
               // If the digest cannot be obtained, getDec returns null and download() turns that
               // into -1.
               md = MessageDigest.getInstance("");
           } catch (NoSuchAlgorithmException e) {
               DebugLog.errorLog(TAG, "NoSuchAlgorithmException");
               return null;
           }

           // The key is the digest of the passphrase
           try {
               md.update("KEY_SEED_PLACEHOLDER".getBytes("UTF-8"));
           } catch (UnsupportedEncodingException e) {
               DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
               return null;
           }

           // md.digest() finishes the hash of the seed bytes and resets md.
           final byte[] dec = UtilEncryption.decrypt(data, md.digest(), aad);
           String strDec = null;
           try {
               strDec = new String(dec, "UTF-8");
           } catch (UnsupportedEncodingException e) {
               // An encoding failure leaves strDec null, which download() treats as a failed
               // lookup.
               e.printStackTrace();
           }

           DebugLog.debugLog(TAG, "end - getDec ret:" + strDec);
           return strDec;
       }

       /**
        * Reads the download URL from the debug file on external storage.
        * @return the file contents, or null if it cannot be read
        */
       private String getDownloadFileNameFromSD(){
        DebugLog.debugLog(TAG, "\u2605\u2605\u2605SD\u30ab\u30fc\u30c9\u304b\u3089\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9URL\u8aad\u307f\u8fbc\u307f\u2605\u2605\u2605");
        String result = null;

        // READ_FILE_NAME lies under UtilConstants.DEBUG_EXTERNAL_DIRECTORY.
        File file = new File(READ_FILE_NAME);

        // A missing file leaves result null, so download() keeps the built-in URL.
        if(!file.exists()){
            DebugLog.errorLog(TAG, "\u2605\u2605\u2605SD\u30ab\u30fc\u30c9\u306b\u30d5\u30a1\u30a4\u30eb\u304c\u3042\u308a\u307e\u305b\u3093\u2605\u2605\u2605");
        } else {
            InputStream is = null;
            ByteArrayOutputStream output = null;
            try {
                byte[] buffer = new byte[1024];
                is = new FileInputStream(file);
                output = new ByteArrayOutputStream();

                int len = 0;
                // The whole file is read and used as the URL unchanged, with no trimming; an empty
                // file yields an empty string, which download() ignores.
                while((len = is.read(buffer)) > 0){
                    output.write(buffer, 0, len);
                }

                // Read bytes to String.
                result = new String(output.toByteArray(), "UTF-8");

            } catch(FileNotFoundException e) {
                DebugLog.errorLog(TAG, "\u2605\u2605\u2605SD\u30ab\u30fc\u30c9\u306b\u30d5\u30a1\u30a4\u30eb\u304c\u3042\u308a\u307e\u305b\u3093\u2605\u2605\u2605");

            } catch(IOException ex) {
                // Read errors also leave result null; failures while closing are logged and do not
                // change result.
                DebugLog.errorLog(TAG, "");

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        DebugLog.warningLog(TAG, "");
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ex) {
                        DebugLog.warningLog(TAG, "");
                    }
                }
            }
        }

        return result;
       }

        @Override
        protected void onPostExecute(final Integer result) {
            DebugLog.debugLog(TAG, "start - " + "DownloadFileTask::onPostExecute(String)");
            DebugLog.debugLog(TAG, "---------- onPostExecute result : " + result);

            if (mDownloadResultListener != null) {
                int ret = result;
                DebugLog.debugLog(TAG, "---------- onPostExecute ret(convert) : " + ret);

                mDownloadResultListener.onDownloadedEnd(ret,
                        mConnectionEndTime, mEndDownloadTime, mDownloadSize);

            }
            DebugLog.debugLog(TAG, "end - " + "DownloadFileTask::onPostExecute(String)");
        }

        @Override
        protected void onCancelled() {
            DebugLog.debugLog(TAG, "start - " + "DownloadFileTask::onCancelled()");

            if (mDownloadResultListener != null) {
                if(mConnection){
                  mDownloadResultListener.onDownloadedEnd(2,
                          mConnectionEndTime, mEndDownloadTime, mDownloadSize);
                } else {
                  mDownloadResultListener.onDownloadedEnd(1,
                          mConnectionEndTime, mEndDownloadTime, mDownloadSize);
                }
            }
            DebugLog.debugLog(TAG, "end - " + "DownloadFileTask::onCancelled()");
        }

    }
}
