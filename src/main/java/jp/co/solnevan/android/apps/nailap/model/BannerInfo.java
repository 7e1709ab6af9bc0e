/*
 * Holds a banner response as public fields: status, type and error text, plus an array of items.
 * Each item has images, app and link per platform, an action type and optional values.
 */
package jp.co.solnevan.android.apps.nailap.model;

public final class BannerInfo {

	public String status;
	public String type;
	public String error_info;
	public Item[] banner_info;

	public static final class Item {
		public String banner_id;
		public String banner_name;
		public String img_1;
		public String img_2;
		public String img_3;
		public String img_4;
		public String img_5;
		public String iPhone_App;
		public String iPhone_URL;
		public String Android_App;
		public String Android_URL;
		public long action_type;
		public String optional_1;
		public String optional_2;
		public String optional_3;
		public String optional_4;
		public String optional_5;
		public String optional_6;
		public String optional_7;
		public String optional_8;
	}

}
