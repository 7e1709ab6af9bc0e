/*
 * Geo-area session record that also carries the GeoArea restored from a polygon session line.
 */
package jp.evvetro.android.obfuscated.session;

import jp.evvetro.android.obfuscated.model.GeoArea;

public final class GeoPolygonSession extends GeoAreaSessionRecord {
   private GeoArea area;

   public final GeoArea getArea() {
      return this.area;
   }

   public final void setArea(GeoArea area) {
      this.area = area;
   }
}
