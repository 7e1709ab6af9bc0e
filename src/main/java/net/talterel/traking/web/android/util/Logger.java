package net.talterel.traking.web.android.util;

import android.content.Context;
import android.util.Log;

import net.talterel.traking.web.android.tracking.ParamKey;

/**
 * デバッグログユーティリティ
 */
public final class Logger {

	/**
	 * ログを記録するか
	 */
	private static boolean enabled = false;

	/**
	 * 有効フラグをロードする
	 * @param context
	 */
	public static void loadEnabledFlag(Context context) {
		// ログ設定を読み込む
		enabled = Prefs.getBooleanParam(context, ParamKey.Log, false);
	}

	/**
	 * Verboseのログ出力
	 *
	 * @param tag タグ
	 * @param text テキスト
	 */
	public static void verbose(String tag, String text) {
		// Verbose, debug and info are silent until loadEnabledFlag reads a true Log flag. Error
		// always logs. String.valueOf prints a null text as "null".
		if (enabled) Log.v(tag, String.valueOf(text));
	}

	/**
	 * エラーのログ出力
	 *
	 * @param tag タグ
	 * @param text テキスト
	 * @param throwable 例外オブジェクト
	 */
	public static void error(String tag, String text, Throwable throwable) {
		// エラーログは設定に関わらず常に出力
		Log.e(tag, String.valueOf(text), throwable);
	}

	/**
	 * デバッグ用ログ出力
	 *
	 * @param tag タグ
	 * @param text テキスト
	 */
	public static void debug(String tag, String text) {
		if (enabled) Log.d(tag, String.valueOf(text));
	}

	/**
	 * 情報のログ出力
	 *
	 * @param tag タグ
	 * @param text テキスト
	 */
	public static void info(String tag, String text) {
		if (enabled) Log.i(tag, String.valueOf(text));
	}
}
