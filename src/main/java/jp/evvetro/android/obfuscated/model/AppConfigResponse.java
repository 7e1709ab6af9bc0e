/*
 * Wraps a map of config fields held as text and reads them as a string, as numbers or as a flag.
 */
package jp.evvetro.android.obfuscated.model;

import java.util.HashMap;

/**
 * The fields of app_config.json: status_code, created, geoarea_detect_limit and
 * geoarea_polygon_enable.
 */
public class AppConfigResponse {
    private final HashMap<String, String> fields;

    public AppConfigResponse(HashMap<String, String> fields) {
        this.fields = fields;
    }

    private int getInt(String key) {
        try {
            // A missing key gives null, which parseInt rejects just like text that is not a
            // number, so both read as 0; "12" gives 12.
            return Integer.parseInt(fields.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getCreated() {
        return fields.get("created");
    }

    public int getStatusCode() {
        return getInt("status_code");
    }

    public int getDetectLimit() {
        return getInt("geoarea_detect_limit");
    }

    public boolean getPolygonEnable() {
        String value = fields.get("geoarea_polygon_enable");
        // Only the exact texts "1" and "true" enable polygons; "TRUE", "0" or a missing field give
        // false.
        return "1".equals(value) || "true".equals(value);
    }
}
