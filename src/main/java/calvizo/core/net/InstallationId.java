/*
 * Returns a random UUID string that identifies this app installation, created on the first call
 * ever made and stored in the default SharedPreferences so later launches reuse it; the value is
 * also held in a static field for the rest of the process.
 */
package calvizo.core.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

import calvizo.core.diagnostics.Diagnostics;

/**
 * インストレーションのIDを提供するユーティリティ。
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class InstallationId {

    /**
     * インストールID。
     */
    private static volatile String installationId;

    /**
     * インストレーションを一意に特定するIDを作成または取得します。 ランダムなUUIDを作成しSharedPreference に格納しています。
     * 
     * @param context
     *            コンテキスト
     * @return インストレーションのユニークなID
     */
    public static String getInstallationId(final Context context) {
        final String res;
        // Once a value is held in the volatile field, it is returned without touching preferences
        // or taking a lock.
        if (installationId != null) {
            res = installationId;
        } else {
            final SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // Threads that hold the same preferences object queue here, so a later thread reads
            // the stored value instead of generating another; Diagnostics.onFirstLaunch runs only
            // when nothing was stored.
            synchronized (pref) {
                installationId = pref.getString(
                        "calvizo.core.UUID", null);
                if (installationId == null) {
                    Diagnostics.onFirstLaunch();
                    installationId = UUID.randomUUID().toString();
                    pref.edit()
                            .putString("calvizo.core.UUID",
                                    installationId).commit();
                }
                res = installationId;
            }
        }
        return res;
    }
}
