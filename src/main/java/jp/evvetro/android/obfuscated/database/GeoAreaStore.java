/*
 * Static helpers that run each geo-area database operation inside a BlockingTask: fetch the
 * DatabaseHelper singleton for the given Context, then hand a readable or writable SQLiteDatabase
 * to a new GeoAreaDao or GeoAreaTagDao. Every task body follows one pattern. A missing helper
 * yields a neutral value (0, false or null), and any exception is logged through Logger.e() and
 * rethrown. The boolean and count methods cast task.execute()'s result and map null to false or 0.
 * Saving areas also deletes the tag rows of each saved id, and tags can be cleared on their own;
 * no state is kept between calls.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.dao.GeoAreaDao;
import jp.evvetro.android.obfuscated.dao.GeoAreaTagDao;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.model.GeoAreaRecord;
import jp.evvetro.android.obfuscated.storage.DatabaseHelper;
import jp.evvetro.android.obfuscated.task.BlockingTask;

public final class GeoAreaStore {
    /**
     * Counts areas inside ranges built around a point. The first latitude and longitude arguments
     * act as the center, and the second pair as offsets subtracted from and added to it, giving
     * (low, high) pairs that GeoAreaDao.countInRanges receives. E.g. latitude center 35 with
     * offset 1 gives lowerBound 34, hence the range (34, 35), then upperBound 36, hence the range
     * (35, 36).
     */
    public static long countGeoAreasInBounds(final Context context, final double southWestLat, final double southWestLon, final double northEastLat, final double northEastLon){
        // Latitude and longitude ranges around the given point; longitude ranges wrap at +-180.
        final List<Pair<Double, Double>> latRanges = new ArrayList<Pair<Double, Double>>();
        double lowerBound = southWestLat - northEastLat;
        double upperBound;
        if(lowerBound < -90.0){
            Pair latRange = new Pair<Double, Double>(-90.0, -180.0 - lowerBound);
            latRanges.add(latRange);
            Pair latRange2 = new Pair<Double, Double>(-90.0, southWestLat);
            latRanges.add(latRange2);
        } else {
            Pair latRange = new Pair<Double, Double>(lowerBound, southWestLat);
            latRanges.add(latRange);
        }

        upperBound = southWestLat + northEastLat;
        if(southWestLat > 90.0){
            Pair latRange = new Pair<Double, Double>(southWestLat, 90.0);
            latRanges.add(latRange);
            latRange = new Pair<Double, Double>(180.0 - southWestLat, 90.0);
            latRanges.add(latRange);
        } else {
            Pair latRange = new Pair<Double, Double>(southWestLat, upperBound);
            latRanges.add(latRange);
        }
        // Each longitude range is also a (low, high) pair; a span that crosses the +-180 meridian
        // is split into two pairs so that neither one wraps.
        final List<Pair<Double, Double>> lngRanges = new ArrayList<Pair<Double, Double>>();
        lowerBound = southWestLon - northEastLon;
        // Below -180 the lower side wraps to the eastern end: center -170 with offset 20 gives
        // lowerBound -190, so (170, 180) and (-180, -170) are both added.
        if(lowerBound < -180.0){
            Pair lngRange = new Pair<Double, Double>(lowerBound + 360.0, 180.0);
            lngRanges.add(lngRange);
            lngRange = new Pair<Double, Double>(-180.0, southWestLon);
            lngRanges.add(lngRange);
        } else {
            Pair lngRange = new Pair<Double, Double>(lowerBound, southWestLon);
            lngRanges.add(lngRange);
        }
        upperBound = southWestLon + northEastLon;
        // Above +180 the upper side wraps to the western end: center 170 with offset 20 gives
        // upperBound 190, so (-180, 10) and (170, 180) are added next to the lower range (150,
        // 170).
        if(upperBound > 180.0){
            Pair lngRange = new Pair<Double, Double>(-180.0, upperBound - 360.0);
            lngRanges.add(lngRange);
            lngRange = new Pair<Double, Double>(southWestLon, 180.0);
            lngRanges.add(lngRange);
        } else {
            Pair lngRange = new Pair<Double, Double>(southWestLon, upperBound);
            lngRanges.add(lngRange);
        }
        // Both range lists are final so the anonymous task can capture them; they are fully built
        // before the task is created.
        BlockingTask task = new BlockingTask() {
            @Override
            public final Object compute() {
                try{
                    DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    // Without a helper there is no database to query, and the count is reported as
                    // zero rather than as an error.
                    if(helper == null){
                        return 0L;
                    } else {
                        SQLiteDatabase db = helper.getReadableDatabase();
                        return new GeoAreaDao(db).countInRanges(latRanges, lngRanges);
                    }
                } catch(Exception e){
                    // Logged and rethrown, so inside compute() a query failure is not turned into
                    // a zero count.
                    Logger.e();
                    throw e;
                }
            }
        };
        // A null result from execute() is reported as 0, the same value as when no helper exists.
        Long count = (Long) task.execute();
        if(count != null){
            return count.longValue();
        }
        else {
            return 0;
        }
    }

    /**
     * Looks up one tag value through GeoAreaTagDao.findValueByKey. A null key or null Context
     * returns null without touching the database, and a missing helper also gives null.
     */
    public static String loadStringByKey(final Context context, final String key){
        if(key != null){
            if(context != null){
                BlockingTask task = new BlockingTask(){
                    @Override
                    public final Object compute(){
                        try{
                            DatabaseHelper helper = DatabaseHelper.getInstance(context);
                            if(helper == null){
                                return null;
                            } else{
                                SQLiteDatabase db = helper.getReadableDatabase();
                                return new GeoAreaTagDao(db).findValueByKey(key);
                            }
                        } catch(Exception e){
                            Logger.e();
                            throw e;
                        }
                    }
                };
                return (String) task.execute();
            }
        }
        return null;
    }

    /**
     * Reports whether the geo-area table has any rows through GeoAreaDao.hasRecords; a missing
     * helper and a null task result both read as false.
     */
    public static boolean hasGeoAreas(final Context context){
        BlockingTask task = new BlockingTask(){
            @Override
            public final Object compute(){
                try{
                    DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if(helper == null){
                        return false;
                    } else {
                        SQLiteDatabase db = helper.getReadableDatabase();
                        return new GeoAreaDao(db).hasRecords();
                    }
                } catch(Exception e){
                    Logger.e();
                    throw e;
                }
            }
        };
        Boolean hasGeoAreas = (Boolean) task.execute();
        if(hasGeoAreas != null && hasGeoAreas.booleanValue() != false){
            return true;
        }

        return false;
    }

    /**
     * Inserts the given records, then deletes the tag rows keyed by each record's geoAreaId. A
     * null Context, a null list or an empty list returns false without opening the database.
     */
    public static boolean saveGeoAreas(final Context context, final List<GeoAreaRecord> geoAreas){
        if(context != null){
            if(geoAreas != null){
                if(geoAreas.size() != 0){
                    BlockingTask task = new BlockingTask() {
                        @Override
                        public final Object compute(){
                            try{
                                Boolean isSuccess = false;
                                DatabaseHelper helper = DatabaseHelper.getInstance(context);
                                if(helper == null){
                                    return isSuccess;
                                } else {
                                    // A writable handle is required because both the insert and
                                    // the tag deletes modify data.
                                    SQLiteDatabase db = helper.getWritableDatabase();
                                    // The insert runs before the tag deletes; if it throws, no tag
                                    // rows are removed and the exception is rethrown.
                                    new GeoAreaDao(db).insertAll(geoAreas);
                                    // A new GeoAreaTagDao is made for each record, so a repeated
                                    // geoAreaId in the list issues the same delete twice.
                                    for(GeoAreaRecord area: geoAreas){
                                        new GeoAreaTagDao(db).deleteByGeoAreaId(area.geoAreaId);
                                    }
                                    isSuccess = true;
                                    return isSuccess;
                                }
                            } catch(Exception e){
                                Logger.e();
                                throw e;
                            }
                        }
                    };
                    // True only when compute() returned TRUE; a null result counts as failure.
                    Boolean saved = (Boolean) task.execute();
                    if(saved != null && saved.booleanValue() != false){
                        return true;
                    } else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Deletes all area rows through GeoAreaDao.deleteAll. This method never calls GeoAreaTagDao;
     * clearGeoAreaTags does that.
     */
    public static boolean deleteAllGeoAreas(final Context context){
        BlockingTask task = new BlockingTask() {
            @Override
            public final Object compute(){
                try{
                    Boolean success = false;
                    DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if(helper == null){
                        return success;
                    } else {
                        SQLiteDatabase db = helper.getWritableDatabase();
                        GeoAreaDao geoDao = new GeoAreaDao(db);
                        geoDao.deleteAll();
                        success = true;
                        return success;
                    }
                }
                catch(SQLException e){
                    Logger.e();
                    throw e;
                }
                catch(Exception e){
                    Logger.e();
                    throw e;
                }
            }
        };
        Boolean saved = (Boolean) task.execute();
        if(saved != null && saved.booleanValue() != false){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the map built by GeoAreaDao.findByIds. A null ids list or null Context gives null,
     * and so does a missing helper. An empty ids list gives a new empty map without a query.
     */
    public static HashMap<String, GeoAreaRecord> loadGeoAreasByIds(final Context context, final List<String> ids){
        if(ids != null){
            if(context != null){
                if(ids.size() != 0){
                    BlockingTask task = new BlockingTask() {
                        @Override
                        public final Object compute(){
                            try{
                                // This empty map is only a placeholder: it is replaced by the DAO
                                // result, or discarded when no helper exists.
                                HashMap<String, GeoAreaRecord> areas = new HashMap<String, GeoAreaRecord>();
                                DatabaseHelper helper = DatabaseHelper.getInstance(context);
                                if(helper == null){
                                    return null;
                                } else {
                                    SQLiteDatabase db = helper.getReadableDatabase();
                                    areas = new GeoAreaDao(db).findByIds(ids);
                                    return areas;
                                }
                            } catch(Exception e){
                                Logger.e();
                                throw e;
                            }
                        }
                    };
                    // Unchecked cast back from Object; the element types are fixed by the typed
                    // assignment inside compute().
                    return (HashMap) task.execute();
                }
                else {
                    return new HashMap<String, GeoAreaRecord>();
                }
            }
            else {
                return null;
            }
        } else {
            return null;
        }
    
    }

    /**
     * Same null, empty and missing-helper contract as loadGeoAreasByIds, but the lookup goes
     * through GeoAreaDao.findByNames.
     */
    public static HashMap<String, GeoAreaRecord> loadGeoAreasByNames(final Context context, final List<String> names){
        if(names != null){
            if(context != null){
                if(names.size() != 0){
                    BlockingTask task = new BlockingTask() {
                        @Override
                        public final Object compute(){
                            try{
                                HashMap<String, GeoAreaRecord> areas = new HashMap<String, GeoAreaRecord>();
                                DatabaseHelper helper = DatabaseHelper.getInstance(context);
                                if(helper == null){
                                    return null;
                                } else {
                                    SQLiteDatabase db = helper.getReadableDatabase();
                                    areas = new GeoAreaDao(db).findByNames(names);
                                    return areas;
                                }
                            } catch(Exception e){
                                Logger.e();
                                throw e;
                            }
                        }
                    };
                    return (HashMap) task.execute();
                }
                else {
                    return new HashMap<String, GeoAreaRecord>();
                }
            }
            else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Removes every tag row via GeoAreaTagDao.deleteAll and leaves area rows alone; returns false
     * when no helper exists or the task result is null.
     */
    public static boolean clearGeoAreaTags(final Context context){
        BlockingTask task = new BlockingTask() {
            @Override
            public final Object compute(){
                try{
                    Boolean success = false;
                    DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if(helper == null){
                        return success;
                    } else {
                        SQLiteDatabase db = helper.getWritableDatabase();
                        new GeoAreaTagDao(db).deleteAll();
                        success = true;
                        return success;
                    }
                } catch(Exception e){
                    Logger.e();
                    throw e;
                }
            }
        };
        Boolean saved = (Boolean) task.execute();
        if(saved != null && saved.booleanValue() != false){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Total row count from GeoAreaDao.count. The Long 0 set inside the task is returned only when
     * no helper exists.
     */
    public static long countGeoAreas(final Context context){
        BlockingTask task = new BlockingTask() {
            @Override
            public final Object compute(){
                try{
                    Long count = 0L;
                    DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if(helper == null){
                        return count;
                    } else {
                        SQLiteDatabase db = helper.getReadableDatabase();
                        GeoAreaDao geoDao = new GeoAreaDao(db);
                        return geoDao.count();
                    }
                } catch(Exception e){
                    Logger.e();
                    throw e;
                }
            }
        };
        // A null task result maps to 0.
        Long count = (Long) task.execute();
        if(count != null){
            return count.longValue();
        }
        else {
            return 0;
        }
    }
}
