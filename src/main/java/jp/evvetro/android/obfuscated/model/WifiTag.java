package jp.evvetro.android.obfuscated.model;

/**
 * A link between a Wi-Fi spot and one of its tags.
 */
public class WifiTag {
    public String wifiId;
    public String tagId;
    public String tagName;
}
