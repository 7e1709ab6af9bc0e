/*
 * Content provider that answers only query; delete, getType, insert and update all throw
 * UnsupportedOperationException. A path of two segments names a category and a key. For the
 * agreement category, the GET key reads the service-enable preference as 1 or 0, and any other key
 * writes it and returns an OK or NG status row. The debug category is served only when a debug
 * flag is set, and it dumps all preferences or reads every stored log record, decrypting each blob
 * unless a flag marks the data as unencoded. Every result comes back as a two-column key/value
 * MatrixCursor.
 */
package com.android.alog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.List;
import java.util.Map;

/**
*
 * ALOG APL用のプロバイダ<br>
 * ALOG APL用のプロバイダクラス<br>
 * プロバイダメソッドの実質的な処理を行う<br>
 *
 */
public class AlogProvider extends ContentProvider{

    private static final String TAG = "AlogProvider";



    /* (非 Javadoc)
     * @see android.content.ContentProvider#delete(
     *      android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /* (非 Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    /* (非 Javadoc)
     * @see android.content.ContentProvider#insert(
     *      android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /* (非 Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Returns true without any setup; each query gets its Context from getContext at call
        // time.
        return true;
    }

    /* (非 Javadoc)
     * @see android.content.ContentProvider#query(
     *       android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        DebugLog.debugLog(TAG, "start - query(Uri,String[],String,String[],String)");

        Cursor returnCursor = null;
        // A null uri or segment list skips all handling and returns null; otherwise the cursor
        // created below is the result, left empty for categories or keys that are not handled.
        if ((uri != null) && (uri.getPathSegments() != null)) {
            DebugLog.debugLog(TAG, "uri = " + uri.toString());

            // カラム名は"key", "value"とする
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            returnCursor = cursor;
            Context context = getContext();

            List<String> segment = uri.getPathSegments();
            DebugLog.debugLog(TAG, "segment = " + segment.toString());

            String category = segment.get(0);
            String key = segment.get(1);

            // Only exactly two segments are handled; a longer path falls through and returns the
            // empty cursor.
            if (segment.size() == 2) {
	            if (UtilConstants.PROVIDER_CATEGORY_AGREEMENT_SETTING.equals(category)) {
	                String status = UtilConstants.PROVIDER_AGREEMENT_GET;

	                // Any key other than GET counts as a write: the ON key sets the preference to
	                // true, and every other key, including OFF, sets it to false.
	                if (status.equals(key)) {
	                    DebugLog.debugLog(TAG, "get agrement");
	                    // The value here is 1 or 0, which AlogLib.isEnable compares against 1.
	                    cursor.addRow(new Object[] {category,
	                            (UtilSharedPreferences.getServiceEnableOnPref(context)) ? 1 : 0 });

	                } else {
	                    DebugLog.infoLog(TAG, "set agrement : " + key);

	                    boolean b = UtilConstants.PROVIDER_AGREEMENT_ON.equals(key);
	                    // The row reports whether the preference write succeeded, as
	                    // AGREEMENT_SETTING_OK or AGREEMENT_SETTING_NG; AlogLib.enable and disable
	                    // treat only OK as success.
	                    if (UtilSharedPreferences.setServiceEnableOnPref(context, b)) {
	                        cursor.addRow(new Object[] {category, UtilConstants.AGREEMENT_SETTING_OK});
	                    } else {
	                        cursor.addRow(new Object[] {category, UtilConstants.AGREEMENT_SETTING_NG});
	                     }
	                }
	            } else if ("debug".equals(category)) {
	            	//  mDebugGetProviderがfalseの場合はnullを返す
	                if (UtilConstants.mDebugGetProvider == false) {
	                    return null;
	                }

	                if ("preference".equals(key)) {
	                    DebugLog.debugLog(TAG, "get all preferences");
	                    // get preference
	                    DebugLog.debugLog(TAG, "■preference name = alog_agreement");
	                    // ON/OFFも表示
	                    boolean isOn = UtilSharedPreferences.getServiceEnableOnPref(context);
	                    DebugLog.debugLog(TAG, "・" + UtilSharedPreferences.AGREEMENT_ON + ":" + isOn);

	                    Map<String, ?> prefs = UtilSharedPreferences.getAllPreferences(context);
	                    // Each preference entry becomes one key/value row. For keys containing
	                    // "time", the formatted date-time is added only to the log line, not to
	                    // the row.
	                    if (prefs.size() != 0) {
	                        DebugLog.debugLog(TAG, "■preference name = alog");
	                        DateFormat dfLocal = DateFormat.getDateTimeInstance();
	                        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
	                            String out = "・" + entry.getKey() + ":" + entry.getValue();
	                            if (entry.getKey().contains("time")) {
	                                if (entry.getValue() != null) {
	                                    // DateFormat.format on an Object accepts a Date or a
	                                    // Number, so a time stored as a long is formatted as
	                                    // milliseconds since the epoch.
	                                    out += "("
	                                            + new String(dfLocal.format(entry.getValue())) + ")\n";
	                                }
	                            }
	                            DebugLog.debugLog(TAG, out);
	                            cursor.addRow(new Object[] {entry.getKey(), entry.getValue()});
	                        }
	                    }

	                } else if ("read_data".equals(key)) {
	                	// デバッグ情報を出力します。
	                	DebugLog.debugLog(TAG, "get data");
	                	// If the database cannot be opened, null is returned and there is nothing
	                	// to close.
	                	if (! DataAlogDBManager.openAlogDataBase(context, true)) {
	                        DebugLog.debugLog(TAG, "getAlogCursor openAlogIDDataBase error");
	                        return null;
	                    }
	                	// Reads every row of alogtable; below, column 0 is read as the log ID and
	                	// column 1 as the stored blob.
	                	Cursor recCursor =  DataAlogDBManager.getAlogCursor(context, null, "alogtable");
	                	
	                	if (recCursor != null) {
	                		int oldCount  = recCursor.getCount();
	                		recCursor.moveToFirst();
	                		// Loops over the count taken up front and advances with moveToNext at
	                		// the end of each pass.
	                		for (int i = 0; i < oldCount; i++) {
	                			String alogId = recCursor.getString(0);
	                			byte[] alogData = recCursor.getBlob(1);

	                			//　レコード情報の復号化処理
	                			String data = null;
	                			DebugLog.debugLog(TAG, "readLogs alogID:" + alogId);

	                			// When DEBUG_FLAG_UNENCODE is set, the blob is used as plain
	                			// bytes; otherwise it goes through getDec.
	                			byte[] dec = (UtilConstants.DEBUG_FLAG_UNENCODE) ? alogData : getDec(alogData);

	                			try {
	                				data = new String(dec, "UTF-8");
	                			} catch (UnsupportedEncodingException e) {
	                				e.printStackTrace();
	                			}
	                			// Records that decode to null or an empty string are skipped, so
	                			// the cursor can hold fewer rows than the table.
	                			if (data == null || data.length() <= 0) {
	                        //  復号化失敗の場合
	                      	}else {
	                          cursor.addRow(new Object[] {alogId,data});  
	                        }
	                			recCursor.moveToNext();
	                		}
	                	    recCursor.close();
	                	} else {
	                	    DataAlogDBManager.closeAlogDataBase();
	                	    return null;
	                	}
	                    // The record cursor is closed first and the database after it; the
	                    // null-cursor branch above also closes the database before returning.
	                    DataAlogDBManager.closeAlogDataBase();
	                }
	            }
            }

            DebugLog.debugLog(TAG, "end match - query(Uri,String[],String,String[],String)");
        } else {
            DebugLog.debugLog(TAG, "end no match - query(Uri,String[],String,String[],String)");
        }
        return returnCursor;
    }

    /**
     * 復号処理<br>
     * レコード情報の復号化を行う<br>
     * @param data 暗号化セッション
     * @return 復号化されたbyte[]セッション
     */
    private byte[] getDec(byte[] data) {
        DebugLog.debugLog(TAG, "start - getDec");
        // A null blob returns null, and so does any failure to build the key below.
        if (data == null) {
            DebugLog.debugLog(TAG, "getDec param error end");
            return null;
        }

        // 共通鍵の生成
        MessageDigest messageDigest;
        byte[] hashKey;
        try {
            // The key is the 16-byte MD5 digest of a fixed string encoded as UTF-8, so every call
            // derives the same key.
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update("YOUR_ALOG_ENCODE_KEY".getBytes("UTF-8"));
            hashKey = messageDigest.digest();
        }  catch (NoSuchAlgorithmException e) {
            DebugLog.errorLog(TAG, "NoSuchAlgorithmException");
            return null;
        }  catch (UnsupportedEncodingException e) {
            DebugLog.errorLog(TAG, "UnsupportedEncodingException", e);
            return null;
        }

        // 秘密鍵の生成
        byte[] source = new byte[16];
        // Decrypts with the digest as the key and a new 16-byte array as the third argument, and
        // returns the result of UtilEncryption.decrypt unchanged.
        byte[] ret = UtilEncryption.decrypt(data, hashKey, source);
        DebugLog.debugLog(TAG, "end - getDec");
        return ret;
    }

}
