package jp.evvetro.android.obfuscated.model;

/**
 * A link between a beacon and one of its tags; type "i" is an iBeacon.
 */
public class BeaconTag {
    public String beaconId;
    public String tagId;
    public String tagName;
    public String type;
}
