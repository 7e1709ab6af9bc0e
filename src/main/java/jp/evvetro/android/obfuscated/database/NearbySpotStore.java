/*
 * Loads geofence areas near a position and saves downloaded areas, splitting each area across
 * three providers from CheckerFactory: circles, tags and points. Reading starts from the points,
 * trims them to at most 90, then rebuilds one GeoArea per kept point from the circle and tag
 * providers. Saving writes the areas through the circle provider and flattens their tags and
 * points into string rows for the other two providers.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.obfuscated.factory.CheckerFactory;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.provider.GeoAreaCircleProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaPointProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaTagProvider;

public final class NearbySpotStore {
    /**
     * Returns null for a null context, a missing provider, no points, or no point left after
     * trimming. Otherwise it returns a list, which is empty when no circle matches.
     */
    public static List<GeoArea> getNearbyRecords(Context context, Location location) {
        if (context == null) {
            return null;
        }
        GeoAreaPointProvider pointProvider = CheckerFactory.pointProviderForRead(context);
        if (pointProvider == null) {
            return null;
        }
        List<GeoAreaCoordinate> coordinates;
        // Without a location every stored point is loaded; with one, the provider's getAround
        // picks the candidates.
        if (location == null) {
            coordinates = pointProvider.getAll(context);
        } else {
            coordinates = pointProvider.getAround(context, location.getLatitude(), location.getLongitude());
        }
        if (coordinates.size() == 0) {
            return null;
        }
        // At most 90 points are kept; with a known position, the nearest ones within 10 km
        if (90 < coordinates.size()) {
            List<GeoAreaCoordinate> nearest = new ArrayList<>(90);
            // A latitude or longitude of exactly 0.0 is treated as unknown, and the code falls
            // back to the first 90 points in provider order.
            if (location != null && 0.0d != location.getLatitude() && 0.0d != location.getLongitude()) {
                float[] results = new float[1];
                Map<GeoAreaCoordinate, Float> distances = new HashMap<>();
                for (GeoAreaCoordinate coordinate : coordinates) {
                    // distanceBetween writes the distance in meters into results[0], and the
                    // single-slot array is reused for each point.
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), coordinate.latitude, coordinate.longitude, results);
                    // This measures distance to the circle's edge, not its center. A point 10,500
                    // m away with a 600 m radius scores 9,900 and is kept, while one 10,500 m away
                    // with a 400 m radius scores 10,100 and is dropped.
                    float distance = results[0] - coordinate.radius;
                    if (!(distance > 10000.0f)) {
                        distances.put(coordinate, Float.valueOf(distance));
                    }
                }
                List<Map.Entry<GeoAreaCoordinate, Float>> sortedEntries = new ArrayList<>(distances.entrySet());
                // Sorted ascending by edge distance, so the nearest points are taken first; points
                // inside their own circle have negative values and sort ahead.
                Collections.sort(sortedEntries, new Comparator<Map.Entry<GeoAreaCoordinate, Float>>() {
                    @Override
                    public final int compare(Map.Entry<GeoAreaCoordinate, Float> x0, Map.Entry<GeoAreaCoordinate, Float> x1) {
                        return x0.getValue().compareTo(x1.getValue());
                    }
                });
                for (Map.Entry<GeoAreaCoordinate, Float> entry : sortedEntries) {
                    if (90 <= nearest.size()) {
                        break;
                    }
                    nearest.add(entry.getKey());
                }
                coordinates = nearest;
            } else if (90 < coordinates.size()) {
                coordinates = coordinates.subList(0, 90);
            }
            // Every point may lie beyond 10 km, leaving nothing to return.
            if (coordinates == null || coordinates.size() == 0) {
                return null;
            }
        }
        GeoAreaCircleProvider circleProvider = CheckerFactory.circleProviderForRead(context);
        GeoAreaTagProvider tagProvider = CheckerFactory.tagProviderForRead(context);
        if (circleProvider == null || tagProvider == null) {
            return null;
        }
        List<GeoArea> areas = new ArrayList<>();
        // An area with several kept points is looked up once per point, and each result carries
        // only that point. Points whose area is not found are skipped.
        for (GeoAreaCoordinate coordinate : coordinates) {
            GeoArea area = circleProvider.get(context, coordinate.areaId);
            if (area != null) {
                List<GeoAreaCoordinate> areaCoordinates = new ArrayList<>();
                areaCoordinates.add(coordinate);
                area.coordinates = areaCoordinates;
                area.tags = tagProvider.get(context, coordinate.areaId);
                areas.add(area);
            }
        }
        return areas;
    }

    /**
     * Returns false for a null context, a null or empty list, or a missing provider. Otherwise it
     * returns true only if all three saves report success, and the tag and point saves run even
     * when the circle save fails.
     */
    public static boolean saveNearbyRecords(Context context, List<GeoArea> list) {
        boolean z = false;
        if (!(context == null || list == null || list.size() == 0)) {
            GeoAreaCircleProvider circleProvider = CheckerFactory.circleProviderForWrite(context);
            if (circleProvider == null) {
                return false;
            }
            // Circles are saved before the other providers are checked, so a missing tag or point
            // provider returns false after the circles have already been written.
            boolean areasSaved = circleProvider.save(context, list);
            GeoAreaTagProvider tagProvider = CheckerFactory.tagProviderForWrite(context);
            GeoAreaPointProvider pointProvider = CheckerFactory.pointProviderForWrite(context);
            if (tagProvider == null || pointProvider == null) {
                return false;
            }
            List<List<String>> tagRows = new ArrayList<>();
            List<List<String>> pointRows = new ArrayList<>();
            for (GeoArea geoArea : list) {
                for (GeoAreaTag geoAreaTag : geoArea.tags) {
                    List<String> row = new ArrayList<>();
                    row.add(String.valueOf(geoAreaTag.areaId));
                    row.add(String.valueOf(geoAreaTag.name));
                    row.add(String.valueOf(geoAreaTag.value));
                    // Tag rows are areaId, name, value and a trailing "1"; point rows below follow
                    // the same pattern with latitude, longitude and radius.
                    row.add("1");
                    tagRows.add(row);
                }
                for (GeoAreaCoordinate geoAreaCoordinate : geoArea.coordinates) {
                    List<String> row = new ArrayList<>();
                    row.add(String.valueOf(geoAreaCoordinate.areaId));
                    row.add(String.valueOf(geoAreaCoordinate.name));
                    row.add(String.valueOf(geoAreaCoordinate.latitude));
                    row.add(String.valueOf(geoAreaCoordinate.longitude));
                    row.add(String.valueOf(geoAreaCoordinate.radius));
                    row.add("1");
                    pointRows.add(row);
                }
            }
            boolean tagsSaved = tagProvider.save(context, tagRows);
            tagRows.clear();
            boolean pointsSaved = pointProvider.save(context, pointRows);
            pointRows.clear();
            if (areasSaved && tagsSaved && pointsSaved) {
                z = true;
            }
        }
        return z;
    }
}
