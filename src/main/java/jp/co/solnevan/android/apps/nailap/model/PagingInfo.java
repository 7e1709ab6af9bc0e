/*
 * Holds the offsets, page, loading lock and timestamps used while paging a nail list, and makes
 * them Parcelable. Fields are written and read in an order that differs from declaration order:
 * updateLatest goes fourth, after the three offsets.
 */
package jp.co.solnevan.android.apps.nailap.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ページング時に必要なデータ
 *
 */
public final class PagingInfo implements Parcelable {

	/**
	 * ニュースフィードを表示した時の最上位ネイルのcreated_at
	 */
	public long updateLatest;
	/**
	 * 自動更新によるリストで保持しているindex
	 */
	public int autoUpdateOffset;
	/**
	 * 自動更新によるリストの最大数
	 */
	public int autoUpdateOffsetLimit;
	/**
	 * 手動更新時のindex
	 */
	public int updateOffset;
	/**
	 * 更新に対するリクエストレスポンス間でのロック
	 */
	public int loading;
	/**
	 * 現在のページ
	 */
	public int endPage;
	/**
	 * ネイルの投稿時間 created_at
	 */
	public String goDetailTime;

	/* Parcelable
	 * ****************************************************** */

	public static final Creator<PagingInfo> CREATOR = new Creator<PagingInfo>() {
		@Override
		public PagingInfo[] newArray(int size) { return new PagingInfo[size]; }
		@Override
		public PagingInfo createFromParcel(Parcel source) { return new PagingInfo(source); }
	};

	/**
	 * Reads must follow writeToParcel exactly. updateLatest is a long read fourth, so moving it or
	 * reading it as an int corrupts loading, endPage and goDetailTime.
	 */
	private PagingInfo(Parcel source) {
		this.autoUpdateOffset = source.readInt();
		this.autoUpdateOffsetLimit = source.readInt();
		this.updateOffset = source.readInt();
		this.updateLatest = source.readLong();
		this.loading = source.readInt();
		this.endPage = source.readInt();
		this.goDetailTime = source.readString();
	}

	public PagingInfo() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(autoUpdateOffset);
		dest.writeInt(autoUpdateOffsetLimit);
		dest.writeInt(updateOffset);
		dest.writeLong(updateLatest);
		dest.writeInt(loading);
		dest.writeInt(endPage);
		// goDetailTime may be null, and writeString and readString carry a null through unchanged.
		dest.writeString(goDetailTime);
	}

}
