/*
 * Holds one user's account name, ID and account type, and is Parcelable by writing and reading
 * these three strings in one fixed order.
 */
package jp.co.solnevan.android.apps.nailap.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * フォロー情報
 *
 */
public final class FollowInfo implements Parcelable {
	/**
	 * ユーザ名
	 */
	public String user_account;
	/**
	 * ユーザID
	 */
	public String user_id;
	/**
	 * アカウント種別
	 */
	public String account_type;

	/* Parcelable
	 * ****************************************************** */

	public static final Creator<FollowInfo> CREATOR = new Creator<FollowInfo>() {
		@Override
		public FollowInfo[] newArray(int size) { return new FollowInfo[size]; }
		@Override
		public FollowInfo createFromParcel(Parcel source) { return new FollowInfo(source); }
	};

	/**
	 * The read order must match writeToParcel: account name, then ID, then account type.
	 */
	private FollowInfo(Parcel source) {
		this.user_account = source.readString();
		this.user_id = source.readString();
		this.account_type = source.readString();
	}

	public FollowInfo() {}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds only strings, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user_account);
		dest.writeString(user_id);
		dest.writeString(account_type);
	}

}
