package jp.evvetro.android.obfuscated.model;

/**
 * A row of the geo-area table of GeoAreaStore.
 */
public class GeoAreaRecord {
    public String geoAreaId;
    public String name;
    public double latitude;
    public double longitude;
}
