/*
 * Stand-in server (see StubServer): the SDS server of the calvizo SDK, at the base that the
 * manifest's R2_SDS_SERVER_URL names (or the SDK's defaults). It checks the appKey of each call
 * (calvizo.core.net.Crypto: "<millis>\n<appIdText>" in URL-safe Base64), keeps the crash reports
 * posted to {base}/report/ and answers {base}/application/ from the versions and notices it holds
 * for the application, which a POST to {base}/application/?appIdText=...&kind=version|notification with a
 * JSON object as body (or hold) puts in.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SdsServer extends StubHandler {

    /** The reports received, each the form that was posted. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();
    /** appIdText to kind ("version", "notification") to the JSON objects held. */
    private final Map<String, Map<String, List<String>>> held =
            new ConcurrentHashMap<String, Map<String, List<String>>>();

    /** Holds an entry of the given kind ("version" or "notification") for the application. */
    public void hold(String appIdText, String kind, String json) {
        held.computeIfAbsent(appIdText, k -> new ConcurrentHashMap<String, List<String>>())
                .computeIfAbsent(kind, k -> new CopyOnWriteArrayList<String>()).add(json);
    }

    /** Takes every entry of the application down again, as its operator does when they end. */
    public void drop(String appIdText) {
        held.remove(appIdText);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.endsWith("/report/")) {
            Map<String, String> report = form(body(exchange));
            if (!signed(report)) {
                send(exchange, 403, "text/plain", "bad appKey");
                return;
            }
            reports.add(report);
            send(exchange, 200, "application/json", "{\"results\":{\"status\":\"OK\"}}");
        } else if (post && path.endsWith("/application/")) {
            Map<String, String> query = query(exchange);
            hold(query.get("appIdText"), query.get("kind"), body(exchange));
            send(exchange, 200, "application/json", "{\"results\":{\"status\":\"OK\"}}");
        } else if (path.endsWith("/application/")) {
            Map<String, String> query = query(exchange);
            send(exchange, 200, "application/json",
                    application(signed(query) ? query.get("appIdText") : null));
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /** Whether appKey holds a time stamp and the appIdText of the call. */
    private static boolean signed(Map<String, String> fields) {
        try {
            String[] text = new String(Base64.getUrlDecoder().decode(fields.get("appKey")),
                    StandardCharsets.UTF_8).split("\n", 2);
            Long.parseLong(text[0]);
            return text.length == 2 && text[1].equals(fields.get("appIdText"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String application(String appIdText) {
        if (appIdText == null) {
            return "{\"results\":{\"status\":\"NG\",\"results_returned\":0}}";
        }
        Map<String, List<String>> entries = held.get(appIdText);
        if (entries == null) {
            return "{\"results\":{\"status\":\"OK\",\"results_returned\":0}}";
        }
        StringBuilder json = new StringBuilder(
                "{\"results\":{\"status\":\"OK\",\"results_returned\":1,\"application\":{");
        String comma = "";
        for (Map.Entry<String, List<String>> kind : entries.entrySet()) {
            json.append(comma).append('"').append(kind.getKey()).append("\":[")
                    .append(String.join(",", kind.getValue())).append(']');
            comma = ",";
        }
        return json.append("}}}").toString();
    }
}
