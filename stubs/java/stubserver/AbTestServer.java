/*
 * Stand-in server (see StubServer): the A/B test server, the host of the strings
 * nailap_abtest_server_staging / _release, at /api/getcase.php?di=<device>&an=<package>&av=<version>.
 * It answers from the test cases it holds per application (hold): each device gets one of them,
 * in turn, and keeps it; error_code "404" when the application has none.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AbTestServer extends StubHandler {

    /** Application (package name) to its cases, each {ab_app_id, test_case}. */
    private final Map<String, List<String[]>> cases = new HashMap<String, List<String[]>>();
    /** Application and device to the case given to the device. */
    private final Map<String, String[]> given = new HashMap<String, String[]>();

    /** Holds a test case of the application (its package name) under the A/B test's id. */
    public synchronized void hold(String app, String abAppId, String testCase) {
        cases.computeIfAbsent(app, k -> new ArrayList<String[]>()).add(new String[] {abAppId, testCase});
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/getcase.php")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> query = query(exchange);
        String device = query.get("di");
        String app = query.get("an");
        Map<String, String> answer = new LinkedHashMap<String, String>();
        synchronized (this) {
            List<String[]> held = cases.get(app);
            if (device == null || device.isEmpty() || app == null || app.isEmpty()) {
                answer.put("error_code", "400");
                answer.put("error_msg", "di and an are required");
            } else if (held == null) {
                answer.put("error_code", "404");
                answer.put("error_msg", "no test case for " + app);
            } else {
                String key = app + "\n" + device;
                if (!given.containsKey(key)) {
                    long devices = given.keySet().stream().filter(k -> k.startsWith(app + "\n")).count();
                    given.put(key, held.get((int) (devices % held.size())));
                }
                String[] chosen = given.get(key);
                answer.put("error_code", "0");
                answer.put("ab_app_id", chosen[0]);
                answer.put("test_case", chosen[1]);
                answer.put("error_msg", "");
            }
        }
        sendJson(exchange, answer);
    }
}
