/*
 * Stand-in server (see StubServer): the tracking server of the install-referrer SDK
 * (https://web.ad.talterel.net/app/...). It keeps each request it receives: the event type (the path
 * after /app/), the xa parameter as sent (the SDK's encrypted and encoded event) and the auth header.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TrackingServer extends StubHandler {

    /** One request received. */
    public static final class Event {
        public final String type;
        public final String xa;
        public final String auth;

        Event(String type, String xa, String auth) {
            this.type = type;
            this.xa = xa;
            this.auth = auth;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<Event>();

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (!path.startsWith("/app/") || query.get("xa") == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        events.add(new Event(path.substring("/app/".length()), query.get("xa"),
                exchange.getRequestHeaders().getFirst("auth")));
        send(exchange, 200, "text/plain", "OK");
    }
}
