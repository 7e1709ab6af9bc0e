package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPGeoArea;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;

/**
 * Shared conversion and event helpers for the circle and polygon handlers.
 */
public class GeoAreaTaskBase {
    /**
     * convert {@link List<GeoAreaCoordinate>} to {@link List<Location>}
     * @param geoAreaID target geo-area ID.
     * @param coordinateList The {@link List<GeoAreaCoordinate>} object.
     * @return The {@link List<Location>} object.
     */
    protected static List<Location> toLocations(
            String geoAreaID, List<GeoAreaCoordinate> coordinateList) {
        // Never returns null: a null or empty list gives an empty list. Each Location uses the
        // geo-area ID as its provider name and carries only latitude and longitude.
        List<Location> locations = new ArrayList<>();

        if (coordinateList != null && coordinateList.size() > 0) {
            for (GeoAreaCoordinate coordinate : coordinateList) {
                Location location = new Location(geoAreaID);
                location.setLatitude(coordinate.latitude);
                location.setLongitude(coordinate.longitude);
                locations.add(location);
            }
        }

        return locations;
    }

    /**
     * Convert {@link List<GeoAreaTag>} to {@link List<PPGeoAreaTag>}
     * @param geoAreaTags The {@link List<GeoAreaTag>} object.
     * @return The {@link List<PPGeoAreaTag>} object.
     */
    protected static List<PPGeoAreaTag> toTags(List<GeoAreaTag> geoAreaTags) {
        // Never returns null. Numeric tag IDs become strings, e.g. 7 becomes "7".
        List<PPGeoAreaTag> tagList = new ArrayList<>();

        if (geoAreaTags != null && geoAreaTags.size() > 0) {
            for (GeoAreaTag tag : geoAreaTags) {
                tagList.add(new PPGeoAreaTag(String.valueOf(tag.id), tag.name));
            }
        }

        return tagList;
    }

    /**
     * Send enter geo-area event
     * @param context Application context.
     * @param geoAreaID target geo-area ID.
     * @param result result of enter
     */
    protected static void sendEnterNotification(
            Context context, String geoAreaID, PPGeoAreaResult result) {
        PPGeoArea geoArea = result.getPpGeoArea();
        // An AT event needs a built area, a non-null tag ID string, a name and a session ID. If
        // any is missing, nothing is sent.
        if (geoArea != null) {
            // An area whose tag list is null or empty gives null here, so it sends no AT event.
            String geoAreaTagIds = joinTagIds(geoArea.getTags());
            String dwellTime = String.valueOf(result.getDwellTime());
            if (geoAreaTagIds != null
                    && geoArea.getGeoAreaName() != null
                    && result.getGeoAreaSessionID() != null) {
                LocationEventSender.sendAt(
                        context,
                        geoAreaID,
                        geoArea.getGeoAreaName(),
                        geoAreaTagIds,
                        dwellTime,
                        result.getGeoAreaSessionID());
            }
        }
    }

    /**
     * Return joined ids of geo-area tag
     * @param tagList The {@link List<PPGeoAreaTag>} object.
     * @return joined tag ids
     */
    private static String joinTagIds(List<PPGeoAreaTag> tagList) {
        String tagIds = null;
        // Returns null for a null or empty list. Otherwise non-empty IDs are joined with "|", e.g.
        // "3", "", "7" gives "3|7". A list holding only empty IDs gives "", which still counts as
        // present.
        if (tagList != null && tagList.size() != 0) {
            StringBuilder builder = new StringBuilder("");
            for (PPGeoAreaTag tag : tagList) {
                String tagId = tag.getGeoAreaTagID();
                if (!TextUtils.isEmpty(tagId)) {
                    // The separator is added only after something has been appended, so skipped
                    // empty IDs never leave a leading "|".
                    if (TextUtils.isEmpty(builder.toString())) {
                        builder.append(tagId);
                    }else {
                        builder.append("|").append(tagId);
                    }
                }
            }
            tagIds = builder.toString();
        }

        return tagIds;
    }

    /**
     * Send leave geo-area event
     * @param context Application context.
     * @param geoAreaID target geo-area ID.
     * @param result result of leave
     */
    protected static void sendLeaveNotification(Context context,
                                                String geoAreaID,
                                                PPGeoAreaResult result) {
        List<PPGeoAreaTag> tagList = new ArrayList<>();
        // Without a built area the name stays "" but the tag list is empty. joinTagIds then gives
        // null, so no LEFT is sent.
        String geoAreaName = "";
        PPGeoArea geoArea = result.getPpGeoArea();
        if (geoArea != null) {
            tagList = geoArea.getTags();
            geoAreaName = geoArea.getGeoAreaName();
        }
        String geoAreaTagIds = joinTagIds(tagList);
        String dwellTime = String.valueOf(result.getDwellTime());
        if (geoAreaTagIds != null
                && geoAreaName != null
                && result.getGeoAreaSessionID() != null) {
            LocationEventSender.sendLeft(
                    context,
                    geoAreaID,
                    geoAreaName,
                    geoAreaTagIds,
                    dwellTime,
                    result.getGeoAreaSessionID());
        }
    }
}
