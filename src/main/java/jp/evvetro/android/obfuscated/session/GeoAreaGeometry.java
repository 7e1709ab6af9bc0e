package jp.evvetro.android.obfuscated.session;

import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;

/**
 * Point-in-polygon test on latitude/longitude, the polygon given by its vertices in order.
 */
public final class GeoAreaGeometry {
    /**
     * Ray casting along the latitude axis. A null or short vertex list, or a null location, is
     * never inside. The ring may be given closed (first vertex repeated) or open.
     */
    public static boolean containsLocation(List<GeoAreaCoordinate> vertices, Location location) {
        if (vertices == null || vertices.size() < 3 || location == null) {
            return false;
        }
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        boolean inside = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            GeoAreaCoordinate a = vertices.get(i);
            GeoAreaCoordinate b = vertices.get(j);
            if ((a.latitude > lat) != (b.latitude > lat)
                    && lon < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
