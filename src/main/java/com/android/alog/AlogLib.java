/*
 * Public entry point of the ALOG library, kept as a process-wide singleton that is created on
 * first use. enable and disable store the agreement setting by querying the app's own AlogProvider
 * with an ON or OFF path. They read back one status row to choose the return code, then start
 * ServiceStateManagement with a matching action; disable also cancels pending sends first.
 * isEnable reads the same setting through a GET path, and checkPermission reports which required
 * permissions are missing. The four public instance methods are synchronized on the singleton, so
 * they run one at a time.
 */
package com.android.alog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * 
 * 全ての処理を行うAlogライブラリクラス
 *
 *
 */
public class AlogLib {

    /** 最後に呼び出したメソッドの結果:正常終了 */
    public static final int SUCCESS = 0;
    /** 最後に呼び出したメソッドの結果:異常終了(引数或いは環境が不正) */
    public static final int ERROR_BAD_PARAMS = -1;
    /** 最後に呼び出したメソッドの結果:異常終了(環境/動作状態不正) */
    public static final int ERROR_BAD_STATE = -2;
    /** 最後に呼び出したメソッドの結果:異常終了(実行中の処理があるためキャンセル) */
    public static final int ERROR_CANCEL = -3;
    /** 最後に呼び出したメソッドの結果:異常終了(DB更新エラー) */
    public static final int ERROR_UPDATE = -4;
    /** 最後に呼び出したメソッドの結果:異常終了(その他エラー) */
    public static final int ERROR_OTHERS = -99;

    /**
     * Set only in getInstantce and never cleared here, so every caller shares one instance for the
     * life of the process.
     */
    private static AlogLib mAlogLib = null;

    private static final String TAG = "AlogLib";

    /**
     * 削除結果コールバック
     */
    public interface DeleteResultListener{
        public void onDelete(int result,List<String> alogIDList);
    }

    /**
     * 読み込み完了結果コールバック
     */
    public interface ReadResultListener{
        public void onRead(int result,AlogReadLogs resultItem);
    }

    /**
     * インスタンス取得
     * @return AlogLibインスタンス取得
     */
    public static synchronized AlogLib getInstantce() {
        DebugLog.debugLog(TAG, "getInstantce");
        // getInstantce is static synchronized, so this check and the creation run under the class
        // lock and at most one instance is made.
        if (mAlogLib == null) {
            mAlogLib = new AlogLib();
        }
        return mAlogLib;
    }

    private AlogLib() {
        DebugLog.debugLog(TAG, "AlogLib constructor");
    }

    /**
     * ALOG機能有効化<br>
     * ALOG機能を有効にする。<br>
     * @param context Context
     * @return int　0:成功<br>-1:contextがnull<br>-2:権限不足<br>-4:Provider例外
     */
    public synchronized int enable(Context context) {
        DebugLog.infoLog(TAG, "enable start");
        if (context == null) {
            DebugLog.errorLog(TAG, "enable end context == null");
            return ERROR_BAD_PARAMS;
        }

        // Only enable checks permissions; disable and isEnable run without this check.
        if (!UtilCommon.checkPermission(context)) {
            DebugLog.errorLog(TAG, "permission not granted");
            return ERROR_BAD_STATE;
        }

        // Starts as the update error and becomes SUCCESS only when the provider answers with a row
        // whose key is the agreement category and whose value is AGREEMENT_SETTING_OK. For
        // example, a row of (category, AGREEMENT_SETTING_NG) leaves -4.
        int ret = ERROR_UPDATE;
        // This query is what stores the setting: AlogProvider treats any key other than GET as a
        // write, and ON writes true.
        Cursor c = query(context, UtilConstants.PROVIDER_AGREEMENT_ON);
        if (c == null) {
            DebugLog.errorLog(TAG, "enable end query Cursor is null");
        } else {
            // For ON and OFF paths AlogProvider adds exactly one row, and this moves the cursor
            // onto it.
            c.moveToNext();

            if (UtilConstants.PROVIDER_CATEGORY_AGREEMENT_SETTING.equals(c.getString(0))
                      && c.getInt(1) == UtilConstants.AGREEMENT_SETTING_OK) {
                    ret = SUCCESS;
            }
           c.close();
        }

        // The service is started even when the update failed, so the ENABLE action does not depend
        // on ret.
        Intent intent = new Intent(context, ServiceStateManagement.class);
        intent.setAction("com.android.alog.ENABLE");
        context.startService(intent);

        DebugLog.infoLog(TAG, "enable end ret = " + ret);
        return ret;
    }

