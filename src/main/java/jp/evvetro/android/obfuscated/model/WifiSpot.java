package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * A Wi-Fi spot from the Wi-Fi list.
 */
public class WifiSpot {
    public String id;
    public String wifiUuid;
    public String bssid;
    public String name;
    public String latitude;
    public String longitude;
    public String visibility;
    public List<WifiTag> tags;
}
