/*
 * Stand-in server (see StubServer): Twitter's API host as spring-social-twitter 1.0.5 calls it
 * (api.twitter.com): the OAuth 1.0a steps (/oauth/request_token, the authorize page,
 * /oauth/access_token) and /1.1/account/verify_credentials.json, /1.1/friendships/create.json and
 * /1.1/statuses/update.json (kept with the user).
 * Sign-in is not rebuilt: no signature is checked, tokens are random and kept in memory with the
 * users that holdUser puts in. The last user held is the one signed in to the authorize page,
 * which allows at once and redirects to the app's callback, as the real page does after the user
 * allows; with no user held it redirects as a cancelled page does (denied=...).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TwitterServer extends StubHandler {

    public static final String HOST = "api.twitter.com";

    /** A Twitter user: who signs in, and whom they follow. */
    public static final class User {
        public final long id;
        public final String screenName;
        public final String name;
        public final Set<String> following = new LinkedHashSet<String>();
        /** The statuses the user posted, oldest first. */
        public final List<String> statuses = new ArrayList<String>();

        User(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    /** A request token: its secret and callback, then the user who allowed it and the verifier. */
    private static final class RequestToken {
        final String secret;
        final String callback;
        User user;
        String verifier;

        RequestToken(String secret, String callback) {
            this.secret = secret;
            this.callback = callback;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
    /** Access token to its user. */
    private final Map<String, User> accessTokens = new HashMap<String, User>();
    private User signedIn;

    /** Puts a user in and signs them in to the authorize page. */
    public synchronized User holdUser(String screenName, String name) {
        User user = new User(users.size() + 1001L, screenName, name);
        users.put(screenName, user);
        signedIn = user;
        return user;
    }

    /** The user of that screen name, or null. */
    public synchronized User user(String screenName) {
        return users.get(screenName);
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> oauth = oauthHeader(exchange);
        Map<String, String> p = query(exchange);
        p.putAll(form(body(exchange)));
        synchronized (this) {
            switch (path) {
                case "/oauth/request_token": {
                    String callback = oauth.get("oauth_callback");
                    if (oauth.get("oauth_consumer_key") == null || callback == null) {
                        send(exchange, 401, "text/plain", "Failed to validate oauth signature and token");
                        return;
                    }
                    String token = random();
                    RequestToken request = new RequestToken(random(), callback);
                    requestTokens.put(token, request);
                    sendForm(exchange, "oauth_token=" + token + "&oauth_token_secret=" + request.secret
                            + "&oauth_callback_confirmed=true");
                    return;
                }
                case "/oauth/authorize":
                case "/oauth/authenticate": {
                    String token = p.get("oauth_token");
                    RequestToken request = requestTokens.get(token);
                    if (request == null) {
                        send(exchange, 401, "text/html", "<p>This page is no longer valid.</p>");
                        return;
                    }
                    String back = request.callback + (request.callback.contains("?") ? "&" : "?");
                    if (signedIn == null) {
                        requestTokens.remove(token);
                        redirect(exchange, back + "denied=" + token);
                    } else {
                        request.user = signedIn;
                        request.verifier = random();
                        redirect(exchange, back + "oauth_token=" + token + "&oauth_verifier=" + request.verifier);
                    }
                    return;
                }
                case "/oauth/access_token": {
                    RequestToken request = requestTokens.get(oauth.get("oauth_token"));
                    if (request == null || request.verifier == null
                            || !request.verifier.equals(oauth.get("oauth_verifier"))) {
                        send(exchange, 401, "text/plain", "Invalid request token");
                        return;
                    }
                    requestTokens.remove(oauth.get("oauth_token"));
                    String token = request.user.id + "-" + random();
                    accessTokens.put(token, request.user);
                    sendForm(exchange, "oauth_token=" + token + "&oauth_token_secret=" + random()
                            + "&user_id=" + request.user.id + "&screen_name=" + request.user.screenName);
                    return;
                }
                default:
                    break;
            }
            if (path.startsWith("/profile_images/")) {
                sendIcon(exchange, path);
                return;
            }
            User user = accessTokens.get(oauth.get("oauth_token"));
            if (user == null) {
                send(exchange, 401, "application/json",
                        "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
                return;
            }
            if (path.equals("/1.1/account/verify_credentials.json")) {
                sendJson(exchange, profile(user));
            } else if (path.equals("/1.1/friendships/create.json")
                    && "POST".equals(exchange.getRequestMethod()) && users.containsKey(p.get("screen_name"))) {
                user.following.add(p.get("screen_name"));
                sendJson(exchange, profile(users.get(p.get("screen_name"))));
            } else if (path.equals("/1.1/statuses/update.json")
                    && "POST".equals(exchange.getRequestMethod()) && p.get("status") != null) {
                user.statuses.add(p.get("status"));
                Map<String, Object> tweet = new LinkedHashMap<String, Object>();
                tweet.put("id", user.id * 100000L + user.statuses.size());
                tweet.put("text", p.get("status"));
                tweet.put("created_at", "Thu Dec 17 12:00:00 +0000 2026");
                tweet.put("source", "web");
                tweet.put("user", profile(user));
                sendJson(exchange, tweet);
            } else {
                send(exchange, 404, "application/json",
                        "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
            }
        }
    }

    private static Map<String, Object> profile(User user) {
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        profile.put("id", user.id);
        profile.put("screen_name", user.screenName);
        profile.put("name", user.name);
        profile.put("profile_image_url", "https://" + HOST + "/profile_images/" + user.id + ".png");
        profile.put("url", null);
        profile.put("description", "");
        profile.put("location", "");
        profile.put("created_at", "Thu Dec 17 12:00:00 +0000 2026");
        return profile;
    }

    /** The OAuth parameters of the Authorization header ("OAuth k="v", ..."), decoded. */
    private static Map<String, String> oauthHeader(HttpExchange exchange) {
        Map<String, String> fields = new HashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring(6).split(",")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    fields.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void sendForm(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, "application/x-www-form-urlencoded", text);
    }

    /** A user's profile image: a square in a colour of its own. */
    private static void sendIcon(HttpExchange exchange, String path) throws IOException {
        send(exchange, 200, "image/png",
                square(new Color(Color.HSBtoRGB(path.hashCode() / 360f, 0.6f, 0.8f))));
    }
}