    /**
     * ALOG機能無効化<br>
     * ALOG機能を無効にする。<br>
     * @param context Context
     * @return int　0:成功<br>-1:contextがnull<br>-4:Provider例外
     */
    public synchronized int disable(Context context) {
        DebugLog.infoLog(TAG, "disable start");
        if (context == null) {
            DebugLog.errorLog(TAG, "disable end context == null");
            return ERROR_BAD_PARAMS;
        }

        int ret = ERROR_UPDATE;
        Cursor c = query(context, UtilConstants.PROVIDER_AGREEMENT_OFF);
        if (c == null) {
            DebugLog.errorLog(TAG, "disable query Cursor is null");
        } else {
            c.moveToNext();

            if (UtilConstants.PROVIDER_CATEGORY_AGREEMENT_SETTING.equals(c.getString(0))
                    && c.getInt(1) == UtilConstants.AGREEMENT_SETTING_OK) {
                    ret = SUCCESS;
            }
          c.close();
        }

        // 未送信分の送信処理を停止する
        LogIOManager ioManager = LogIOManager.getLogIOManager();
        // Pending sends are cancelled before the DISABLE action is sent and whether or not the
        // provider update succeeded.
        ioManager.cancel(context);

        Intent intent = new Intent(context, ServiceStateManagement.class);
        intent.setAction("com.android.alog.DISABLE");
        context.startService(intent);

        DebugLog.infoLog(TAG, "disable end ret = " + ret);
        return ret;
    }

    /**
     * ALOG機能有効判定<br>
     * ALOG機能が有効かを判定する。<br>
     * @param context Context
     * @return boolean　true:有効<br>false:無効
     */
    public synchronized boolean isEnable(Context context) {
        DebugLog.infoLog(TAG, "isEnable start");
        if (context == null) {
            DebugLog.errorLog(TAG, "isEnable end context is null");
            return false;
        }

        boolean ret = false;
        Cursor c = query(context, UtilConstants.PROVIDER_AGREEMENT_GET);
        if (c == null) {
            DebugLog.errorLog(TAG, "isEnable end query Cursor is null");
        } else {
            c.moveToNext();

            if (UtilConstants.PROVIDER_CATEGORY_AGREEMENT_SETTING.equals(c.getString(0))) {
                // Here the value column holds 1 or 0 for on and off, not the OK/NG status codes
                // that enable and disable check.
                ret = c.getInt(1) == 1;
            }
          c.close();
          DebugLog.infoLog(TAG, "isEnable end ret = " + ret);
        }

        return ret;
    }

   /**
     * 権限チェック<br>
     * 権限が不足してALOGを動作させられないかを判定し不足権限を返す。<br>
     * @param context Context
     * @return String[]　不足権限のリスト(contextがnullの場合はnull)
     */
    public synchronized String[] checkPermission(Context context) {
        DebugLog.infoLog(TAG, "checkPermission start");
        if (context == null) {
            DebugLog.errorLog(TAG, "checkPermission end context is null");
            return null;
        }

        // Checks the full list of required permissions against the context; only those not granted
        // end up in the returned array.
        String[] listPermission = UtilCommon.getPermissionList();
        String[] listNonePermission = UtilCommon.getMissingPermissions(context, listPermission);

        DebugLog.infoLog(TAG, "checkPermission end");
        return listNonePermission;
    }

    private Cursor query(final Context context, String agreement) {
        Cursor ret = null;
        DebugLog.debugLog(TAG, "query start");
        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            DebugLog.errorLog(TAG, "query end getPackageName error");

       } else {
          Uri uri = Uri.parse("content://" + packageName + ".AlogProvider" + "/"
                  + UtilConstants.PROVIDER_CATEGORY_AGREEMENT_SETTING + "/" + agreement);

          DebugLog.debugLog(TAG, "URI:" + uri.toString());

          ret = context.getContentResolver().query(uri, null, null, null, null);
          DebugLog.debugLog(TAG, "query end");
       }
       return ret;
    }
}
