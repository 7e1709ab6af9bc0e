package jp.evvetro.android.obfuscated.model;

/**
 * One point of a geo-area: the centre of a circle or a vertex (number num) of a polygon.
 */
public class GeoAreaCoordinate extends BaseEntity {
    private static final long serialVersionUID = 1L;

    public int areaId;
    public String name;
    public int num;
    public double latitude;
    public double longitude;
    public int radius;
}
