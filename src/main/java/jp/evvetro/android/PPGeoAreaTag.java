/*
 * Tag of a geo area, carrying an ID, a name and an optional link back to the PPGeoAreaResult it
 * belongs to; getElement reaches the owning geo area through that link. As a Parcelable,
 * writeToParcel writes a type-name string, the ID, the name and the parent. The private
 * constructor reads them back in the same order and discards the first string.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ジオエリアのタグ情報が格納されるクラス
 *
 */
public class PPGeoAreaTag implements PPTagInf, Parcelable {

	/*
	 * getElement()のret用
	 */
	private PPGeoAreaResult parentGeoAreaResult = null;

	/*
	 * タグID
	 */
	private final String geoAreaTagID;

	/*
	 * タグ名
	 */
	private final String geoAreaTagName;

	/**
	 * コンストラクタ
	 *
	 * @param geoAreaTagID ジオエリアのタグID
	 * @param geoAreaTagName ジオエリアのタグ名
	 */
	public PPGeoAreaTag(final String geoAreaTagID, final String geoAreaTagName) {
		this.geoAreaTagID = geoAreaTagID;
		this.geoAreaTagName = geoAreaTagName;
		// Tags built here have no parent until setParentGeoAreaResult is called, so getElement
		// returns null for them.
		this.parentGeoAreaResult = null;
	}

	private PPGeoAreaTag(final Parcel src) {
		// 先頭の識別文字列は読み飛ばす
		src.readString();
		this.geoAreaTagID = src.readString();
		this.geoAreaTagName = src.readString();
		// The read order must match writeToParcel. The parent is read with its own class loader
		// and is null when a null parent was written.
		this.parentGeoAreaResult = src.readParcelable(PPGeoAreaResult.class.getClassLoader());
	}

	public static final Parcelable.Creator<PPGeoAreaTag> CREATOR = new Parcelable.Creator<PPGeoAreaTag>() {
		@Override
		public final PPGeoAreaTag createFromParcel(final Parcel source) {
			return new PPGeoAreaTag(source);
		}

		@Override
		public final PPGeoAreaTag[] newArray(final int size) {
			return new PPGeoAreaTag[size];
		}
	};

	/**
	 * Parcelの内容物説明を取得する
	 *
	 * @return 内容物説明 現状は常に０
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * このタグを持っているエレメントを取得する
	 * @return ジオエリア
	 */
	@Override
	public PPElementInf getElement() {
		PPElementInf ret = null;
		if (parentGeoAreaResult != null) {
			ret = parentGeoAreaResult.getPpGeoArea();
		}
		return ret;
	}

	/**
	 * ジオエリアのタグIDを取得する
	 *
	 * @return ジオエリアのタグID
	 */
	public String getGeoAreaTagID() {
		return geoAreaTagID;
	}

	/**
	 * ジオエリアのタグ名を取得する
	 *
	 * @return ジオエリアのタグ名
	 */
	public String getGeoAreaTagName() {
		return geoAreaTagName;
	}

	/**
	 * タグのID を返す。
	 *
	 * @return タグのID
	 */
	@Override
	public String getTagId() {
		return getGeoAreaTagID();
	}

	/**
	 * ログとして送信する際のtarget_tag_dirパラメータを返す
	 * @return リクエストのtarget_tag_dir
	 */
	@Override
	public String getTargetTagDir() {
		// This is a fixed value for every geo area tag, independent of the tag's ID or name.
		return "geoarea_tag_id";
	}

	/**
	 * 親オブジェクトを設定する
	 * @param parentGeoAreaResult 親のオブジェクト
	 */
	public void setParentGeoAreaResult(PPGeoAreaResult parentGeoAreaResult) {
		this.parentGeoAreaResult = parentGeoAreaResult;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString("PPGeoAreaTag");
		dest.writeString(geoAreaTagID);
		dest.writeString(geoAreaTagName);
		dest.writeParcelable(parentGeoAreaResult, flags);
	}
}
