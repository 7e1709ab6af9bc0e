package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A beacon row keyed by its data id ("uuid_major_minor") with its tag links.
 */
public class Beacon {
    public String beaconDataId;
    public String beaconKey;
    public String name;
    public List<BeaconTag> linkData;
}
