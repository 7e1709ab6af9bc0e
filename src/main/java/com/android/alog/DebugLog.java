/*
 * Wraps android.util.Log so that each level is switched by its own private static flag, and adds a
 * helper that dumps location and pressure text to a CSV file. All four flags start false, and no
 * code in this class assigns them, so as written the log methods produce no output. The CSV writer
 * is gated separately by UtilConstants.mDebugLocationPressureSave. exceptionInformation logs the
 * class name and message through errorLog, then one line per stack frame.
 */
package com.android.alog;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * デバッグ用ログ出力.
 * 
 */
class DebugLog {

	private static boolean mErrorLogON = false;
	private static boolean mWarningLogON = false;
	private static boolean mDebugLogON = false;
	private static boolean mInfoLogON = false;
	
	
	/**
	 * Both overloads do the same thing. Each frame is logged as "at " plus the frame's text, and
	 * only when error logging is on.
	 */
	private static void STACK(String tag, Error ex) {
		
		if (mErrorLogON) {
			StackTraceElement[] elements = ex.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				Log.e(tag, "at " + elements[i]);
			} 
        }
    }
	
	private static void STACK(String tag, Exception ex) {
    	
		if (mErrorLogON) {
			StackTraceElement[] elements = ex.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				Log.e(tag, "at " + elements[i]);
			} 
        }
    }    
    
	/**
	 * Debugメッセージログを出力する.
	 * @param tag ログに出力するタグ名
	 * @param msg ログに出力するログメッセージ
	 */
    public static void debugLog(String tag, String msg) {
    	
    	if (mDebugLogON) {
            Log.d(tag, msg);
        }
    }
    
	/**
	 * Errorメッセージログを出力する.
	 * @param tag ログに出力するタグ名
	 * @param msg ログに出力するログメッセージ
	 */
    public static void errorLog(String tag, String msg) {
    	
    	if (mErrorLogON) {
            Log.e(tag, msg);
        }
    }
    
    /**
	 * Errorメッセージログを出力する.
	 * @param tag ログに出力するタグ名
	 * @param msg ログに出力するログメッセージ
	 * @param throwable ログに出力する例外オブジェクト
	 */
    public static void errorLog(String tag, String msg, Throwable throwable) {
    	
    	// Also logs the throwable's message, or the literal "null" when it has none. A null
    	// throwable throws NullPointerException only while error logging is enabled.
    	if (mErrorLogON) {
            Log.e(tag, msg);
            
            if (throwable.getMessage() != null) {
            	Log.e(tag, throwable.getMessage());
            	
            } else {
            	Log.e(tag, "null");
            }
        }
    }
    
	/**
	 * Errorメッセージログを出力する.
	 * @param tag ログに出力するタグ名
	 * @param ex 例外
	 */
    public static void exceptionInformation(String tag, Error ex) {
		
    	// The header line goes through errorLog, so it obeys the same flag as the stack lines.
    	DebugLog.errorLog(tag,
    			ex.getClass().getName()
    			+ ": " + ex.getMessage());
    	DebugLog.STACK(tag, ex); 
	}
	
	/**
	 * Errorメッセージログを出力する.
	 * @param tag ログに出力するタグ名
	 * @param ex 例外
	 */
    public static void exceptionInformation(String tag, Exception ex) {
		
    	DebugLog.errorLog(tag, 
    			ex.getClass().getName()
    			+ ": " + ex.getMessage());
    	DebugLog.STACK(tag, ex); 
	}

	/**
	 * Informationメッセージログを出力する.
	 * @param tag ログに出力するタグ名
	 * @param msg ログに出力するログメッセージ
	 */
    public static void infoLog(String tag, String msg) {
    	
    	if (mInfoLogON) {
            Log.i(tag, msg);
        }
    }
    
	/**
	 * Warningメッセージログを出力する.
	 * @param tag ログに出力するタグ名
	 * @param msg ログに出力するログメッセージ
	 */
    public static void warningLog(String tag, String msg) {
    	
    	if (mWarningLogON) {
            Log.w(tag, msg);
        }
    }
    
    /** 位置と気圧をCSVファイルに書き込む
     *
     */
    public static void writeLocationPressure(String projectId, String locationLogData, String pressureLogData){
    	
    	if(UtilConstants.mDebugLocationPressureSave == true){
    		
    		// 出力するデータ決め
    		String output = "";
    		
    		// ヘッダを設置(位置情報)
    		output += new StringBuilder().append("\u2605位置情報").append("time,latitude,longitude,accuracy,type\n")
    				.toString(); 
    		// Each section is a marker title followed directly by its column header and then the
    		// caller's data. A blank line separates the location data from the pressure section.
    		output += locationLogData + "\n\n";
    		
            //ヘッダを設置(気圧情報)
            output += "\u2605気圧情報";
            output += "time,data\n";
            output += pressureLogData;
    		
    		// CSVファイルを更新
            String fileName = "/LocationPressureData_LogID_" + projectId + ".csv";
    		// There is one file per projectId, and the false flag passed to FileOutputStream below
    		// truncates any existing file rather than appending.
    		String filePath = UtilConstants.DEBUG_EXTERNAL_DIRECTORY + fileName;
    		
            //ディレクトリの存在チェック
            File outdir = new File(UtilConstants.DEBUG_EXTERNAL_DIRECTORY);
            if (outdir.exists() == false) {
            	
            	// mkdir creates only the last directory level, and its result is ignored. If a
            	// parent is missing, the open below fails, and that failure is swallowed.
            	outdir.mkdir();
            }
    		
    		File writefile = new File(filePath);
    		FileOutputStream outputStream = null;
            OutputStreamWriter outputStreamWriter = null;
            BufferedWriter bw = null;
    		
            // Any write error is dropped silently, which can leave the file absent, empty or
            // partial.
            try {
                // ファイル書き込み
            	outputStream = new FileOutputStream(writefile, false);
                outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                bw = new BufferedWriter(outputStreamWriter);
                bw.write(output);
                bw.flush();

            } catch (Exception e) {
            	// 書き込み失敗時は何もしない
            } finally {
                // 開いているファイルをクローズ
                try {
                    // Closing bw also closes the writer chain down to the file stream. The
                    // separate outputStream close covers a failure before bw was built.
                    if (bw != null) {
                        bw.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e2) {
                    // クローズ失敗時は何もしない
                }
            }
    		
    	}
    }
}
