/*
 * Stand-in server (see StubServer): the servers of the geo-area SDK (jp.evvetro.android).
 * - api.service.example: the token API (POST /api/gettoken/) issues S3 credentials for an app key
 *   and remembers them (status 9999 for an app the vendor has stopped); the user info API (POST /api/getuserinfo) answers the uuid's places and
 *   member groups (none until set).
 * - s3-ap-northeast-1.amazonaws.com: /manager-v2-s3/manager_v2/app_key/<appKey>/... serves the
 *   app's config and the geo-area, beacon and Wi-Fi lists that publish() puts there (empty lists
 *   until then), gzipped as S3 holds them, to requests signed with issued credentials.
 * - r.service.example: POST /upload_log/ keeps the uploaded event-log lines (503 while uploadsDown).
 * - api.vendor.example: POST /asns/user/input keeps the user input by uuid.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class PpServer extends StubHandler {

    private static final Pattern S3_PATH = Pattern.compile("/manager-v2-s3/manager_v2/app_key/([^/]+)/(.+)");

    /** Session token by access key id, of the credentials issued. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** The published lists by app key and file ("geoarea/geoarea_list.json.gz", ...). */
    private final Map<String, String> lists = new ConcurrentHashMap<String, String>();
    /** Upload lines of the event log, in the order received. */
    public final List<String> uploadedLogs = new CopyOnWriteArrayList<String>();
    /** The last user input (JSON) by uuid. */
    public final Map<String, String> userInputs = new ConcurrentHashMap<String, String>();
    /** While set, the upload host is out of service: /upload_log/ answers 503 and keeps nothing. */
    public volatile boolean uploadsDown;
    /** App keys the vendor has stopped: their token requests answer status 9999. */
    public final Set<String> stoppedApps = ConcurrentHashMap.newKeySet();

    private static String utc(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Publishes a list of an app: list is "geoarea", "beacon" or "wifi"; tags and data are the
     * list's JSON arrays. Its created time is now.
     */
    public void publish(String appKey, String list, String tags, String data) {
        lists.put(appKey + "/" + list + "/" + list + "_list.json.gz", "{\"status_code\":\"2000\",\"created\":\""
                + utc("yyyy-MM-dd HH:mm:ss", new Date()) + "\",\"tags\":" + tags + ",\"data\":" + data + "}");
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (host.startsWith("s3-")) {
            serveS3(exchange, method, path);
        } else if ("POST".equals(method) && path.equals("/api/gettoken/")) {
            String appKey = field(body(exchange), "app_key");
            if (stoppedApps.contains(appKey)) {
                send(exchange, 200, "application/json", "{\"status_code\":\"9999\",\"message\":\"stopped\"}");
                return;
            }
            if (appKey.isEmpty()) {
                send(exchange, 200, "application/json", "{\"status_code\":\"4000\",\"message\":\"app_key missing\"}");
                return;
            }
            String keyId = "AK" + random().substring(0, 16);
            String token = UUID.randomUUID().toString();
            tokens.put(keyId, token);
            long expires = System.currentTimeMillis() + 12 * 3600 * 1000L;
            send(exchange, 200, "application/json", "{\"status_code\":\"2000\",\"access_key_id\":\"" + keyId
                    + "\",\"secret_access_key\":\"" + UUID.randomUUID() + "\",\"session_token\":\"" + token
                    + "\",\"expiration\":\"" + utc("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(expires)) + "\",\"remote_stop\":\"0\"}");
        } else if ("POST".equals(method) && path.equals("/api/getuserinfo")) {
            body(exchange);
            send(exchange, 200, "application/json", "{\"status_code\":\"2000\","
                    + "\"poi_geoareatag_id\":{\"home\":[],\"work\":[],\"other\":[]},\"member_group_id\":[]}");
        } else if ("POST".equals(method) && path.equals("/upload_log/") && uploadsDown) {
            body(exchange);
            send(exchange, 503, "text/plain", "Service Unavailable");
        } else if ("POST".equals(method) && path.equals("/upload_log/")) {
            for (String line : body(exchange).split("\n")) {
                if (!line.isEmpty()) {
                    uploadedLogs.add(line);
                }
            }
            send(exchange, 200, "text/plain", "OK");
        } else if ("POST".equals(method) && path.equals("/asns/user/input")) {
            String input = body(exchange);
            userInputs.put(field(input, "uuid"), input);
            send(exchange, 200, "application/json", "{\"status_code\":\"2000\"}");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** A string field of the posted JSON, "" when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private void serveS3(HttpExchange exchange, String method, String path) throws IOException {
        Matcher m = S3_PATH.matcher(path);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // "AWS <access key id>:<signature>", with the session token issued beside that key id
        String keyId = authorization == null ? "" : authorization.replaceFirst("^AWS ([^:]*):.*$", "$1");
        String token = tokens.get(keyId);
        if (token == null || !token.equals(exchange.getRequestHeaders().getFirst("x-amz-security-token"))) {
            send(exchange, 403, "application/xml", "<Error><Code>InvalidAccessKeyId</Code></Error>");
            return;
        }
        String document = null;
        if (m.matches()) {
            document = m.group(2).equals("app_config.json.gz")
                    ? "{\"status_code\":\"2000\",\"created\":\"2026-01-01 00:00:00\",\"geoarea_detect_limit\":\"0\",\"geoarea_polygon_enable\":\"1\"}"
                    : lists.get(m.group(1) + "/" + m.group(2));
            if (document == null && m.group(2).endsWith("_list.json.gz")) {
                document = "{\"status_code\":\"2000\",\"created\":\"2026-01-01 00:00:00\",\"tags\":[],\"data\":[]}";
            }
        }
        if (document == null) {
            send(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(document.getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, 200, "application/octet-stream", "HEAD".equals(method) ? new byte[0] : bytes.toByteArray());
    }
}
