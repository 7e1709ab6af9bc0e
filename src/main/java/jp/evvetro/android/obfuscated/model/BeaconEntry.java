/*
 * Holds one beacon of the beacon list: uuid, major and minor identify it, alongside a name,
 * property, position and tag links.
 */
package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A beacon from the beacon list.
 */
public class BeaconEntry {
    public String uuid;
    public String name;
    public String property;
    public int major;
    public int minor;
    public double latitude;
    public double longitude;
    public List<BeaconTag> tags;
}
