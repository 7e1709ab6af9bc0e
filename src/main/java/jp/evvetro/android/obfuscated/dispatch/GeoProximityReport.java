/*
 * Builds a geo_proximity report URL that adds a fixed servicestart_geo value, the OS version and
 * the device model to the common parameters.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

import jp.evvetro.android.obfuscated.file.DeviceInfo;

public final class GeoProximityReport extends BaseReport {
   public GeoProximityReport(Context context) {
      super(context);
   }

   @Override
   protected final void addParams() {
      builder.appendQueryParameter("cp_proximity", "servicestart_geo");
      builder.appendQueryParameter("cp_os", DeviceInfo.getOsVersion());
      builder.appendQueryParameter("cp_ter", DeviceInfo.getDeviceModel());
   }

   @Override
   protected final String getType() {
      return "geo_proximity";
   }
}
