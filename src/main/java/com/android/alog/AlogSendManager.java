/*
 * Uploads stored wireless log records to a server over HTTPS as one zipped CSV file, and deletes
 * those records once the upload succeeds. The manager runs as a thread. Its run method checks the
 * subscriber and network, then asks LogIOManager to read the send table, and onRead starts a
 * SendlogTask with the combined log text. The task writes the CSV into a temporary send directory,
 * zips it, arms two one-shot timeout timers and PUTs the zip with basic authentication. Every
 * outcome passes through sendResult, which stops the timers, removes the directory and either
 * requests deletion of the sent records or reports failure to the listener. The listener, task and
 * timer fields are shared by the manager thread, the task's threads and the timer threads.
 */
package com.android.alog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * As a Thread, one instance is started once: start runs the read-and-send sequence on a new
 * thread, and the outcome reaches the listener given to setResultListener.
 */
class AlogSendManager extends Thread implements
		AlogLib.ReadResultListener, InternalListener.AlogSendEndListener {
	private static final String TAG = "AlogSendManager"; //$NON-NLS-1$

	private Context mContext = null;
	private SendlogTask mSendlogTask = null;
	/**
	 * Holds a single listener. setResultListener ignores a new one until clearResultListener sets
	 * this field to null.
	 */
	private InternalListener.AlogSendEndListener mAlogSendEndListner = null;
	private final Object objLock = new Object();

	/**
	 * Each timeout has its own single-thread scheduler. sendData creates a new one for each
	 * upload, and the matching clear method shuts it down, setting the scheduler and task fields
	 * to null together.
	 */
	private ScheduledExecutorService mScheduleUploadConnectionTimer;
	private ScheduledExecutorService mScheduleUploadSendTimer;
	private UploadConnectionTimerTask mUploadConnectionTimer;
	private UploadSendTimerTask mUploadSendTimer;

	/**
	 * Used twice, in milliseconds: as the HTTPS connect timeout and as the delay of the connection
	 * watchdog timer.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	/**
	 * Counted from when the timers are armed, before connecting. It therefore bounds connect plus
	 * transfer together, 30 s in total.
	 */
	private static final int SEND_TIMEOUT = 30000;

	/**
	 * getRandamLogSendName calls nextInt(MAX + 1), which gives 0..899999, and adds BASE to get
	 * 100000..999999, so the name part always has six digits.
	 */
	private static final int LOG_SEND_FILENAME_BASE = 100000;
	private static final int LOG_SEND_FILENAME_RANDOM_MAX = 899999;

	/**
	 * Prefix of every uploaded file name, placed before the date and the random part.
	 */
	private static final String SEND_LOG_OS_IDENTIFIER = "0_";

	/**
	 * Performs one upload. doInBackground builds and sends the file, then onPostExecute or
	 * onCancelled reports through sendResult, and onDelete completes the success path.
	 */
	private class SendlogTask extends AsyncTask<String, Void, Integer> implements
			AlogLib.DeleteResultListener {
		private static final String TAG = ""; //$NON-NLS-1$
		private static final int SUCCESS = 0;
		private static final int ERROR = -1;

		/**
		 * Log text written verbatim as the CSV body. mTmpPath is kept so sendResult can remove the
		 * directory after a failure too.
		 */
		private String mSendLog = null;
		private String mTmpPath = null;

		private SendlogTask(String sendlog) {
			DebugLog.debugLog(TAG, "start - SendlogTask"); //$NON-NLS-1$
			mSendLog = sendlog;
			DebugLog.debugLog(TAG, "end - SendlogTask"); //$NON-NLS-1$
		}

		/**
		 * Hashes a fixed seed string with MessageDigest and uses the digest as the key for
		 * UtilEncryption.decrypt. The decrypted bytes are returned as UTF-8 text, or null if the
		 * digest or encoding step fails. getDecServerInfo and getDecUserName use the same steps.
		 */
		private String getDecPassword() {
			String retString = null;
			DebugLog.debugLog(TAG, "start - getDecPassword"); //$NON-NLS-1$
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("");
			} catch (NoSuchAlgorithmException e) {
				DebugLog.errorLog(TAG, "NoSuchAlgorithmException", e); //$NON-NLS-1$
				return retString;
			}
			try {
				digest.update("KEY_SEED_PLACEHOLDER".getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				DebugLog.errorLog(TAG, "UnsupportedEncodingException", e); //$NON-NLS-1$
				return retString;
			}

			byte[] data = null;
			data = new byte[] {};
			byte[] output = UtilEncryption.decrypt(new byte[] {}, digest.digest(),
					data);
			try {
				retString = new String(output, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				retString = null;
				DebugLog.errorLog(TAG, "UnsupportedEncodingException", e); //$NON-NLS-1$
			}
			DebugLog.debugLog(TAG, "end - getDecPassword"); //$NON-NLS-1$
			return retString;
		}

		/**
		 * Same derivation as getDecPassword. It then appends either a debug suffix or
		 * UtilConstants.LOG_SEND_FOLDER to form the base upload URL, and uploadLog adds a slash
		 * and the file name.
		 */
		private String getDecServerInfo() {
			String retString = null;
			DebugLog.debugLog(TAG, "start - getDecServerInfo"); //$NON-NLS-1$
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("");
			} catch (NoSuchAlgorithmException e) {
				DebugLog.errorLog(TAG, "NoSuchAlgorithmException", e); //$NON-NLS-1$
				return retString;
			}
			try {
				digest.update("KEY_SEED_PLACEHOLDER".getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				DebugLog.errorLog(TAG, "UnsupportedEncodingException", e); //$NON-NLS-1$
				return retString;
			}

			byte[] data = null;
			data = new byte[] {};
			byte[] output = UtilEncryption.decrypt(new byte[] {}, digest.digest(),
					data);
			try {
				retString = new String(output, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				DebugLog.errorLog(TAG, "UnsupportedEncodingException", e); //$NON-NLS-1$
				return retString;
			}
			if (UtilConstants.mDebugSendLog) {
				retString = retString + "test"; //$NON-NLS-1$
			} else {
				retString = retString + UtilConstants.LOG_SEND_FOLDER;
			}
			DebugLog.debugLog(TAG, "end - getDecServerInfo"); //$NON-NLS-1$
			return retString;
		}

		/**
		 * Same derivation as getDecPassword. A null result makes uploadLog give up before
		 * connecting.
		 */
		private String getDecUserName() {
			String retString = null;
			DebugLog.debugLog(TAG, "start - getDecUserName"); //$NON-NLS-1$
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("");
			} catch (NoSuchAlgorithmException e) {
				DebugLog.errorLog(TAG, "NoSuchAlgorithmException", e); //$NON-NLS-1$
				return retString;
			}
			try {
				digest.update("KEY_SEED_PLACEHOLDER".getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				DebugLog.errorLog(TAG, "UnsupportedEncodingException", e); //$NON-NLS-1$
				return retString;
			}

			byte[] data = null;
			data = new byte[] {};
			byte[] output = UtilEncryption.decrypt(new byte[] {}, digest.digest(),
					data);
			try {
				retString = new String(output, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				retString = null;
				DebugLog.errorLog(TAG, "UnsupportedEncodingException", e); //$NON-NLS-1$
			}
			DebugLog.debugLog(TAG, "end - getDecUserName"); //$NON-NLS-1$
			return retString;
		}

		/**
		 * Seeding Random with the UUID hash returns the same number on every call for the same
		 * UUID, so only the date part of the file name varies between uploads. Returns an empty
		 * string when no UUID is available.
		 */
		private String getRandamLogSendName() {
			DebugLog.debugLog(TAG, "start - getRandamLogSendName()");
			String returnValue = "";
			UUID uuid = UtilSystem.getUuid();
			if (uuid == null) {
				DebugLog.debugLog(TAG, "end1 - getRandamLogSendName() ");
				return returnValue;
			}
			Random rnd = new Random((long) uuid.hashCode());
			int ans;
			ans = (rnd.nextInt(LOG_SEND_FILENAME_RANDOM_MAX + 1)
					+ LOG_SEND_FILENAME_BASE);
			DebugLog.debugLog(TAG, "getRandamLogSendName() ret=" + ans);
			DebugLog.debugLog(TAG, "end - getRandamLogSendName()");
			returnValue = Integer.valueOf(ans).toString();
			return returnValue;
		}

		/**
		 * Writes mSendLog to <send dir>/<name>.csv, zips it as <name>.zip in the same directory,
		 * arms the timeout timers and uploads the zip. Returns SUCCESS (0) or ERROR (-1). For
		 * example, random part 123456 gives 0_ + date + _123456.csv.
		 */
		private int sendData() {
			int ret = ERROR;
			FileOutputStream fileOut = null;
			OutputStreamWriter writer = null;
			BufferedWriter bufferedWriter = null;
			File file = null;
			DebugLog.debugLog(TAG, "start - sendData()"); //$NON-NLS-1$
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("", Locale.JAPAN); //$NON-NLS-1$
			String date = sdf.format(calendar.getTime());
			String randamName = getRandamLogSendName();
			// An empty name means no UUID was available, so nothing is written.
			if (randamName == null || randamName.equals(""))
			{
				DebugLog.debugLog(TAG, "Log File Name Error "); //$NON-NLS-1$
				return ret;
			}

			String logFilename = SEND_LOG_OS_IDENTIFIER + date + "_"
					+ randamName;

			// Stored before mkdir so that sendResult deletes this directory on every outcome.
			mTmpPath = UtilFile.getLocalSendDir(mContext);
			String logFullPath = mTmpPath + "/" + logFilename + ".csv";
			String zipFileName = logFilename + ".zip";
			// mkdir is true only when it creates the directory. If the directory already exists,
			// or its parent is missing, nothing is sent and ERROR is returned. sendResult removes
			// the directory after each attempt.
			if (new File(mTmpPath).mkdir()) {
				try {
					file = new File(logFullPath);
					// false truncates any existing file with this name.
					fileOut = new FileOutputStream(file, false);
					writer = new OutputStreamWriter(fileOut, "UTF-8");
					bufferedWriter = new BufferedWriter(writer);
					bufferedWriter.write(mSendLog);
					bufferedWriter.flush();
				} catch (FileNotFoundException e) {
					DebugLog.debugLog(TAG, "end1 - sendData() FileNotFoundException");
					return ret;
				} catch (UnsupportedEncodingException e) {
					DebugLog.debugLog(TAG, "end1 - sendData() UnsupportedEncodingException"); //$NON-NLS-1$
					return ret;
				} catch (IOException e) {
					DebugLog.debugLog(TAG, "end1 - sendData() IOException"); //$NON-NLS-1$
					return ret;
				} finally {
					// Each close is guarded separately, so a failure in one close does not skip
					// the others.
					if (bufferedWriter != null) {
						try {
							bufferedWriter.close();
						} catch (IOException e) {
							DebugLog.debugLog(TAG, "end2 - sendData() IOException"); //$NON-NLS-1$
						}
					}
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							DebugLog.debugLog(TAG, "end3 - sendData() IOException"); //$NON-NLS-1$
						}
					}

					if (fileOut != null) {
						try {
							fileOut.close();
						} catch (IOException e) {
							DebugLog.debugLog(TAG, "end4 - sendData() IOException"); //$NON-NLS-1$
						}
					}
				}
				// Zips the single CSV under its bare file name. A null result means zipping
				// failed, and the upload is skipped.
				String zipResult = UtilFile.makeZipFile(mContext, new String[] { logFullPath },
						new String[] { logFilename + ".csv" }, zipFileName, mTmpPath);
				if (zipResult == null) {
					DebugLog.debugLog(TAG, "end5 - sendData()"); //$NON-NLS-1$
					return ret;
				}

				// When this debug flag is set, copies of both files are kept in the external debug
				// directory, because the send directory is deleted afterwards.
				if (UtilConstants.mDebugOutputSendLog) {
					UtilFile.copyFile(zipResult, UtilConstants.DEBUG_EXTERNAL_DIRECTORY + "/"
							+ zipFileName);
					UtilFile.copyFile(logFullPath, UtilConstants.DEBUG_EXTERNAL_DIRECTORY + "/"
							+ logFilename + ".csv");
				}

				// Cancel the upload when connecting or sending takes too long
				mUploadConnectionTimer = new UploadConnectionTimerTask();
				// Both timers start before connecting. If the connection timer fires, it cancels
				// the task and the send timer. uploadLog stops the connection timer once connect
				// returns, leaving only the send timer.
				mScheduleUploadConnectionTimer = Executors.newSingleThreadScheduledExecutor();
				mScheduleUploadConnectionTimer.schedule(mUploadConnectionTimer,
						CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);

				mUploadSendTimer = new UploadSendTimerTask();
				mScheduleUploadSendTimer = Executors.newSingleThreadScheduledExecutor();
				mScheduleUploadSendTimer.schedule(mUploadSendTimer,
						SEND_TIMEOUT, TimeUnit.MILLISECONDS);

				// The timers stay armed after this returns. sendResult clears them whichever way
				// the task ends.
				ret = uploadLog(zipResult, zipFileName);
				DebugLog.debugLog(TAG, "end - sendData()"); //$NON-NLS-1$
			} else {
				DebugLog.debugLog(TAG, ""); //$NON-NLS-1$
			}

			return ret;
		}

		/**
		 * Runs from onPostExecute or onCancelled. On success, the sent records are deleted and the
		 * listener hears true only from onDelete. On failure, the listener hears false at once and
		 * the records are left in place.
		 */
		private void sendResult(boolean result) {
			DebugLog.debugLog(TAG,
					"start - sendlogTask: sendResult(boolean) result=" + result); //$NON-NLS-1$

			clearUploadConnectionTimer();
			clearUploadSendTimer();

			UtilFile.removeDirectoryAndFile(mTmpPath);

			if (result) {
				// this is passed as the DeleteResultListener, so onDelete completes the success
				// path.
				LogIOManager.getLogIOManager().delete(mContext, this, null, 2);
			} else {
				if (mAlogSendEndListner != null) {
					mAlogSendEndListner.onSendResult(false);
				}
			}

			DebugLog.debugLog(TAG, "end   - sendlogTask: sendResult(boolean)"); //$NON-NLS-1$
		}

		/**
		 * PUTs the zip to serverInfo/zipFileName. Returns SUCCESS only if connect and transfer
		 * complete, the response code is below 300, and the task was not cancelled at either
		 * checkpoint.
		 */
		private int uploadLog(String filePath, String zipFileName) {
			DebugLog.debugLog(TAG, "start - uploadLog(String, String)"); //$NON-NLS-1$
			URL url = null;
			try {
				String serverInfo = getDecServerInfo();
				if(null == serverInfo)
				{
					DebugLog.debugLog(TAG, "end1 - DownloadFileTask::download()"); //$NON-NLS-1$
					return ERROR;
				}
				serverInfo = serverInfo + "/" + zipFileName;
				url = new URL(serverInfo);
			} catch (MalformedURLException exception) {
				DebugLog.exceptionInformation(TAG, exception);
				DebugLog.errorLog(TAG, "end2 - DownloadFileTask::download()"); //$NON-NLS-1$
				return ERROR;
			}

			HttpsURLConnection con = null;
			try {
				con = (HttpsURLConnection) url.openConnection();
				con.setConnectTimeout(CONNECT_TIMEOUT);

				con.setRequestProperty("Translate", "");
				con.setRequestProperty("Content-Encoding", "zip");
				con.setDoOutput(true);
				con.setRequestMethod("PUT");
				// A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the
				// file is streamed rather than buffered whole.
				con.setChunkedStreamingMode(0);
				String userId = getDecUserName();
				String password = getDecPassword();
				if(null == userId || null == password)
				{
					DebugLog.errorLog(TAG, "end3 - getConnection(String)");
					return ERROR;
				}

				// Basic scheme: Base64 of user:password in UTF-8. NO_WRAP keeps a line break out
				// of the header value.
				String basicAuth = "Basic " + Base64.encodeToString((userId + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);

				con.setRequestProperty("Authorization", basicAuth);
				con.connect();
				DebugLog.debugLog(TAG, "connection complete!");
			} catch (IOException exception) {
				DebugLog.exceptionInformation(TAG, exception);
				DebugLog.errorLog(TAG, "end3 - DownloadFileTask::download()"); //$NON-NLS-1$
				return ERROR;
			}

			// A timer may have cancelled the task while connect was blocking. This check stops
			// before any data is sent.
			if (isCancelled()) {
				DebugLog.errorLog(TAG, "end4 - DownloadFileTask::download()"); //$NON-NLS-1$
				return ERROR;
			}

			// The connection is up, so only the send timer still applies.
			clearUploadConnectionTimer();

			FileInputStream fin = null;
			OutputStream outStream = null;
			try {
				int len = -1;
				outStream = con.getOutputStream();
				
				fin = new FileInputStream(filePath);
				// Copies the zip in reads of up to 4096 bytes until read returns -1 at end of
				// file.
				byte[] buf = new byte[4096];
				
				while((len =fin.read(buf)) != -1) {
					outStream.write(buf, 0, len);
				}

				outStream.flush();
				// getResponseCode finishes the request and waits for the reply. Codes of 300 and
				// above, redirects included, count as failure.
				int responseCode = con.getResponseCode();
				DebugLog.debugLog(TAG, "responseCode = " + responseCode);
				if (responseCode >= 300) {
					DebugLog.debugLog(TAG, "responseCode error!");
					DebugLog.errorLog(TAG, "end5 - DownloadFileTask::download()");
					return ERROR;
				}

			} catch (IOException exception) {
				DebugLog.exceptionInformation(TAG, exception);
				DebugLog.errorLog(TAG, "end6 - DownloadFileTask::download()"); //$NON-NLS-1$
				return ERROR;
			}
			finally
			{
				// Closes both streams and disconnects on both the success and the error paths. An
				// IOException here is only logged and does not change the result.
				try {
					if(outStream != null){
						outStream.close();
					}
					if(fin != null){
						fin.close();
					}
					con.disconnect();
				}
				catch (IOException exception) {
					DebugLog.exceptionInformation(TAG, exception);
					DebugLog.errorLog(TAG, "end7 - DownloadFileTask::download()"); //$NON-NLS-1$
				}
			}

			// The send timer can fire during the transfer. A cancelled task ends through
			// onCancelled, which reports failure whatever this returns.
			if (isCancelled()) {
				DebugLog.errorLog(TAG, "end8 - DownloadFileTask::download()"); //$NON-NLS-1$
				return ERROR;
			}

			DebugLog.debugLog(TAG, "end - uploadLog(String, String)"); //$NON-NLS-1$
			return SUCCESS;
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			DebugLog.debugLog(TAG, "start - sendlogTask: doInBackground(Stirng...)"); //$NON-NLS-1$
			int ret = sendData();
			if(ret == 0) {
				DebugLog.debugLog(TAG, "!!!!! sent data successfly !!!!!!");
			}
			DebugLog.debugLog(TAG, "end - sendlogTask: doInBackground(Stirng...)"); //$NON-NLS-1$
			return ret;
		}

		@Override
		protected void onCancelled() {
			DebugLog.debugLog(TAG, "start - sendlogTask::onCancelled()"); //$NON-NLS-1$
			sendResult(false);
			DebugLog.debugLog(TAG, "SendlogTask -> canceled"); //$NON-NLS-1$
			DebugLog.debugLog(TAG, "無線ログデータ送信完了契機 - ret=" + false); //$NON-NLS-1$
			DebugLog.debugLog(TAG, "end - sendlogTask::onCancelled()"); //$NON-NLS-1$
		}

		@Override
		public void onDelete(int resultCode, List<String> data) {
			DebugLog.debugLog(TAG, "start - onDelete()"); //$NON-NLS-1$
			if (mAlogSendEndListner != null) {
				mAlogSendEndListner.onSendResult(true);
			}
			DebugLog.debugLog(TAG, "end - onDelete()"); //$NON-NLS-1$
		}

		@Override
		protected void onPostExecute(Integer result) {
			DebugLog.debugLog(TAG,
					"start - sendlogTask: onPostExecute(Integer) result=" + result); //$NON-NLS-1$
			sendResult(result == 0);
			DebugLog.debugLog(TAG, "SendlogTask -> end result=" + result); //$NON-NLS-1$
			DebugLog.debugLog(TAG, "" + result); //$NON-NLS-1$
			DebugLog.debugLog(TAG, "end - sendlogTask: onPostExecute(Integer)"); //$NON-NLS-1$
		}

		@Override
		protected void onPreExecute() {
			DebugLog.debugLog(TAG, "start - SendLogTask::onPreExcecute()"); //$NON-NLS-1$
			super.onPreExecute();
			DebugLog.debugLog(TAG, "無線ログデータ送信開始契機 - "); //$NON-NLS-1$
			DebugLog.debugLog(TAG, "end - SendLogTask::onPreExcecute()"); //$NON-NLS-1$
		}
	}

	/**
	 * Fires CONNECT_TIMEOUT ms after sendData arms it, unless uploadLog or sendResult clears it
	 * first. It cancels the task and also stops the send timer.
	 */
	private class UploadConnectionTimerTask implements Runnable {
		@Override
		public void run() {
			DebugLog.debugLog(TAG,
					"start - UploadConnectionTimerTask:run() thread name = " + Thread.currentThread().getName()); //$NON-NLS-1$

			mSendlogTask.cancel(true);
			clearUploadSendTimer();

			DebugLog.debugLog(TAG, "end - UploadConnectionTimerTask:run()"); //$NON-NLS-1$
		}
	}

	/**
	 * Fires SEND_TIMEOUT ms after arming, unless sendResult clears it. cancel(true) interrupts the
	 * transfer, and the task ends through onCancelled.
	 */
	private class UploadSendTimerTask implements Runnable {
		@Override
		public void run() {
			DebugLog.debugLog(TAG,
					"start - UploadSendTimerTask:run() thread name = " + Thread.currentThread().getName()); //$NON-NLS-1$

			mSendlogTask.cancel(true);

			DebugLog.debugLog(TAG, "end - UploadSendTimerTask:run()"); //$NON-NLS-1$
		}
	}
	
	public AlogSendManager(Context context) {
		mContext = context;
	}

	/**
	 * The reference is dropped after cancelling, so onRead is the only place that sets a new task.
	 */
	private void clearSendlogTask() {
		if (mSendlogTask != null) {
			mSendlogTask.cancel(true);
			mSendlogTask = null;
			DebugLog.debugLog(TAG, "clearInstance - mSendlogTask"); //$NON-NLS-1$
		}
	}

	/**
	 * Acts only while both fields are set, so calls after the first do nothing. shutdownNow drops
	 * the pending timeout so it does not fire.
	 */
	private void clearUploadConnectionTimer() {
		if (mUploadConnectionTimer != null && mScheduleUploadConnectionTimer != null) {
			mScheduleUploadConnectionTimer.shutdownNow();
			mScheduleUploadConnectionTimer = null;
			mUploadConnectionTimer = null;
			DebugLog.debugLog(TAG, "clearInstance - mUploadConnectionTimer"); //$NON-NLS-1$
		}
	}

	/**
	 * Same pattern as clearUploadConnectionTimer, for the send timeout.
	 */
	private void clearUploadSendTimer() {
		if (mUploadSendTimer != null && mScheduleUploadSendTimer != null) {
			mScheduleUploadSendTimer.shutdownNow();
			mScheduleUploadSendTimer = null;
			mUploadSendTimer = null;
			DebugLog.debugLog(TAG, "clearInstance - mUploadSendTimer"); //$NON-NLS-1$
		}
	}

	/**
	 * Stopping the timers first keeps them from calling cancel on mSendlogTask after
	 * clearSendlogTask sets it to null.
	 */
	public void clearInstance() {
		DebugLog.debugLog(TAG, "start - clearInstance()"); //$NON-NLS-1$
		synchronized(objLock) {
			clearUploadConnectionTimer();
			clearUploadSendTimer();
			clearSendlogTask();
		}
		DebugLog.debugLog(TAG, "end - clearInstance()"); //$NON-NLS-1$
	}

	/**
	 * Detaches the listener so no further result is delivered. setResultListener needs this before
	 * it accepts a different listener.
	 */
	public void clearResultListener() {
		DebugLog.debugLog(TAG, "start - clearResultListener()"); //$NON-NLS-1$
		if (mAlogSendEndListner != null) {
			mAlogSendEndListner = null;
		}
		DebugLog.debugLog(TAG, "end - clearResultListener()"); //$NON-NLS-1$
	}

	@Override
	public void onRead(int resultCode, AlogReadLogs readLogs) {
		DebugLog.debugLog(TAG, "onRead resultCode:" + resultCode); //$NON-NLS-1$
		if (null == readLogs) {
			if (mAlogSendEndListner != null) {
				mAlogSendEndListner.onSendResult(false);
			}
			Log.d(TAG,"onRead readLogs null");
			return;
		}

		List<String> list = readLogs.getLogIDList();
		if (null != list) {
			if (0 < list.size()) {
				String data = readLogs.getLog();
				DebugLog.debugLog(TAG, "onRead logs:" + data); //$NON-NLS-1$
				for (int i = 0; i < list.size(); i++) {
					DebugLog.debugLog(TAG, "onRead logid:" + list.get(i)); //$NON-NLS-1$
				}
				mSendlogTask = new SendlogTask(data);
				// THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of
				// queuing it on the serial executor.
				mSendlogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				if (mAlogSendEndListner != null) {
					mAlogSendEndListner.onSendResult(false);
				}
				DebugLog.debugLog(TAG, "onRead No send logs!!");
			}
		} else {
			if (mAlogSendEndListner != null) {
				mAlogSendEndListner.onSendResult(false);
			}
			DebugLog.debugLog(TAG, "onRead No send logs!!");
		}
	}

	@Override
	public void onSendResult(boolean result) {
		DebugLog.debugLog(TAG, "start - onSendResult()"); //$NON-NLS-1$
		if (mAlogSendEndListner != null) {
			mAlogSendEndListner.onSendResult(result);
		}
		DebugLog.debugLog(TAG, "end - onSendResult()"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		DebugLog.debugLog(TAG, "start - run() thread name = "
				+ Thread.currentThread().getName()); //$NON-NLS-1$

		String tmpSub = UtilSystem.getSubscriberId(mContext);
		if (null == tmpSub || UtilSystem.isDomesticNetwork(mContext) != 0) {
			DebugLog.debugLog(TAG, "SubscriberID get error !");
			if (mAlogSendEndListner != null) {
				mAlogSendEndListner.onSendResult(false);
			}
		} else {
			Looper.prepare();
			LogIOManager.getLogIOManager().read(mContext, this, null,
					"alogsendtable");
		}

		DebugLog.debugLog(TAG, "end - run()"); //$NON-NLS-1$
	}

	/**
	 * The first listener wins: a later call is ignored while one is set.
	 */
	public void setResultListener(InternalListener.AlogSendEndListener listener) {
		DebugLog.debugLog(TAG, "start - setResultListener(AlogSendEndListener)"); //$NON-NLS-1$
		if (mAlogSendEndListner == null) {
			mAlogSendEndListner = listener;
		}
		DebugLog.debugLog(TAG, "end - setResultListener(AlogSendEndListener)"); //$NON-NLS-1$
	}
}
