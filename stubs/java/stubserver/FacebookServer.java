/*
 * Stand-in server (see StubServer): Facebook's Graph API host as spring-social-facebook 1.0.3
 * calls it (graph.facebook.com): the OAuth 2 dialog (/oauth/authorize) for the implicit grant the
 * app asks for, the user's profile (/me) and posts to the user's feed (/me/feed, kept). Sign-in is not rebuilt: tokens are random and kept in
 * memory with the users that holdUser puts in. The last user held is the one signed in to the
 * dialog, which allows at once and redirects to the app's redirect_uri with the token in the
 * fragment, as the real dialog does after the user allows; with no user held it redirects with
 * the error of a refused dialog.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FacebookServer extends StubHandler {

    public static final String HOST = "graph.facebook.com";

    /** A Facebook user: the id and the name the profile gives. */
    public static final class User {
        public final String id;
        public final String name;
        /** What the user posted to their feed (message, link, name, caption ...), oldest first. */
        public final List<Map<String, String>> feed = new ArrayList<Map<String, String>>();

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Access token to its user. */
    private final Map<String, User> tokens = new HashMap<String, User>();
    private User signedIn;

    /** Puts a user in and signs them in to the OAuth dialog. */
    public synchronized User holdUser(String name) {
        User user = new User(String.valueOf(100000000001L + users.size()), name);
        users.put(user.id, user);
        signedIn = user;
        return user;
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = query(exchange);
        synchronized (this) {
            if (path.equals("/oauth/authorize")) {
                String redirect = p.get("redirect_uri");
                if (redirect == null || p.get("client_id") == null || p.get("client_id").isEmpty()) {
                    send(exchange, 400, "text/html", "<p>Invalid redirect_uri or client_id.</p>");
                    return;
                }
                if (signedIn == null) {
                    redirect(exchange, redirect + "?error_reason=user_denied"
                            + "&error=access_denied&error_description=The+user+denied+your+request.");
                } else {
                    String token = random();
                    tokens.put(token, signedIn);
                    redirect(exchange, redirect + "#access_token=" + token + "&expires_in=5183999");
                }
                return;
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header != null ? header.replaceFirst("^\\S+\\s+", "") : p.get("access_token");
            User user = tokens.get(token);
            if (user == null) {
                send(exchange, 400, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access "
                        + "token.\",\"type\":\"OAuthException\",\"code\":190}}");
            } else if (path.equals("/me")) {
                Map<String, Object> profile = new LinkedHashMap<String, Object>();
                profile.put("id", user.id);
                profile.put("name", user.name);
                profile.put("first_name", user.name.split(" ")[0]);
                profile.put("last_name", user.name.replaceFirst("^\\S+\\s*", ""));
                profile.put("link", "http://www.facebook.com/profile.php?id=" + user.id);
                profile.put("locale", "en_US");
                sendJson(exchange, profile);
            } else if (path.equals("/me/feed") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> post = form(body(exchange));
                user.feed.add(post);
                send(exchange, 200, "application/json", "{\"id\":\"" + user.id + "_" + user.feed.size() + "\"}");
            } else {
                send(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path "
                        + "components: " + path + "\",\"type\":\"OAuthException\",\"code\":2500}}");
            }
        }
    }
}
