package jp.evvetro.android.obfuscated.session;

/**
 * A stay in a geo-area: the area, the session id and its start and last-update times (text in
 * the pattern yyyy/MM/dd HH:mm:ss.SSS).
 */
public class GeoAreaSessionRecord {
    private String geoAreaId;
    private String sessionId;
    private String startTime;
    private String lastUpdateTime;

    public String getGeoAreaId() {
        return geoAreaId;
    }

    public void setGeoAreaId(String geoAreaId) {
        this.geoAreaId = geoAreaId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
