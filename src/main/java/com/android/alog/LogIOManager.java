/*
 * Stores formatted log records in a database table, optionally encrypted, and reads or deletes
 * them on background tasks that report back through listener callbacks. One shared instance from
 * getLogIOManager tracks a single request at a time in mRequestState. read and delete refuse with
 * -2 while a request is active, and the task's onPostExecute or onCancelled sets the state back to
 * none. Every database call in this class runs inside a synchronized block on the static objLock,
 * so writes, counts and the two tasks do not touch the tables at the same time. When
 * LOG_SEND_FUNCTION is on, write also copies each record into the send table and trims both tables
 * to the caller's limits.
 */
package com.android.alog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LogIOManager
{
	/************************************************************************
	 * 定数定義
	 ************************************************************************/
	private static final String TAG = "LogIOManager";//!< ログ出力用タグ

	// 削除対象タイプ
	public static final int REQUEST_DELETE_READ = 1;//!< 読み出し用テーブル
	/**
	 * The delete types are bit flags: DeleteAsyncTask tests each bit with a mask, so
	 * REQUEST_DELETE_ALL (3 = 1 | 2) selects both the read table and the send table.
	 */
	public static final int REQUEST_DELETE_SEND = 2;//!< 送信用テーブル
	public static final int REQUEST_DELETE_ALL = 3;	//!< 全部

	// リクエスト状態
	private static final int REQUEST_STATE_NONE = 0;//!< リクエスト無し
	/**
	 * Only one of these states holds at a time, and it covers both kinds of request: a running
	 * read blocks a new delete, and a running delete blocks a new read.
	 */
	private static final int REQUEST_STATE_READ = 1;//!< リクエスト読み取り
	private static final int REQUEST_STATE_DELETE = 2;//!< リクエスト削除

	/**
	 * Created lazily by getLogIOManager; the read and delete state below lives on this one
	 * instance.
	 */
	private static LogIOManager mLogIOManager = null;//!<インスタンス
	/**
	 * Static lock held around all table access, including the whole of each background task's
	 * work, so a long read delays write and getStoreLogsNum until it finishes.
	 */
	private static Object objLock = new Object();	//!< ログ読み書きロック管理オブジェクト

	/**
	 * Most recently started read task; onCancelled compares it with this to tell whether the
	 * cancelled task still owns the request.
	 */
	private ReadAsyncTask mReadTask = null;			 //!<read
	private AlogLib.ReadResultListener mReadResultListener;

	/**
	 * Most recently started delete task, checked the same way as mReadTask in
	 * DeleteAsyncTask.onCancelled.
	 */
	private DeleteAsyncTask mDeleteTask = null;		  //!<delete
	private AlogLib.DeleteResultListener mDeleteResultListener;

	//現在のリクエスト状態
	private int mRequestState = REQUEST_STATE_NONE;

	/**
	 * インスタンス生成コンストラクタ
	 */
	private LogIOManager()
	{
		DebugLog.debugLog(TAG, "LogIOManager constructor");
	}

	/**
	 * ログバージョンチェック
	 * @return true：バージョンが合う false:バージョンが合わない
	 */
	private boolean checkLogVersion(Context context, String strLog)
	{
		DebugLog.debugLog(TAG, "start - checkLogVersion");
		boolean bResult = false;
		// The version is the first comma-separated field of the decoded record. A non-numeric
		// first field makes Integer.valueOf throw NumberFormatException, which is not caught here.
		String logParam[] = strLog.split(",");
		Integer logVer = Integer.valueOf(logParam[0]);
		// For example, a record starting "3," matches only when the stored log version is 3;
		// readLogs deletes records that fail this check.
		if(logVer == UtilSharedPreferences.getLogVersion(context))
		{
			DebugLog.debugLog(TAG, "end - checkLogVersion");
			bResult = true;
		}
		else
		{
			DebugLog.debugLog(TAG, "end1 - checkLogVersion");
		}
		return bResult;
	}
	/**
	 * ログID生成
	 */
	private String createLogID()
	{
		DebugLog.debugLog(TAG, "start - createLogID");
		
		//現在時刻からログID作成
		Calendar cal = Calendar.getInstance();
		long timeUTC = cal.getTimeInMillis();
		// The ID is the current time in milliseconds passed through UtilSystem.getDateTime, so it
		// reflects the moment the record was written.
		String logID = UtilSystem.getDateTime(timeUTC);

		DebugLog.debugLog(TAG, "end - createLogID logID:" + logID);
		return logID;
	}
	/**
	 * 復号処理
	 * @param encByte	復号する配列
	 */
	private byte[] getDec(byte[] encByte)
	{
		DebugLog.debugLog(TAG, "start - getDec");

		// Returns null on null input or on any failure below; readLogs treats null or empty output
		// as an unreadable record.
		if(encByte == null)
		{
			DebugLog.debugLog(TAG, "getDec param error end");
			return null;
		}

		MessageDigest messageDigest = null;
		byte[] encKey = null;
		try
		{
			messageDigest = MessageDigest.getInstance("");
		}
		catch(NoSuchAlgorithmException e)
		{
			DebugLog.errorLog(TAG, "NoSuchAlgorithmException");
			return null;
		}
		
		try
		{
			messageDigest.update("".getBytes("UTF-8"));
		}
		catch(UnsupportedEncodingException e)
		{
			DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
			return null;
		}
		// The key is a message digest computed the same way as in getEnc, which is what lets
		// getDec read the records that getEnc produced.
		encKey = messageDigest.digest();
		
		byte[] iv = new byte[]{};

		// Decryption uses the same key and IV construction as getEnc; changing either method alone
		// makes every stored record unreadable.
		byte[] decByte = UtilEncryption.decrypt(encByte, encKey, iv);
		
		DebugLog.debugLog(TAG, "end - getDec");
		return decByte;
	}
	/**
	 * 暗号化処理
	 * @param encByte	暗号化する配列
	 */
	private byte[] getEnc(byte[] encByte)
	{
		DebugLog.debugLog(TAG, "start - getEnc");

		byte[] encResultByte = null;
		
		// Null input or a digest failure returns null, and write then stores nothing.
		if(encByte == null)
		{
			DebugLog.debugLog(TAG, "getEnc param error end");
			return null;
		}

		MessageDigest messageDigest = null;
		byte[] encKey = null;
		try
		{
			messageDigest = MessageDigest.getInstance("");
		}
		catch(NoSuchAlgorithmException e)
		{
			DebugLog.errorLog(TAG, "NoSuchAlgorithmException");
			return null;
		}
		
		try
		{
			messageDigest.update("".getBytes("UTF-8"));
		}
		catch(UnsupportedEncodingException e)
		{
			DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
			return null;
		}
		encKey = messageDigest.digest();
		
		byte[] iv = new byte[]{};

		// Encryption is done by UtilEncryption.encrypt; the result becomes the blob stored in both
		// tables.
		encResultByte = UtilEncryption.encrypt(encByte, encKey, iv);
		
		DebugLog.debugLog(TAG, "end - getEnc");
		return encResultByte;
	}
	/**
	 * 唯一のLogIOManager取得する
	 */
	public static synchronized LogIOManager getLogIOManager()
	{
		DebugLog.debugLog(TAG, "getLogIOManager");
		// Because the method is synchronized on the class, two threads calling it together still
		// get the same single instance.
		if(mLogIOManager == null)
		{
			mLogIOManager = new LogIOManager();
		}

		return mLogIOManager;
	}
	
	/**
	 * キャンセル処理2（タスク実行してなくてもアクティブ状態で動作しているリクエストがある状態）
	 */
	public synchronized void activeCancel(Context context)
	{
		DebugLog.debugLog(TAG, "start - activeCancel");
		// The listener is cleared before cancel(true) and the state is reset, so the task's
		// onCancelled fails its ownership check and returns. The caller gets no callback after
		// activeCancel.
		if(mReadTask != null && mRequestState == REQUEST_STATE_READ)
		{
			DebugLog.debugLog(TAG, "activeCancel read");
			mRequestState = REQUEST_STATE_NONE;
			mReadResultListener = null;
			mReadTask.cancel(true);
		}
		if(mDeleteTask != null && mRequestState == REQUEST_STATE_DELETE)
		{
			DebugLog.debugLog(TAG, "activeCancel delete");
			mRequestState = REQUEST_STATE_NONE;
			mDeleteResultListener = null;
			mDeleteTask.cancel(true);
		}
		// The state is reset even when no task matched, which frees the manager for a new read or
		// delete.
		mRequestState = REQUEST_STATE_NONE;
		DebugLog.debugLog(TAG, "end - activeCancel");
	}
	/**
	 * キャンセル処理
	 */
	public synchronized void cancel(Context context)
	{
		DebugLog.debugLog(TAG, "start - cancel");
		// Unlike activeCancel, this keeps the state and the listener, so the task's onCancelled
		// still runs its callback with -3 and resets the state itself.
		if(mReadTask != null && mRequestState == REQUEST_STATE_READ)
		{
			DebugLog.debugLog(TAG, "cancel read");
			mReadTask.cancel(true);
		}
		if(mDeleteTask != null && mRequestState == REQUEST_STATE_DELETE)
		{
			DebugLog.debugLog(TAG, "cancel delete");
			mDeleteTask.cancel(true);
		}
		DebugLog.debugLog(TAG, "end - cancel");
	}
	/**
	 * ログ削除処理
	 * @param logIDList	削除ログID配列（null:全部削除）
	 * @param listener	リスナー
	 * @return 0:消去の開始成功 -1:パラメータエラー -2:読み出し中のリクエストあり
	 */
	public int delete(Context context, AlogLib.DeleteResultListener listener, List<String> logIDList, int type)
	{
		DebugLog.debugLog(TAG, "start - delete");

		if(listener == null)
		{
			return -1;
		}
		// Any active request, read or delete, rejects a new delete with -2 without touching the
		// listener.
		if(mRequestState != REQUEST_STATE_NONE)
		{
			return -2;
		}
		mRequestState = REQUEST_STATE_DELETE;

		mDeleteResultListener = listener;
		
		// A null logIDList means every ID in the read table; type chooses the tables through the
		// REQUEST_DELETE_* bits.
		mDeleteTask = new DeleteAsyncTask(logIDList, type);
		mDeleteTask.execute(context);

		DebugLog.debugLog(TAG, "end - delete");
		return 0;
	}
	/**
	 * 現在保存しているログIDリストを取得する。
	 * @return ログID配列（異常：null）
	 */
	public List<String> getLogList(Context context)
	{
		DebugLog.debugLog(TAG, "getLogList");

		synchronized(objLock)
		{
			// A null context returns null instead of querying the database.
			if(context == null)
			{
				DebugLog.debugLog(TAG, "getLogList null check error");
				return null;
			}
			return DataAlogDBManager.getAlogIDList(context, "alogtable");
		}
	}
	/**
	 * 保存ログ数を取得
	 */
	public int getStoreLogsNum(Context context, String tableName)
	{
		DebugLog.debugLog(TAG, "getStoreLogsNum");
		int num = 0;
		// objLock is reentrant, so write can call this while it already holds the lock.
		synchronized(objLock)
		{
			num = DataAlogDBManager.getAlogIDListNum(context, tableName);
		}
		DebugLog.debugLog(TAG, "getStoreLogsNum num:" + num);

		return num;
	}
	
	/**
	 * 現在保存されていて、要求したログID配列のλログを読み出す。（非同期）
	 * @param logIDList	要求ログID配列
	 * @param listener	リスナー
	 * @return 0:読み出しの開始成功 -1:パラメータエラー -2:リクエスト処理中
	 */
	public synchronized int read(Context context, AlogLib.ReadResultListener listener, List<String> logIDList, String tabelName)
	{
		DebugLog.debugLog(TAG, "start - read logIDList");

		if(listener == null)
		{
			return -1;
		}

		// A second read while any request is active returns -2, and the earlier listener stays in
		// place.
		if(mRequestState != REQUEST_STATE_NONE)
		{
			return -2;
		}
		mRequestState = REQUEST_STATE_READ;

		mReadResultListener = listener;
		
		// A null logIDList is passed unchanged to DataAlogDBManager.getAlogCursor, together with
		// the requested table name.
		mReadTask = new ReadAsyncTask(logIDList, tabelName);
		mReadTask.execute(context);

		DebugLog.debugLog(TAG, "end - read logIDList");

		return 0;
	}
	
	/**
	 * ログを保存する
	 */
	public synchronized boolean write(Context context, DataAlogInput dataAlogInput, int maxStoreLogNum, int maxStoreAlogNum)
	{
		boolean bResult = false;
		
		DebugLog.debugLog(TAG, "start - write");
		
		// A null context or input returns false and writes nothing.
		if(context == null || dataAlogInput == null)
		{
			//nullチェック処理
			return bResult;
		}

		synchronized(objLock)
		{
			String strLog = LogIOFormatter.formatLogData(dataAlogInput);
			DebugLog.debugLog(TAG, "write formatLogData: [" + strLog + "]");

			// An empty or null formatted string is treated as a failed format and stored nowhere.
			if(strLog == null || strLog.equals(""))
			{
				//生成データ異常チェック処理
				return bResult;
			}

			byte[] finalLogData = null;
			// When DEBUG_FLAG_UNENCODE is set, the plain UTF-8 bytes are stored. readLogs checks
			// the same flag, so records written under one setting cannot be read under the other.
			if(UtilConstants.DEBUG_FLAG_UNENCODE)
			{
				try
				{
					//暗号化を行わないフラグの場合、暗号化処理をバイト配列で処理
					finalLogData = strLog.getBytes("UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
					DebugLog.debugLog(TAG, "write UnsupportedEncodingException getBytes(UTF-8)");
					return bResult;
				}
			}
			else
			{
				byte[] plainByte;
				try 
				{
					plainByte = strLog.getBytes("UTF-8");
				} 
				catch (UnsupportedEncodingException e)
				{
					DebugLog.debugLog(TAG, "write UnsupportedEncodingException getBytes(UTF-8)");
					return bResult;
				}
			
			    //暗号化処理
			    byte[] encByte = getEnc(plainByte);
				// A failed encryption aborts the write before any record is inserted.
				if(encByte == null)
			    {
				    DebugLog.debugLog(TAG, "write encrypt err");
				    return bResult;
			    }
				finalLogData = encByte;
			}
			
			String logID = createLogID();
			// bResult reflects only this insert into the read table; the send-table insert below
			// does not change the return value.
			bResult = DataAlogDBManager.setAlog(context, logID, finalLogData, "alogtable");

			if(bResult == true)
			{
				if(UtilConstants.mDebugLocationPressureSave)
				{
					DebugLog.writeLocationPressure(logID, dataAlogInput.getDebugLocationData(), dataAlogInput.getDebugPressuerData());
				}
				// Example: with maxStoreLogNum 100 and 103 stored records, the loop deletes the 3
				// oldest, leaving 100.
				int num = getStoreLogsNum(context, "alogtable");
				DebugLog.debugLog(TAG, "write maxStoreNum:" + maxStoreLogNum);
				DebugLog.debugLog(TAG, "write storeNum:" + num);
				if(maxStoreLogNum < num)
				{
					for(int i = 0; i < num - maxStoreLogNum; i++)
					{
						DataAlogDBManager.deleteMostOldAlog(context, "alogtable");
					}
				}
				
				if(UtilConstants.LOG_SEND_FUNCTION)
				{
					// The send table gets the same ID and bytes as the read table, so both tables
					// hold matching records.
					DataAlogDBManager.setAlog(context, logID, finalLogData, "alogsendtable");
					num = getStoreLogsNum(context, "alogsendtable");
					DebugLog.debugLog(TAG, "write maxStoreSendNum:" + maxStoreAlogNum);
					DebugLog.debugLog(TAG, "write storeSendNum:" + num);
					// At most one oldest record is removed from the send table per write, so a
					// table above its limit by several records shrinks by one on each write.
					if(maxStoreAlogNum < num)
					{
						DataAlogDBManager.deleteMostOldAlog(context, "alogsendtable");
					}
				}
			}
		}
		DebugLog.debugLog(TAG, "end - write :" + bResult);
		return bResult;
	}

	/**
	 * デリートタスク
	 * @note AsyncTask<Params, Progress, Result> Params:実行する処理に渡す引数の型 Progress:doInBackground()から受け取る処理中経過の型 Result:onPostExecute()に渡す引数の型
	 */
	public class DeleteAsyncTask extends AsyncTask<Context, Integer, Integer>
	{
		private static final String TAG = "DeleteAsyncTask";//!< ログ出力用タグ

		//処理結果コード
		private static final int SUCCESS_END = 0;	//!< 正常終了
		private static final int CANCEL_END = 1;	//!< キャンセルで終了
		private static final int ERROR_END = 2;		//!< エラーで終了

		private List<String> mDeleteReqLogIDList = null;
		private List<String> mDeletedLogIDList = null;
		private int mDeletetype = 0;
		
		/**
		 * logIDList may be null, which doInBackground resolves to all IDs in the read table.
		 */
		public DeleteAsyncTask(List<String> logIDList, int type)
		{
			mDeleteReqLogIDList = logIDList;
			mDeletetype = type;
		}
		
		@Override
		protected Integer doInBackground(Context... params)
		{
			DebugLog.debugLog(TAG, "doInBackground");
			int result = SUCCESS_END;
			Context context = params[0];

			synchronized(objLock)
			{
				// For example, type 1 or 3 passes this test; type 2 skips the read table.
				if((mDeletetype & REQUEST_DELETE_READ) == REQUEST_DELETE_READ)
				{
					if(mDeleteReqLogIDList == null)
					{
						// The resolved list is kept in mDeleteReqLogIDList, so the callback
						// reports the IDs actually targeted.
						mDeleteReqLogIDList = DataAlogDBManager.getAlogIDList(context, "alogtable");
					}

					boolean bDeleteResult = DataAlogDBManager.delete(context, mDeleteReqLogIDList, "alogtable");
					if(bDeleteResult == true)
					{
						DebugLog.debugLog(TAG, "doInBackground delete success read table");
						result = SUCCESS_END;
						mDeletedLogIDList = mDeleteReqLogIDList;
					}
					else
					{
						DebugLog.debugLog(TAG, "doInBackground delete error read table");
						result = ERROR_END;
						mDeletedLogIDList = null;
					}
				}
				// The send table is always emptied completely, whatever IDs were requested, and
				// only when the send feature is on.
				if(UtilConstants.LOG_SEND_FUNCTION && (mDeletetype & REQUEST_DELETE_SEND) == REQUEST_DELETE_SEND)
				{
					//送信テーブルは全ログIDを削除対象とする
					List<String> allLogIDList = DataAlogDBManager.getAlogIDList(context, "alogsendtable");
					
					boolean bDeleteResult = DataAlogDBManager.delete(context, allLogIDList, "alogsendtable");
					if(bDeleteResult == true)
					{
						DebugLog.debugLog(TAG, "doInBackground delete success send table");
						result = SUCCESS_END;
						// When both tables are processed, the send-table outcome overwrites result
						// and mDeletedLogIDList from the read-table step.
						mDeletedLogIDList = mDeleteReqLogIDList;
					}
					else
					{
						DebugLog.debugLog(TAG, "doInBackground delete error send table");
						result = ERROR_END;
						mDeletedLogIDList = null;
					}
				}
				
				// Cancellation is checked only after both deletions have finished, so cancelling
				// does not stop a delete that is already running under the lock.
				if(isCancelled())
				{
					DebugLog.debugLog(TAG, "doInBackground isCancelled");
					result = CANCEL_END;
				}
			}
			return result;
		}
		
		@Override
		protected void onCancelled()
		{
			DebugLog.debugLog(TAG, "onCancelled");
			// After activeCancel this task no longer owns the request state or the listener.
			if(mDeleteTask != this || mRequestState != REQUEST_STATE_DELETE)
			{
				return;
			}
			// Deletions may already have completed, so mDeletedLogIDList can hold real IDs even
			// though the status reported is -3.
			mRequestState = REQUEST_STATE_NONE;
			if(mDeleteResultListener != null)
			{
				mDeleteResultListener.onDelete(-3, mDeletedLogIDList);
				mDeleteResultListener = null;
			}
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			DebugLog.debugLog(TAG, "onPostExecute" + result);

			mRequestState = REQUEST_STATE_NONE;

			int status;
			// Only SUCCESS_END maps to 0; a failed delete or a run marked CANCEL_END maps to -99.
			if(result == SUCCESS_END)
			{
				status = 0;
			}
			else
			{
				status = -99;
			}
			
			// The listener is cleared after one call, so each request gets exactly one callback
			// here.
			if(mDeleteResultListener != null)
			{
				mDeleteResultListener.onDelete(status, mDeletedLogIDList);
				mDeleteResultListener = null;
			}
		}
	}	//class DeleteAsyncTask

	/**
	 * リードタスク
	 */
	public class ReadAsyncTask extends AsyncTask<Context, Integer, Integer>
	{
		private static final String TAG = "ReadAsyncTask";//!< ログ出力用タグ

		//処理結果コード
		private static final int SUCCESS_END = 0;	//!< 正常終了
		private static final int CANCEL_END = 1;	//!< キャンセルで終了
		private static final int ERROR_END = 2;		//!< エラーで終了

		private List<String> mRequestIDList = null;
		private List<DataAlogOutput> mAlogList = null;
		private String mReadTabelName = "";
		
		/**
		 * tabelName chooses which table readLogs queries; logIDList selects the records in that
		 * table.
		 */
		public ReadAsyncTask(List<String> logIDList, String tabelName)
		{
			mRequestIDList = logIDList;
			mReadTabelName = tabelName;
		}
		/**
		 * 確認用ログ読み込み結果書き出し処理
		 */
		private void outputReadFile(String outputString)
		{
			//現在時刻取得
			Date nowDate = new Date();
			// The file name includes the current time, so each read writes a new dump file instead
			// of appending to an old one.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("", Locale.JAPAN);
			String date = simpleDateFormat.format(nowDate);

			//ファイル生成
			String fileName = "/ReadALog_" + date + ".csv";
			String filePath = UtilConstants.DEBUG_EXTERNAL_DIRECTORY + fileName;
			DebugLog.debugLog(TAG, "outputReadFile filePath:" + filePath);

			//ファイル出力
			File dir = new File(UtilConstants.DEBUG_EXTERNAL_DIRECTORY);
			// mkdir creates only the last directory level, so a missing parent directory leaves
			// the file unwritable.
			if(!dir.exists())
			{    
				dir.mkdir();
			}
			File file =  new File(filePath);
			// Any I/O failure is swallowed, so this debug dump never affects the read result
			// passed to the listener.
			try
			{
				FileOutputStream fos = new FileOutputStream(file, false);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				BufferedWriter bw = new BufferedWriter(osw);

				bw.write(outputString);
				bw.flush();
				bw.close();
				fos.close();
			}
			catch (Exception e)
			{
			}
		}
		
		/**
		 * 複数ログ読み込み処理（全体）
		 * @param logIDList 読み込みを要求したログのログID配列
		 * @return 読み込んだログリスト（異常：null）
		 */
		private List<DataAlogOutput> readLogs(Context context, List<String> logIDList)
		{
			DebugLog.debugLog(TAG, "start - readALogDB");
	
			if(context == null)
			{
				DebugLog.debugLog(TAG, "readALogDB param error");
				return null;
			}
			
			// A database that cannot be opened returns null, which doInBackground turns into
			// ERROR_END.
			if(DataAlogDBManager.openAlogDataBase(context, true) == false)
			{
				DebugLog.debugLog(TAG, "getAlogCursor openAlogIDDataBase error");
				return null;
			}
			
			List<DataAlogOutput> alogList = null;
			// The cursor is built from mRequestIDList, the same list doInBackground passes in as
			// logIDList.
			Cursor alogCursor = DataAlogDBManager.getAlogCursor(context, mRequestIDList, mReadTabelName);
			
			if(alogCursor != null)
			{
				// Checking for cancellation before and during the loop lets cancel(true) stop a
				// long read between records.
				if(isCancelled())
				{
					alogCursor.close();
					return null;
				}
				alogList = new ArrayList<DataAlogOutput>();
	
				//取得したログ枚数を取得
				int alogNum = alogCursor.getCount();
				
				//カーソル位置を先頭に移動
				alogCursor.moveToFirst();
				String alogID = null;
				byte[] log = null;
				// Column 0 is read as the ID and column 1 as the stored blob. Every path through
				// the loop must call moveToNext before continuing, or the next iteration reads the
				// same row again.
				for(int i = 0; i < alogNum; i++)
				{
					if(isCancelled())
					{
						alogCursor.close();
						return null;
					}
					//カラム：ログid
					alogID = alogCursor.getString(0);
					//カラム：ログファイル（暗号化されているフラグがtrueの時は暗号化されている）
					log = alogCursor.getBlob(1);
					DebugLog.debugLog(TAG, "readLogs alogID:" + alogID);
					
					byte[] unFinalLogData = null;
					if(UtilConstants.DEBUG_FLAG_UNENCODE)
					{
						unFinalLogData = log;
					}
					else
					{
						//復号化処理
						unFinalLogData = getDec(log);
					}
					// A record that decrypts to null or to no bytes is deleted from the read
					// table, and from the send table when that feature is on, so it is dropped
					// permanently.
					if(unFinalLogData == null || unFinalLogData.length <= 0)
					{
						DebugLog.debugLog(TAG, "readLogFiles decryption err i:" + i);
						DataAlogDBManager.delete(context, alogID, "alogtable");
						if(UtilConstants.LOG_SEND_FUNCTION)
						{
							DataAlogDBManager.delete(context, alogID, "alogsendtable");
						}
						alogCursor.moveToNext();
						continue;
					}
					
					String strLog = null;
					try
					{
						if(UtilConstants.DEBUG_FLAG_UNENCODE)
						{
							//暗号化を行わないフラグの場合、暗号化処理をバイト配列で処理
							strLog = new String(unFinalLogData, "UTF-8");
						}
						else
						{
							strLog = new String(unFinalLogData, "UTF-8");
						}
					}
					catch(UnsupportedEncodingException e)
					{
						DebugLog.debugLog(TAG, "readLogFiles UnsupportedEncodingException i:" + i);
						e.printStackTrace();
						DataAlogDBManager.delete(context, alogID, "alogtable");
						if(UtilConstants.LOG_SEND_FUNCTION)
						{
							DataAlogDBManager.delete(context, alogID, "alogsendtable");
						}
						alogCursor.moveToNext();
						continue;
					}
	
					//ログバージョンチェック
					if(checkLogVersion(context, strLog) == false)
					{
						DataAlogDBManager.delete(context, alogID, "alogtable");
						if(UtilConstants.LOG_SEND_FUNCTION)
						{
							DataAlogDBManager.delete(context, alogID, "alogsendtable");
						}
						alogCursor.moveToNext();
						continue;
					}
					// Empty strings are skipped without deletion, so alogList can be shorter than
					// the cursor count.
					if(strLog != null && strLog.length() > 0)
					{
						DataAlogOutput dataALogOutput = new DataAlogOutput(alogID, strLog);
						alogList.add(dataALogOutput);
					}
	
					//カーソル位置を次に移す
					alogCursor.moveToNext();
				}
	
				alogCursor.close();
			}
			else
			{
				DataAlogDBManager.closeAlogDataBase();
				return null;
			}
	
			DataAlogDBManager.closeAlogDataBase();
			
			DebugLog.debugLog(TAG, "end - readLogs");
			return alogList;
		}		
		
		@Override
		protected Integer doInBackground(Context... params)
		{
			DebugLog.debugLog(TAG, "doInBackground");
			// Cancellation is checked before the null result, so a cancelled read reports
			// CANCEL_END even when readLogs returned null.
			int result = ERROR_END;
			Context context = params[0];

			synchronized(objLock)
			{
				mAlogList = readLogs(context, mRequestIDList);
				
				if(isCancelled())
				{
					DebugLog.debugLog(TAG, "doInBackground isCancelled end");
					result = CANCEL_END;
					return result;
				}
				else if(mAlogList == null)
				{
					result = ERROR_END;
					return result;
				}
			}
			result = SUCCESS_END;
			return result;
		}

		@Override
		protected void onCancelled()
		{
			DebugLog.debugLog(TAG, "onCancelled");
			// After activeCancel this task no longer owns the request state or the listener.
			if(mReadTask != this || mRequestState != REQUEST_STATE_READ)
			{
				return;
			}
			mRequestState = REQUEST_STATE_NONE;
			
			if(mReadResultListener != null)
			{
				mReadResultListener.onRead(-3, null);
				mReadResultListener = null;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			DebugLog.debugLog(TAG, "onPostExecute" + result);
			// The state is reset before the callback, so the listener can start a new read or
			// delete from inside onRead.
			mRequestState = REQUEST_STATE_NONE;

			int readStatus = 0;
			if(result != SUCCESS_END)
			{
				//エラー時
				readStatus = -99;
			}
			AlogReadLogs alogReadLogs = null;

			if(mReadResultListener != null)
			{
				// On error the listener receives -99 with null logs; only success wraps mAlogList
				// in AlogReadLogs.
				if(readStatus == 0)
				{
					alogReadLogs = new AlogReadLogs(mAlogList);
					// The debug dump is written on the main thread, using the text
					// AlogReadLogs.getLog builds.
					if(UtilConstants.DEBUG_FLAG_FILEOUTPUT)
					{
						outputReadFile(alogReadLogs.getLog());
					}
				}
				mReadResultListener.onRead(readStatus, alogReadLogs);
				mReadResultListener = null;
			}
		}
	}	//class ReadAsyncTask
}
