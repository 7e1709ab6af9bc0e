/*
 * Persists geo-area sessions as one JSON object per line in two files under the app's session
 * directory: plain sessions in pp_geo_session.txt and polygon sessions in
 * pp_geo_polygon_session.txt. Writers build a flat string map of ids plus start and last-update
 * times in yyyy/MM/dd HH:mm:ss.SSS form and pass the NumberUtils.toJson result to FileUtils.
 * Polygon sessions also nest the whole GeoArea, with its tags and coordinates, as a JSON string
 * under geo_polygon_area_list. Readers find a line by the text geo_area_id":"<id>" and parse it
 * with mirror-image methods, so the key names in each build/serialize and parse pair must stay
 * identical.
 */
package jp.evvetro.android.obfuscated.session;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.FileUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.NumberUtils;
import jp.evvetro.android.obfuscated.model.BaseEntity;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeoSessionStore {
    /**
     * Flat map for a plain session; parseGeoSession reads these key names, and loadGeoSession's
     * search text expects the geo_area_id key.
     */
    private static String buildGeoAreaSessionJson(String geoAreaId, String sessionId, String startTime, String lastUpdateTime){
        Map<String, String> m = new HashMap<String, String>();
        m.put("geo_area_id", geoAreaId);
        m.put("geo_area_session_id", sessionId);
        m.put("geo_area_start_time", startTime);
        m.put("geo_area_last_update_time", lastUpdateTime);
        return NumberUtils.toJson(m);
    }

    /**
     * Adds geo_polygon_area_list, whose value is already a JSON string. The area therefore sits as
     * a string inside the outer object, and parseGeoPolygonSession parses it a second time.
     */
    private static String buildGeoPolygonSessionJson(String geoAreaId, String sessionId, String startTime, String lastUpdateTime, String geoPolygonAreaList){
        Map<String, String> m = new HashMap<String, String>();
        m.put("geo_area_id", geoAreaId);
        m.put("geo_area_session_id", sessionId);
        m.put("geo_area_start_time", startTime);
        m.put("geo_area_last_update_time", lastUpdateTime);
        m.put("geo_polygon_area_list", geoPolygonAreaList);
        return NumberUtils.toJson(m);
   }

   /**
    * Builds the nested JSON for one GeoArea: its own fields, then a geoAreaTags array and a
    * geoAreaLocations array, with every element carrying the shared BaseEntity fields. Returns
    * null for a null area or on JSONException. area.tags and area.coordinates must be non-null,
    * since only JSONException is caught.
    */
   private static String serializeGeoPolygonArea(GeoArea area){
       String result = null;

       if(area != null){
          try{
             JSONObject areaObject = new JSONObject();
             areaObject.put("geoAreaID", area.id);
             areaObject.put("geoAreaName", area.name);
             areaObject.put("southWestLat", area.southWestLat);
             areaObject.put("southWestLon", area.southWestLon);
             areaObject.put("northEastLat", area.northEastLat);
             areaObject.put("northEastLon", area.northEastLon);
             areaObject.put("shapeType", area.shapeType);
             areaObject.put("areaType", area.areaType);
             writeBaseFields(areaObject, area);
             JSONArray tags = new JSONArray();

             for(GeoAreaTag tag : area.tags) {
                JSONObject tagObject = new JSONObject();
                tagObject.put("geoAreaID", tag.areaId);
                // tag.value is written under geoAreaTagID, and parseGeoPolygonArea reads that key
                // back into value.
                tagObject.put("geoAreaTagID", tag.value);
                tagObject.put("geoAreaTagName", tag.name);
                writeBaseFields(tagObject, tag);
                tags.put(tagObject);
             }

             areaObject.put("geoAreaTags", tags);
             JSONArray locations = new JSONArray();

             for(GeoAreaCoordinate location : area.coordinates) {
                JSONObject locationObject = new JSONObject();
                locationObject.put("geoAreaID", location.areaId);
                locationObject.put("num", location.num);
                locationObject.put("geoAreaLatitude", location.latitude);
                locationObject.put("geoAreaLongitude", location.longitude);
                locationObject.put("geoAreaRadius", location.radius);
                writeBaseFields(locationObject, location);
                locations.put(locationObject);
             }

             areaObject.put("geoAreaLocations", locations);
             result = areaObject.toString();
          } catch(JSONException e) {
             e.printStackTrace();
             result = null;
          }
        }

       return result;
   }

   /**
    * Reads every line of the polygon file; a null read gives a null list. parseGeoPolygonSession
    * returns null only for a null line, so a malformed line still adds a partly filled session.
    */
   public static List<GeoPolygonSession> loadAllGeoPolygonSessions(Context context){
      List<String> lines = FileUtils.readLines("pp_geo_polygon_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"));
      List<GeoPolygonSession> sessions = null;

       if(lines != null){
          sessions = new ArrayList<GeoPolygonSession>();
          for(String line : lines){
              GeoPolygonSession session = parseGeoPolygonSession(line);
              if(session != null){
                  sessions.add(session);
              }
          }
       }
       return sessions;
   }

   public static GeoAreaSessionRecord loadGeoSession(Context context, String geoAreaId){
       // The search text has no space after the colon, so it matches only a stored line written
       // with exactly that spelling of key and quoted id.
       String targetString = FileUtils.readFirstMatchingLine(context, "pp_geo_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"), "geo_area_id\":\"" + geoAreaId + "\"");
       return parseGeoSession(targetString);
   }

   /**
    * The record is created before parsing, so any non-null input yields a non-null session. A
    * failure stops at the failing key, leaves the later setters uncalled, and is logged via
    * Logger.d().
    */
   private static GeoAreaSessionRecord parseGeoSession(String json){
       GeoAreaSessionRecord session = null;
       if(json != null){
           session = new GeoAreaSessionRecord();
           try{
               JSONObject sessionObject = new JSONObject(json);
               session.setGeoAreaId(sessionObject.getString("geo_area_id"));
               session.setSessionId(sessionObject.getString("geo_area_session_id"));
               session.setLastUpdateTime(sessionObject.getString("geo_area_last_update_time"));
               session.setStartTime(sessionObject.getString("geo_area_start_time"));
           } catch(Exception e){
               Logger.d();
           }
       }
       return session;
   }

   public static void saveGeoSessionAt(Context context, String areaId, String sessionId, Date timestamp){
       if(areaId != null && sessionId != null){
           // Start time and last-update time both get the given timestamp, so a newly written
           // session begins with equal times.
           String time = DateUtils.formatDate(timestamp, "yyyy/MM/dd HH:mm:ss.SSS");
           String json = buildGeoAreaSessionJson(areaId, sessionId, time, time);
           FileUtils.writeLine(context, "pp_geo_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"), json, true);
       }
   }

   public static void saveGeoPolygonSessionAt(Context context, String geoAreaId, String sessionId, Date timestamp, GeoArea area){
       if(geoAreaId != null && sessionId != null && area != null){
           String formattedTime = DateUtils.formatDate(timestamp, "yyyy/MM/dd HH:mm:ss.SSS");
           // A null area is rejected above, so the list value here is null only if serialization
           // itself fails.
           String json = buildGeoPolygonSessionJson(geoAreaId, sessionId, formattedTime, formattedTime, serializeGeoPolygonArea(area));
           FileUtils.writeLine(context, "pp_geo_polygon_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"), json, true);
       }
   }

   /**
    * Passes the session id to replaceLinesContaining with a rebuilt line that keeps the stored
    * start time and stamps the last update with the current time.
    */
   public static void saveGeoPolygonSession(Context context, GeoPolygonSession session){
       if(context != null && session != null){
           String now = DateUtils.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS");
           String json = buildGeoPolygonSessionJson(session.getGeoAreaId(), session.getSessionId(), session.getStartTime(), now, serializeGeoPolygonArea(((GeoPolygonSession)session).getArea()));
           FileUtils.replaceLinesContaining(context, "pp_geo_polygon_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"), session.getSessionId(), json);
       }
   }

   /**
    * Same rebuild as saveGeoPolygonSession, for the plain session file and without an area.
    */
   public static void saveGeoSession(Context context, GeoAreaSessionRecord session){
       if(context != null && session != null){
           String now = DateUtils.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS");
           String json = buildGeoAreaSessionJson(session.getGeoAreaId(), session.getSessionId(), session.getStartTime(), now);
           FileUtils.replaceLinesContaining(context, "pp_geo_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"), session.getSessionId(), json);
       }
   }

   /**
    * Writes the five BaseEntity fields shared by areas, tags and coordinates. A JSONException
    * stops at the failing key and is only printed, so the object may keep just the fields written
    * before it.
    */
   private static void writeBaseFields(JSONObject object, BaseEntity entity){
      try {
         object.put("id", entity.id);
         object.put("created", entity.created);
         object.put("modified", entity.modified);
         object.put("ngFlag", entity.ngFlag);
         object.put("updateClass", entity.updateClass);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * Mirror of writeBaseFields: id and ngFlag are read as ints and the rest as strings, in the
    * same order. A missing or mistyped key leaves that field and every field after it unchanged.
    */
   private static void readBaseFields(BaseEntity entity, JSONObject object){
      try {
         entity.id = object.getInt("id");
         entity.created = object.getString("created");
         entity.modified = object.getString("modified");
         entity.ngFlag = object.getInt("ngFlag");
         entity.updateClass = object.getString("updateClass");
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * Same lookup as loadGeoSession, run against the polygon file; a null line from the search
    * gives a null session.
    */
   public static GeoPolygonSession loadGeoPolygonSession(Context context, String geoAreaId) {
      String targetString = FileUtils.readFirstMatchingLine(context, "pp_geo_polygon_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"), "geo_area_id\":\"" + geoAreaId + "\"");
      return parseGeoPolygonSession(targetString);
   }

   private static GeoPolygonSession parseGeoPolygonSession(String json) {
      GeoPolygonSession session = null;
      if (json != null) {
         session = new GeoPolygonSession();

         try {
            JSONObject sessionObject = new JSONObject(json);
            session.setGeoAreaId(sessionObject.getString("geo_area_id"));
            session.setSessionId(sessionObject.getString("geo_area_session_id"));
            session.setLastUpdateTime(sessionObject.getString("geo_area_last_update_time"));
            session.setStartTime(sessionObject.getString("geo_area_start_time"));
            // A line without geo_polygon_area_list keeps the null area instead of failing the
            // parse.
            if (sessionObject.has("geo_polygon_area_list")) {
               session.setArea(parseGeoPolygonArea(sessionObject.getString("geo_polygon_area_list")));
            }
         } catch (Exception e) {
            Logger.d();
         }
      }

      return session;
   }

   /**
    * Deletes both session files outright, unlike the per-id deletes, which only edit lines.
    */
   public static void clearGeoSessions(Context context) {
      String sessionDir = FileUtils.getAppFilePath(context, "/files/ppsdk2/session/");
      FileUtils.deleteFile(context, "pp_geo_session.txt", sessionDir);
      FileUtils.deleteFile(context, "pp_geo_polygon_session.txt", sessionDir);
   }

   /**
    * Rebuilds a GeoArea from serializeGeoPolygonArea's format. A JSONException is printed and
    * leaves a partly filled area. Tags and coordinates are assigned only after their loops finish,
    * so a failure inside a loop leaves those fields as the new GeoArea had them.
    */
   private static GeoArea parseGeoPolygonArea(String json) {
      GeoArea area = null;
      if (json != null) {
         area = new GeoArea();

         try {
            JSONObject areaObj = new JSONObject(json);
            area.id = areaObj.getInt("geoAreaID");
            area.name = areaObj.getString("geoAreaName");
            area.southWestLat = areaObj.getDouble("southWestLat");
            area.southWestLon = areaObj.getDouble("southWestLon");
            area.northEastLat = areaObj.getDouble("northEastLat");
            area.northEastLon = areaObj.getDouble("northEastLon");
            area.shapeType = areaObj.getInt("shapeType");
            area.areaType = areaObj.getInt("areaType");
            readBaseFields(area, areaObj);
            JSONArray tags = areaObj.getJSONArray("geoAreaTags");
            List<GeoAreaTag> geoAreaTags = new ArrayList<>();

            for(int i = 0; i < tags.length(); ++i) {
               // An array element that is not a JSONObject throws ClassCastException, which is not
               // caught here and reaches the caller.
               JSONObject tagObj = (JSONObject)tags.get(i);
               GeoAreaTag tag = new GeoAreaTag();
               tag.areaId = tagObj.getInt("geoAreaID");
               tag.value = tagObj.getString("geoAreaTagID");
               tag.name = tagObj.getString("geoAreaTagName");
               readBaseFields(tag, tagObj);
               geoAreaTags.add(tag);
            }

            area.tags = geoAreaTags;
            JSONArray coordinates = areaObj.getJSONArray("geoAreaLocations");
            List<GeoAreaCoordinate> geoAreaCoordinates = new ArrayList<>();

            for(int i = 0; i < coordinates.length(); ++i) {
               JSONObject coordinateObj = (JSONObject)coordinates.get(i);
               GeoAreaCoordinate coordinate = new GeoAreaCoordinate();
               coordinate.areaId = coordinateObj.getInt("geoAreaID");
               coordinate.num = coordinateObj.getInt("num");
               coordinate.latitude = coordinateObj.getDouble("geoAreaLatitude");
               coordinate.longitude = coordinateObj.getDouble("geoAreaLongitude");
               coordinate.radius = coordinateObj.getInt("geoAreaRadius");
               readBaseFields(coordinate, coordinateObj);
               geoAreaCoordinates.add(coordinate);
            }

            area.coordinates = geoAreaCoordinates;
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return area;
   }

   /**
    * The match text is the bare geoAreaId, not the geo_area_id":"<id>" form that the lookups use.
    */
   public static void deleteGeoSession(Context context, String geoAreaId) {
      FileUtils.removeLinesContaining(context, "pp_geo_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"), geoAreaId);
   }

   /**
    * Same bare-id match as deleteGeoSession, applied to the polygon session file.
    */
   public static void deleteGeoPolygonSession(Context context, String geoAreaId) {
      FileUtils.removeLinesContaining(context, "pp_geo_polygon_session.txt", FileUtils.getAppFilePath(context, "/files/ppsdk2/session/"), geoAreaId);
   }
}
