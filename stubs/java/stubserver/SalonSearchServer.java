/*
 * Stand-in server (see StubServer): the third-party salon search API that SalonSearchTask calls
 * (https://api.salon-search.example/relax/...). It answers /relax/salon/v1/ (near lat/lng within the
 * range code, or in a small_area), /relax/middle_area/v1/ (of a service_area) and
 * /relax/small_area/v1/ (of a middle_area) from the salons it holds (hold). The key is not checked.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers salon and area queries from the salons that hold adds, and serve and hold share one lock
 * on that list. A salon query keeps the salons that matches accepts: genre, small_area, and, when
 * lat and lng are given, a great-circle distance within the radius of range, which is clamped to
 * 1–5 and defaults to 3. It sorts them nearest first and returns count entries (default 10) from
 * start (at least 1). Area queries list each code once, taken from its first salon with the parent
 * area added, up to count (default 100); other paths get 404.
 */
public final class SalonSearchServer extends StubHandler {

    /** The radius in metres of the range codes 1 to 5. */
    private static final int[] RANGE = {300, 500, 1000, 2000, 3000};

    private final List<Map<String, Object>> salons = new ArrayList<Map<String, Object>>();

    /**
     * Holds a salon: a JSON object with the fields the app reads (id, name, name_kana, description,
     * main.photo[0].s, urls.pc, coupon_urls.pc, service_area, middle_area and small_area each
     * {code, name}) and its place, "lat" and "lng" in degrees (numbers or strings); "genre" {code} is optional.
     */
    @SuppressWarnings("unchecked")
    public synchronized void hold(String salon) throws IOException {
        salons.add(json.readValue(salon, Map.class));
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange);
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        results.put("api_version", "1.0");
        synchronized (this) {
            if (path.startsWith("/relax/salon/v1")) {
                List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> salon : salons) {
                    if (matches(salon, q)) {
                        found.add(salon);
                    }
                }
                if (q.get("lat") != null && q.get("lng") != null) {
                    found.sort(Comparator.comparingDouble(s -> distance(s, q)));
                }
                int start = (int) Math.max(1, number(q.get("start"), 1));
                int count = (int) number(q.get("count"), 10);
                results.put("results_available", found.size());
                found = found.subList(Math.min(start - 1, found.size()),
                        Math.min(start - 1 + count, found.size()));
                results.put("results_returned", String.valueOf(found.size()));
                results.put("results_start", start);
                results.put("salon", found);
            } else if (path.startsWith("/relax/middle_area/v1") || path.startsWith("/relax/small_area/v1")) {
                boolean middle = path.startsWith("/relax/middle_area");
                String area = middle ? "middle_area" : "small_area";
                String parent = middle ? "service_area" : "middle_area";
                Map<Object, Map<String, Object>> found = new LinkedHashMap<Object, Map<String, Object>>();
                for (Map<String, Object> salon : salons) {
                    Object code = code(salon, area);
                    if (code != null && (q.get(parent) == null || q.get(parent).equals(code(salon, parent)))
                            && found.size() < number(q.get("count"), 100)) {
                        Map<String, Object> item = new LinkedHashMap<String, Object>(area(salon, area));
                        item.put(parent, salon.get(parent));
                        found.putIfAbsent(code, item);
                    }
                }
                results.put("results_available", found.size());
                results.put("results_returned", String.valueOf(found.size()));
                results.put("results_start", 1);
                results.put(area, new ArrayList<Object>(found.values()));
            } else {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("results", results);
        sendJson(exchange, answer);
    }

    private static boolean matches(Map<String, Object> salon, Map<String, String> q) {
        Object genre = code(salon, "genre");
        if (q.get("genre") != null && genre != null && !q.get("genre").equals(genre)) {
            return false;
        }
        if (q.get("small_area") != null && !q.get("small_area").equals(code(salon, "small_area"))) {
            return false;
        }
        if (q.get("lat") != null && q.get("lng") != null) {
            int range = (int) Math.min(Math.max(number(q.get("range"), 3), 1), RANGE.length);
            return distance(salon, q) <= RANGE[range - 1];
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> area(Map<String, Object> salon, String name) {
        Object area = salon.get(name);
        return area instanceof Map ? (Map<String, Object>) area : new LinkedHashMap<String, Object>();
    }

    private static Object code(Map<String, Object> salon, String name) {
        Object code = area(salon, name).get("code");
        return code == null ? null : String.valueOf(code);
    }

    /** Metres between the salon and the lat/lng of the query (great-circle distance). */
    private static double distance(Map<String, Object> salon, Map<String, String> q) {
        if (salon.get("lat") == null || salon.get("lng") == null) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(Double.parseDouble(String.valueOf(salon.get("lat"))));
        double lat2 = Math.toRadians(Double.parseDouble(q.get("lat")));
        double dLng = Math.toRadians(Double.parseDouble(String.valueOf(salon.get("lng")))
                - Double.parseDouble(q.get("lng")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
