package jp.evvetro.android.obfuscated.model;

/**
 * A tag of a geo-area: id (BaseEntity.id, also kept as text in value) and name.
 */
public class GeoAreaTag extends BaseEntity {
    private static final long serialVersionUID = 1L;

    public int areaId;
    public String name;
    public String value;
}
