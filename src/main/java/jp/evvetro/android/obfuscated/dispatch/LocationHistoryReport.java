/*
 * Builds a location history report. The caller's location string and coordinate-type code are
 * stored at construction and sent as loc and point, alongside a history action and the current
 * timezone offset.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

import jp.evvetro.android.obfuscated.file.DateUtils;

public final class LocationHistoryReport extends BaseReport {

   // ユーザの緯度経度コード
   private String location;

   // 座標タイプ
   private String point;
   
   /**
    * イベントレポートクラスコンストラクタ
    *
    * @param context        コンテキスト
    * @param location 位置情報
    * @param point    座標系コード
    */
   public LocationHistoryReport(Context context, String location,
                           String point) {
      super(context);
      this.location = location;
      this.point = point;
   }
   
   @Override
   protected final void addParams() {
      builder.appendQueryParameter("cp_act", "history");
      builder.appendQueryParameter("loc", location);
      // The offset is read at the first getUrl() call, whereas cp_date and cp_time were fixed when
      // the report was built.
      builder.appendQueryParameter("tz", DateUtils.currentTimezoneOffset());
      builder.appendQueryParameter("point", point);
   }

   @Override
   protected final String getType() {
      return "location";
   }
}
