package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A geo-area (id in BaseEntity.id) with its tags and points. Shape type 2 is a polygon whose
 * outline box is given by the south-west and north-east corners; other shapes are circles.
 */
public class GeoArea extends BaseEntity {
    private static final long serialVersionUID = 1L;

    public String name;
    public int areaType;
    public int shapeType;
    public double southWestLat;
    public double southWestLon;
    public double northEastLat;
    public double northEastLon;
    public List<GeoAreaTag> tags;
    public List<GeoAreaCoordinate> coordinates;
}
