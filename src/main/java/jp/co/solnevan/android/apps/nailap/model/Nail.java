/*
 * Holds one nail post's fields and makes it Parcelable, with static helpers to find and remove a
 * post by ID in an array. writeToParcel and the private Parcel constructor go through all 27
 * fields in one shared order, which differs from declaration order. delete returns a shorter copy
 * and never changes the array it is given.
 */
package jp.co.solnevan.android.apps.nailap.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Nail implements Parcelable {
	/**
	 * アカウント種別
	 */
	public String account_type;
	/**
	 * ネイル分類
	 */
	public String areacategory;
	/**
	 * ネイルのカテゴリー
	 */
	public String category;
	/**
	 * カラー
	 */
	public String color;
	/**
	 * デザイン
	 */
	public String design;
	/**
	 * ジェルの種類
	 */
	public String gel_type;
	/**
	 * 画像のURL
	 */
	public String img;
	/**
	 * モバイル用 200px
	 */
	public String img_200;
	/**
	 * モバイル用 100px
	 */
	public String img_100;
	/**
	 * 元サイズ画像
	 */
	public String img_original;
	/**
	 * 施術者
	 */
	public String operator;
	/**
	 * 部位
	 */
	public String parts;
	/**
	 * 最新トレンドファクター1
	 */
	public long rank_from;
	/**
	 * 最新トレンドファクター2
	 */
	public long rank_to;
	/**
	 * シーズン
	 */
	public String season;
	/**
	 * シーン
	 */
	public String situation;
	/**
	 * タイトル
	 */
	public String title;
	/**
	 * 投稿日
	 */
	public String date;
	/**
	 * ユニークID
	 */
	public String id;
	/**
	 * ユーザID
	 */
	public String user_id;
	/**
	 * ユーザ名
	 */
	public String twitter_name;
	/**
	 * ユーザ名
	 */
	public String facebook_name;
	/**
	 * コメント数
	 */
	public int comment_count;
	/**
	 * いいね数
	 */
	public int like_count;
	/**
	 * コンセント表示を行うかの判定値
	 */
	public String consented;
	/**
	 * 投稿日時
	 */
	public long created_at;
	/**
	 * ネイリストかの判定 0,1
	 */
	public int nailist;

	/* Parcelable
	 * ****************************************************** */

	public static final Creator<Nail> CREATOR = new Creator<Nail>() {
		@Override
		public Nail[] newArray(int size) { return new Nail[size]; }
		@Override
		public Nail createFromParcel(Parcel source) { return new Nail(source); }
	};

	/**
	 * Each read must match the type and position of its write. A mismatch, such as readInt where
	 * writeLong was used, misaligns every later field.
	 */
	private Nail(Parcel source) {
		this.category = source.readString();
		this.img = source.readString();
		this.title = source.readString();
		this.color = source.readString();
		this.created_at = source.readLong();
		this.comment_count = source.readInt();
		this.like_count = source.readInt();
		this.twitter_name = source.readString();
		this.id = source.readString();
		this.consented = source.readString();
		this.design = source.readString();
		this.season = source.readString();
		this.operator = source.readString();
		this.areacategory = source.readString();
		this.parts = source.readString();
		this.date = source.readString();
		this.nailist = source.readInt();
		this.user_id = source.readString();
		this.facebook_name = source.readString();
		this.account_type = source.readString();
		this.img_original = source.readString();
		this.img_100 = source.readString();
		this.img_200 = source.readString();
		this.gel_type = source.readString();
		this.situation = source.readString();
		this.rank_from = source.readLong();
		this.rank_to = source.readLong();
	}

	public Nail() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(category);
		dest.writeString(img);
		dest.writeString(title);
		dest.writeString(color);
		dest.writeLong(created_at);
		dest.writeInt(comment_count);
		dest.writeInt(like_count);
		dest.writeString(twitter_name);
		dest.writeString(id);
		dest.writeString(consented);
		dest.writeString(design);
		dest.writeString(season);
		dest.writeString(operator);
		dest.writeString(areacategory);
		dest.writeString(parts);
		dest.writeString(date);
		dest.writeInt(nailist);
		dest.writeString(user_id);
		dest.writeString(facebook_name);
		dest.writeString(account_type);
		dest.writeString(img_original);
		dest.writeString(img_100);
		dest.writeString(img_200);
		dest.writeString(gel_type);
		dest.writeString(situation);
		dest.writeLong(rank_from);
		dest.writeLong(rank_to);
	}

	/**
	 * A linear scan using id.equals(nail.id) that returns the index of the first match, or -1. A
	 * null id throws, and posts whose id is null never match.
	 */
	public static int indexOf(Nail[] nails, String id) {
		int i = 0;
		for (Nail nail : nails) {
			if (id.equals(nail.id)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public static Nail[] delete(Nail[] nails, String id) {
		int i = indexOf(nails, id);
		if (i != -1) {
			// Only the first match is removed. Later duplicates stay in the result.
			int j = nails.length - 1;
			Nail[] tmp = new Nail[j];
			// Copies the i elements before the match, then the length-i-1 elements after it,
			// shifted left by one. For example, length 5 with a match at 2 gives a 4-element array
			// holding elements 0, 1, 3 and 4.
			System.arraycopy(nails, 0, tmp, 0, i);
			System.arraycopy(nails, i + 1, tmp, i, nails.length - i - 1);
			return tmp;
		}

		// When there is no match, the same array instance comes back rather than a copy.
		return nails;
	}
}
