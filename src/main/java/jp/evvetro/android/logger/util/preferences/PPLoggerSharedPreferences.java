package jp.evvetro.android.logger.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Profile Passport 共通設定情報Preferences
 *
 */
public abstract class PPLoggerSharedPreferences {

	/** SharedPreferences */
	private SharedPreferences mPreferences;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param key SharedPreferences保存ID
	 */
	public PPLoggerSharedPreferences(Context context, String key){

		// SharedPreferencesのインスタンス生成
		instanceSharedPreferences(context, key);
	}

	/**
	 * SharedPreferencesのインスタンス生成
	 * <br>
	 * <br>生成に失敗した場合はインスタンスはnull
	 */
	private void instanceSharedPreferences(Context context, String key){

		// With a null context or an empty key, mPreferences stays null. Every getter then returns
		// its default or null, and every put, remove and clear returns false without writing.
		if(context != null && !TextUtils.isEmpty(key)){

			// The key names the preferences file. MODE_PRIVATE limits access to this application.
			this.mPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		}

		return;
	}

	/**
	 * SharedPreferencesが有効かの確認
	 * @return true - 有効 / false - 無効
	 */
	private boolean isEnablePreferences(){

		return (mPreferences != null) ? true : false;
	}

	/**
	 * 渡されたKeyがnullかの確認
	 * @param key 確認
	 * @return true - null / false - nullでない
	 */
	private static boolean isNullObject(Object key){

		boolean isNull = false;

		if(key == null){

			isNull = true;
		}

		return isNull;
	}

	/**********************************<br>
	 * 共通SharedPreferences取得関数	<br>
	 * ***********************************/

	/**
	 * SharedPreferencesから文字列を取得する
	 * @param key Key名
	 */
	protected String getString(String key) throws Exception {

		String value = null;

		// SharedPropertiesの有無の判定
		if(!isEnablePreferences() || isNullObject(key)){

			return value;
		}

		// A missing key gives null. A value stored under another type makes SharedPreferences
		// throw ClassCastException, which reaches the caller.
		value = mPreferences.getString(key, null);

		return value;
	}

	/**
	 * SharedPreferencesからboolean(true/false)型を取得する
	 * @param key Key名
	 * @param def Key名の値が存在しない場合通知する値
	 */
	protected boolean getBoolean(String key, boolean def)
			throws Exception{

		boolean value = def;

		// SharedPropertiesの有無の判定
		if(!isEnablePreferences() || isNullObject(key)){

			return value;
		}

		// A value stored as another type throws ClassCastException instead of returning def.
		value = mPreferences.getBoolean(key, def);

		return value;
	}

	/**
	 * SharedPreferencesからint型を取得する
	 * @param key Key名
	 * @param def Key名の値が存在しない場合通知する値
	 */
	protected int getInt(String key, int def)
			throws Exception{

		int value = def;

		// SharedPropertiesの有無の判定
		if(!isEnablePreferences() || isNullObject(key)){

			return value;
		}

		// A value stored as another type throws ClassCastException instead of returning def.
		value = mPreferences.getInt(key, def);

		return value;
	}

	/**********************************<br>
	 * 共通SharedPreferences設定関数		<br>
	 * ***********************************/

	/**
	 * SharedPreferencesに文字列をセットする。
	 * <br>即時にQeueu処理している。
	 *
	 * @param key Key名
	 * @param value 格納する文字列
	 * @return true - 成功 / false - 失敗
	 * @throws Exception １．SharedPreferences取得失敗時
	 * 				２．Editor作成失敗時
	 */
	protected boolean commitPutString(String key, String value)
			throws Exception{

		boolean isSuccess = false;

		// SharedPropertiesの有無の判定
		if(!isEnablePreferences() || isNullObject(key)){

			return isSuccess;
		}

		// commit() writes synchronously and returns whether the write persisted. Putting a null
		// value removes the key.
		isSuccess = mPreferences.edit().putString(key, value).commit();

		return isSuccess;
	}

	/**
	 * SharedPreferencesにboolean(true/false)値セットする。
	 * <br>即時にQeueu処理している。
	 *
	 * @param key Key名
	 * @param value セットするboolean(true/false)値
	 * @return true - 成功 / false - 失敗
	 * @throws Exception SharedPreferences取得失敗時
	 * 				２．Editor作成失敗時、及び、void値(null返し)時
	 */
	protected boolean commitPutBoolean(String key, boolean value)
			throws Exception{

		boolean isSuccess = false;

		// SharedPropertiesの有無の判定
		if(!isEnablePreferences()){

			return isSuccess;
		}

		isSuccess = mPreferences.edit().putBoolean(key, value).commit();

		return isSuccess;
	}

	/**
	 * SharedPreferencesにint値セットする。
	 * <br>即時にQeueu処理している。
	 *
	 * @param key Key名
	 * @param value セットするint値
	 * @return true - 成功 / false - 失敗
	 * @throws Exception SharedPreferences取得失敗時
	 * 				２．Editor作成失敗時、及び、void値(null返し)時
	 */
	protected boolean commitPutInt(String key, int value)
			throws Exception{

		boolean isSuccess = false;

		// SharedPropertiesの有無の判定
		if(!isEnablePreferences()){

			return isSuccess;
		}

		isSuccess = mPreferences.edit().putInt(key, value).commit();

		return isSuccess;
	}

	/************************************************<br>
	 * 共通SharedPreferences削除関数					<br>
	 * ***********************************************/

	/**
	 * 指定Keyの値を削除する
	 * <br>即時にQeueu処理している。
	 *
	 * @param key 値削除対象のKey
	 * @return true - 成功 / false - 失敗
	 * @throws Exception SharedPreferences取得失敗時
	 * 					 Editor作成失敗時
	 * 					 void値(null返し)時
	 */
	public boolean commitRemove(String key)
			throws Exception{

		boolean isSuccess = false;

		// SharedPropertiesの有無の判定
		if(!isEnablePreferences() || isNullObject(key)){

			return isSuccess;
		}

		// Removing an absent key still commits, and the result is the commit result.
		isSuccess = mPreferences.edit().remove(key).commit();

		return isSuccess;
	}


	/************************************************<br>
	 * 共通SharedPreferences削除関数					<br>
	 * ***********************************************/

	/**
	 * Preferencesを削除する
	 * <br>即時にQeueu処理している。
	 *
	 * @return true - 成功 / false - 失敗
	 * @throws Exception SharedPreferences取得失敗時
	 * 					 Editor作成失敗時
	 * 					 void値(null返し)時
	 */
	public boolean commitClear() throws Exception {

		boolean isSuccess = false;

		// SharedPropertiesの有無の判定
		if (!isEnablePreferences()) {

			return isSuccess;
		}

		// Removes every key in this preferences file, not only the ones this subclass uses.
		isSuccess = mPreferences.edit().clear().commit();

		return isSuccess;
	}
}
