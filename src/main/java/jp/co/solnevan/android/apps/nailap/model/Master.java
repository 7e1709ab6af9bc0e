/*
 * Holds master data lists from a response and flattens them into ContentValues rows for storage.
 * toContentValuesArray walks three trend lists first and then eleven regular lists, tagging each
 * row with a type string. A null list adds no rows. Every row has the same columns: regular items
 * get blank trend columns, and trend items get display order 0.
 */
package jp.co.solnevan.android.apps.nailap.model;

import android.content.ContentValues;

import java.util.ArrayList;

public final class Master {

	/**
	 * This array only fixes the element type for toArray. When no rows were added, this shared
	 * empty array itself is returned.
	 */
	private static final ContentValues[] EMPTY_VALUES = {};

	/**
	 * ネイル分類
	 */
	public Item[] areacategory;
	/**
	 *　国
	 */
	public Item[] country;
	/**
	 *　テイスト
	 */
	public Item[] taste;
	/**
	 *　色
	 */
	public Item[] color;
	/**
	 *　模様
	 */
	public Item[] design;
	/**
	 *　時期
	 */
	public Item[] season;
	/**
	 *　施術者
	 */
	public Item[] operator;
	/**
	 *　部位
	 */
	public Item[] parts;
	/**
	 *　ありがとう
	 */
	public Item[] thanks;
	/**
	 *　ジェルの種類
	 */
	public Item[] gel_type;
	/**
	 *　シーン
	 */
	public Item[] situation;
	/**
	 *　トレンド(show)
	 */
	public TrendItem[] trend_show;
	/**
	 *　トレンド(contribute)
	 */
	public TrendItem[] trend_contribute;
	/**
	 *　トレンド(fromAtoZ)
	 */
	public TrendItem[] trend_fromAtoZ;

	public String lastupdate;

	public static final class Item {
		public int id;
		public String japanese;
		public String english;
		public int order;
	}

	public static final class TrendItem {
		public int id;
		public String japanese;
		public String english;
		public String tag_type;
		public String icon_ja;
		public String icon_en;
	}

	private static void addItemValues(ArrayList<ContentValues> array, Item[] src, String type) {
		if (src == null) return;

		for (Item item : src) {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("code", item.id);
			values.put("japanese", item.japanese);
			values.put("english", item.english);
			// Blank strings are used instead of omitted keys so that regular rows have the same
			// column set as trend rows.
			values.put("tag_type", "");
			values.put("icon_ja", "");
			values.put("icon_en", "");
			values.put("display_order", item.order);
			array.add(values);
		}
	}

	private static void addTrendItemValues(ArrayList<ContentValues> array, TrendItem[] src, String type) {
		if (src == null) return;

		for (TrendItem item : src) {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("code", item.id);
			values.put("japanese", item.japanese);
			values.put("english", item.english);
			values.put("tag_type", item.tag_type);
			values.put("icon_ja", item.icon_ja);
			values.put("icon_en", item.icon_en);
			// TrendItem has no order field, so every trend row gets display order 0.
			values.put("display_order", 0);
			array.add(values);
		}
	}

	public ContentValues[] toContentValuesArray() {
		ArrayList<ContentValues> array = new ArrayList<ContentValues>();
		addTrendItemValues(array, trend_show, "trend_show");
		addTrendItemValues(array, trend_contribute, "trend_contribute");
		addTrendItemValues(array, trend_fromAtoZ, "trend_fromAtoZ");
		addItemValues(array, areacategory, "area_category");
		addItemValues(array, country, "country");
		// Some type strings differ from the field names; for example, taste is stored as 03_taste.
		// Anything reading these rows must match the exact strings used here.
		addItemValues(array, taste, "03_taste");
		addItemValues(array, color, "01_color");
		addItemValues(array, design, "02_design");
		addItemValues(array, season, "season");
		addItemValues(array, operator, "operator");
		addItemValues(array, parts, "parts");
		addItemValues(array, thanks, "thanks");
		addItemValues(array, gel_type, "gel_type");
		addItemValues(array, situation, "situation");

		return array.toArray(EMPTY_VALUES);
	}
}
