/*
 * Holds a user ID together with its main account string.
 */
package jp.co.solnevan.android.apps.nailap.model;

public final class User {
	/**
	 * メインアカウント
	 */
	public String main_account;
	/**
	 * ユーザID
	 */
	public String user_id;

}
