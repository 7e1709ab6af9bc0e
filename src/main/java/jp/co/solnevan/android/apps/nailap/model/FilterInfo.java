/*
 * Holds nail filter choices as seven nullable strings and makes them Parcelable. writeToParcel and
 * the private Parcel constructor use the same field order, and CREATOR rebuilds instances through
 * that constructor.
 */
package jp.co.solnevan.android.apps.nailap.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ネイルをフィルターするための選択情報
 *
 */
public final class FilterInfo implements Parcelable {

	/**
	 * カラー
	 */
	public String color;
	/**
	 * デザイン
	 */
	public String design;
	/**
	 * カテゴリー
	 */
	public String category;
	/**
	 * ジェルの種類
	 */
	public String gel_type;
	/**
	 * シーン
	 */
	public String situation;
	/**
	 * シーズン
	 */
	public String season;
	/**
	 * 部位
	 */
	public String parts;

	/* Parcelable
	 * ****************************************************** */

	public static final Creator<FilterInfo> CREATOR = new Creator<FilterInfo>() {
		@Override
		public FilterInfo[] newArray(int size) { return new FilterInfo[size]; }
		@Override
		public FilterInfo createFromParcel(Parcel source) { return new FilterInfo(source); }
	};

	/**
	 * Fields are read in exactly the order writeToParcel writes them. Reordering one side alone
	 * shifts every later value into the wrong field.
	 */
	private FilterInfo(Parcel source) {
		this.color = source.readString();
		this.design = source.readString();
		this.category = source.readString();
		this.gel_type = source.readString();
		this.situation = source.readString();
		this.season = source.readString();
		this.parts = source.readString();
	}

	public FilterInfo() {}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(color);
		dest.writeString(design);
		dest.writeString(category);
		dest.writeString(gel_type);
		dest.writeString(situation);
		dest.writeString(season);
		dest.writeString(parts);
	}

}
