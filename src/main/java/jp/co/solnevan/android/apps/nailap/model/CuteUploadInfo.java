/*
 * A like response: type, status, liked nail list and error text.
 */
package jp.co.solnevan.android.apps.nailap.model;

/**
 * いいね情報
 *
 */
public final class CuteUploadInfo {

	public String type;
	public String status;

	public String[] good_nail_list;

	public String error_info;

}
