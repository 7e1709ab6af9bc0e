/*
 * Stand-in server (see StubServer): the app's own API server, the host of the strings
 * nailap_server_staging / _release, at /api/... over http (GET) and https (POST). It keeps users,
 * nails with their images, likes, bookmarks, follows, comments, profiles and the history events they
 * make in memory, and answers every call from them; nothing is canned. The master data, banners,
 * specials and the files they name start empty and are put in by the hold methods. The token form
 * field is not checked.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ApiServer extends StubHandler {

    /** The host name that the app's string resources give the API server. */
    public static final String HOST = "api.localhost";
    /** The tag fields of a nail, as posted and as filtered on. */
    private static final String[] TAGS = {"color", "design", "category", "situation", "gel_type",
            "areacategory", "season", "parts", "operator"};
    /** The profile fields that /profile/edit sets. */
    private static final String[] PROFILE = {"salon", "address", "url", "pr", "prefecture", "place",
            "charge", "phone", "e_mail"};
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");
    /** A JSON answer with no body, as for a nail that is gone. */
    private static final Object NO_BODY = new Object();

    private static final class User {
        final String id;
        String main;
        String imgUrl;
        /** Account type ("TW", "FB") to {key sent as sender, display name}. */
        final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
        final Map<String, String> profile = new HashMap<String, String>();
        final Set<String> follows = new LinkedHashSet<String>();
        final Set<String> liked = new LinkedHashSet<String>();
        /** Bookmarked nail ids, newest first. */
        final LinkedList<String> bookmarks = new LinkedList<String>();
        /** Events addressed to this user, newest first. */
        final LinkedList<Map<String, Object>> history = new LinkedList<Map<String, Object>>();

        User(String id) {
            this.id = id;
        }

        String name(String type) {
            String[] account = accounts.get(type);
            return account == null ? null : account[1];
        }

        String displayName() {
            return name(main);
        }

        int nailist() {
            return "1".equals(profile.get("nailist")) ? 1 : 0;
        }
    }

    private static final class Nail {
        final String id;
        final User owner;
        final long createdAt;
        final byte[] image;
        final Map<String, String> fields = new HashMap<String, String>();
        final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();

        Nail(String id, User owner, long createdAt, byte[] image) {
            this.id = id;
            this.owner = owner;
            this.createdAt = createdAt;
            this.image = image;
        }
    }

    /** A post in progress: the image and the tags, whichever came first, under one upload_key. */
    private static final class Upload {
        byte[] image;
        Map<String, String> tags;
    }

    /** The reports sent to /nail/violation, each the form that was posted. */
    public final List<Map<String, String>> violations = Collections.synchronizedList(
            new ArrayList<Map<String, String>>());

    /**
     * The next so many image uploads (/nail/upload_nail) are answered 503 after half a second, as
     * by a busy server.
     */
    public volatile int busyUploads;

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Nail> nails = new LinkedHashMap<String, Nail>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, List<Object>> master = new LinkedHashMap<String, List<Object>>();
    private final Map<String, List<Object>> banners = new HashMap<String, List<Object>>();
    private final Map<String, Object> special = new LinkedHashMap<String, Object>();
    private final List<Object> sections = new ArrayList<Object>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private String masterUpdate = "";
    private String specialUpdate = "";
    private long lastUser;
    private long lastNail;
    private int lastComment;

    /**
     * Puts one master item in: kind is a field of the app's Master (color, design, taste, season,
     * parts, operator, areacategory, country, thanks, gel_type, situation, trend_show,
     * trend_contribute, trend_fromAtoZ), item a JSON object such as
     * {"id":1,"japanese":"赤","english":"Red","order":1}. Each call moves lastupdate on.
     */
    public synchronized void holdMaster(String kind, String item) throws IOException {
        master.computeIfAbsent(kind, k -> new ArrayList<Object>()).add(json.readValue(item, Map.class));
        masterUpdate = now();
    }

    /**
     * Puts one banner in: infoType "1" for the exit (download) banner, "0" for the home banner; item
     * a JSON object with the app's BannerInfo.Item fields (img_2, Android_URL, optional_4, ...).
     */
    public synchronized void holdBanner(String infoType, String item) throws IOException {
        banners.computeIfAbsent(infoType, k -> new ArrayList<Object>()).add(json.readValue(item, Map.class));
    }

    /** Sets the titles of the specials page. */
    public synchronized void holdSpecialTitles(String header, String headerEn, String footer,
            String footerEn) {
        special.put("headertitle", header);
        special.put("headertitle_en", headerEn);
        special.put("footertitle", footer);
        special.put("footertitle_en", footerEn);
        specialUpdate = now();
    }

    /**
     * Adds one section of specials: a JSON object with the app's Contents fields (sectiontitle,
     * sectiontitle_en, section_id, order, data[] of {id, title, title_en, url, order, url_zip,
     * created_at}); url and url_zip may be URLs that holdFile gave. A missing order is the next one.
     */
    @SuppressWarnings("unchecked")
    public synchronized void holdSpecial(String section) throws IOException {
        Map<String, Object> held = json.readValue(section, Map.class);
        // The page places sections and their items by their 1-based order: one not given is next.
        held.putIfAbsent("order", String.valueOf(sections.size() + 1));
        List<Map<String, Object>> data = (List<Map<String, Object>>) held.get("data");
        for (int i = 0; data != null && i < data.size(); i++) {
            data.get(i).putIfAbsent("order", String.valueOf(i + 1));
        }
        sections.add(held);
        specialUpdate = now();
    }

    /** Keeps a file (a special's PDF zip, a banner image, ...) and returns the URL it is served at. */
    public synchronized String holdFile(String name, byte[] bytes) {
        files.put(name, bytes.clone());
        return "http://" + HOST + "/api/files/" + name;
    }

    @Override
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/api/")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        path = path.substring("/api".length());
        Map<String, String> p = query(exchange);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(raw, type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), p, parts);
        } else if (raw.length > 0) {
            p.putAll(form(new String(raw, StandardCharsets.UTF_8)));
        }
        if (path.equals("/nail/upload_nail") && busyUploads > 0) {
            busyUploads--;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, 503, "text/plain", "busy");
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Object answer;
        String text = null;
        synchronized (this) {
            answer = answer(path, p, parts, base, exchange);
            if (answer instanceof String) {
                text = (String) answer;
            } else if (!(answer == null || answer == NO_BODY || answer instanceof byte[]
                    || answer instanceof Icon)) {
                // Written while the lists it holds can't change.
                text = json.writeValueAsString(answer);
            }
        }
        if (answer instanceof Icon) {
            // Fetched outside the lock: the image URL may name another host of this server.
            sendBytes(exchange, iconBytes((Icon) answer));
        } else if (answer instanceof byte[]) {
            sendBytes(exchange, (byte[]) answer);
        } else if (answer == NO_BODY) {
            send(exchange, 200, "application/json", "");
        } else if (answer instanceof String) {
            send(exchange, 200, "text/plain", text);
        } else if (answer != null) {
            send(exchange, 200, "application/json", text);
        }
    }

    /**
     * The answer to one call: a String (text), byte[] (a file or image), an Icon, another object
     * (JSON), or null when an error was already sent.
     */
    private Object answer(String path, Map<String, String> p, Map<String, byte[]> parts, String base,
            HttpExchange exchange) throws IOException {
        User sender = user(p.get("sender"), null);
        switch (path) {
            case "/account/login":
                return login(p);
            case "/account/switch": {
                User user = sender != null ? sender : user(p.get("user_name"), p.get("main_type"));
                if (user == null) {
                    break;
                }
                if (user.accounts.containsKey(p.get("main_type"))) {
                    user.main = p.get("main_type");
                }
                return userJson(user);
            }
            case "/account/secede":
                if (sender == null) {
                    break;
                }
                secede(sender);
                return "OK";
            case "/nail/upload_nail":
            case "/nail/upload_tags":
                return upload(path.endsWith("nail"), p, parts);
            case "/nail/alteration": {
                Nail nail = nails.get(p.get("id"));
                if (nail == null || nail.owner != sender) {
                    break;
                }
                setFields(nail, p);
                return "OK";
            }
            case "/nail/delete": {
                Nail nail = nails.get(p.get("id"));
                if (nail == null || nail.owner != sender) {
                    break;
                }
                deleteNail(nail);
                return "OK";
            }
            case "/nail/violation":
                if (!nails.containsKey(p.get("id"))) {
                    break;
                }
                violations.add(new LinkedHashMap<String, String>(p));
                return "OK";
            case "/nail/filter": {
                List<Nail> list;
                if (p.containsKey("bookmark_user_id")) {
                    User user = user(p.get("bookmark_user_id"), null);
                    list = new ArrayList<Nail>();
                    if (user != null) {
                        for (String id : user.bookmarks) {
                            list.add(nails.get(id));
                        }
                    }
                } else {
                    list = filtered(p, newest(nails.values()));
                }
                return page(list, p, base);
            }
            case "/nail/list": {
                List<Nail> list = new ArrayList<Nail>();
                for (Nail nail : nails.values()) {
                    if (nail.owner == sender) {
                        list.add(nail);
                    }
                }
                return page(newest(list), p, base);
            }
            case "/nail/topic":
                return topic(p, base);
            case "/nail/detail": {
                Nail nail = nails.get(p.get("id"));
                // A nail that is gone is answered 200 with no body.
                return nail == null ? NO_BODY : nailJson(nail, base);
            }
            case "/good":
            case "/good/upload":
                return good(path.equals("/good"), sender, p);
            case "/follow/add":
            case "/follow/delete": {
                User target = user(p.get("target"), p.get("account_type"));
                if (sender == null || target == null) {
                    break;
                }
                if (path.endsWith("add")) {
                    if (target != sender && sender.follows.add(target.id)) {
                        event(target, "follow", sender, 0L);
                    }
                } else {
                    sender.follows.remove(target.id);
                }
                return "OK";
            }
            case "/follow/list":
                return followList(user(p.get("sender"), p.get("account_type")));
            case "/comment/post": {
                Nail nail = nails.get(p.get("id"));
                if (nail == null || sender == null || p.get("message") == null
                        || p.get("message").trim().isEmpty()) {
                    break;
                }
                Map<String, Object> comment = new LinkedHashMap<String, Object>();
                comment.put("id", ++lastComment);
                comment.put("user_id", sender.id);
                comment.put("created_at", (int) (System.currentTimeMillis() / 1000L));
                comment.put("sender", sender.displayName());
                comment.put("message", p.get("message"));
                nail.comments.add(comment);
                if (nail.owner != sender) {
                    event(nail.owner, "comment", sender, Long.parseLong(nail.id));
                }
                return nail.comments;
            }
            case "/comment/list": {
                Nail nail = nails.get(p.get("id"));
                return nail == null ? new ArrayList<Object>() : nail.comments;
            }
            case "/profile_v2":
                return profile(user(p.get("target"), p.get("account_type")));
            case "/profile/edit":
                if (sender == null) {
                    break;
                }
                for (String field : PROFILE) {
                    sender.profile.put(field, p.get(field) == null ? "" : p.get(field));
                }
                sender.profile.put("nailist", "1".equals(p.get("nailist")) ? "1" : "0");
                return "OK";
            case "/history":
                return sender == null ? new ArrayList<Object>() : sender.history;
            case "/master": {
                Map<String, Object> answer = new LinkedHashMap<String, Object>(master);
                answer.put("lastupdate", masterUpdate);
                return answer;
            }
            case "/banner": {
                String infoType = p.get("info_type") == null ? "0" : p.get("info_type");
                Map<String, Object> answer = new LinkedHashMap<String, Object>();
                List<Object> held = banners.get(infoType);
                answer.put("type", infoType);
                answer.put("status", held == null ? "NG" : "OK");
                if (held == null) {
                    answer.put("error_info", "no banner");
                } else {
                    answer.put("banner_info", held);
                }
                return answer;
            }
            case "/special": {
                Map<String, Object> answer = new LinkedHashMap<String, Object>(special);
                answer.put("contents", sections);
                answer.put("lastupdate", specialUpdate);
                return answer;
            }
            case "/twicon":
                return new Icon(user(p.get("name"), null), p.get("name"));
            case "/proficon":
                return new Icon(user(p.get("target"), null), p.get("target"));
            default:
                if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                    return files.get(path.substring(7));
                }
                Object image = path.startsWith("/image/") ? image(path.substring(7)) : null;
                if (image != null) {
                    return image;
                }
        }
        send(exchange, 404, "text/plain", "NG");
        return null;
    }

    /**
     * The user that a sender, target or name stands for: a user id, or an account's key or name
     * (of the given account type, or any when type is null).
     */
    private User user(String ref, String type) {
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        if (type == null && users.containsKey(ref)) {
            return users.get(ref);
        }
        for (User user : users.values()) {
            for (Map.Entry<String, String[]> account : user.accounts.entrySet()) {
                if ((type == null || type.equals(account.getKey()))
                        && (ref.equals(account.getValue()[0]) || ref.equals(account.getValue()[1]))) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Finds the user of the account (account_type, sender), else adds the account to the user of
     * user_id, else makes a new user with it as main account.
     */
    private Object login(Map<String, String> p) {
        String type = p.get("account_type");
        String key = p.get("sender");
        String name = p.get("user_name");
        if (key == null || key.isEmpty() || type == null || type.isEmpty()) {
            return "NG";
        }
        User user = user(key, type);
        String accountType = type;
        if (user == null && users.containsKey(p.get("user_id"))) {
            user = users.get(p.get("user_id"));
            // The settings screen sends the main account's type whichever account it refreshes: an
            // account is known by its key, and a new key with an icon URL is a renamed Twitter one.
            accountType = p.containsKey("img_url") ? "TW" : type;
            for (Map.Entry<String, String[]> account : user.accounts.entrySet()) {
                if (key.equals(account.getValue()[0])) {
                    accountType = account.getKey();
                }
            }
        }
        if (user == null) {
            user = new User(String.valueOf(++lastUser));
            user.main = type;
            users.put(user.id, user);
        }
        user.accounts.put(accountType, new String[] {key, name == null || name.isEmpty() ? key : name});
        if (p.get("img_url") != null && !p.get("img_url").isEmpty()) {
            user.imgUrl = p.get("img_url");
        }
        return userJson(user);
    }

    private static Map<String, Object> userJson(User user) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("user_id", user.id);
        answer.put("main_account", user.main);
        return answer;
    }

    private void secede(User user) {
        for (Nail nail : new ArrayList<Nail>(nails.values())) {
            if (nail.owner == user) {
                deleteNail(nail);
            } else {
                nail.comments.removeIf(c -> user.id.equals(c.get("user_id")));
            }
        }
        users.remove(user.id);
        for (User other : users.values()) {
            other.follows.remove(user.id);
            other.history.removeIf(e -> user.id.equals(e.get("user_id")));
        }
    }

    private void deleteNail(Nail nail) {
        nails.remove(nail.id);
        for (User user : users.values()) {
            user.liked.remove(nail.id);
            user.bookmarks.remove(nail.id);
            user.history.removeIf(e -> !"follow".equals(e.get("type"))
                    && Long.valueOf(nail.id).equals(e.get("value")));
        }
    }

    /**
     * The image and the tags of a post come on two calls under one upload_key, in either order: the
     * first is answered "OK", the second completes the nail and is answered its path (the id).
     */
    private String upload(boolean image, Map<String, String> p, Map<String, byte[]> parts) {
        String key = p.get("upload_key");
        if (key == null || key.isEmpty() || (image ? parts.get("file") == null
                : user(p.get("sender"), null) == null)) {
            return "NG";
        }
        Upload upload = uploads.computeIfAbsent(key, k -> new Upload());
        if (image) {
            upload.image = parts.get("file");
        } else {
            upload.tags = p;
        }
        if (upload.image == null || upload.tags == null) {
            return "OK";
        }
        uploads.remove(key);
        User owner = user(upload.tags.get("sender"), null);
        if (owner == null) {
            return "NG";
        }
        Nail nail = new Nail(String.valueOf(++lastNail), owner, System.currentTimeMillis() / 1000L,
                upload.image);
        for (String field : new String[] {"language", "locale", "frame_id", "image_size"}) {
            nail.fields.put(field, upload.tags.get(field));
        }
        setFields(nail, upload.tags);
        nails.put(nail.id, nail);
        return nail.id;
    }

    /** Sets the title and the tags of a post or an edit; a tag not sent is "0", none. */
    private static void setFields(Nail nail, Map<String, String> p) {
        nail.fields.put("title", p.get("title") == null ? "" : p.get("title"));
        for (String tag : TAGS) {
            String value = p.get(tag);
            if (value != null && !value.isEmpty()) {
                nail.fields.put(tag, value);
            } else if (!nail.fields.containsKey(tag)) {
                nail.fields.put(tag, "0");
            }
        }
    }

    private static List<Nail> newest(Iterable<Nail> source) {
        List<Nail> list = new ArrayList<Nail>();
        for (Nail nail : source) {
            list.add(nail);
        }
        list.sort(Comparator.comparingLong((Nail n) -> n.createdAt)
                .thenComparingLong(n -> Long.parseLong(n.id)).reversed());
        return list;
    }

    /** The nails that carry every tag and the locale that the query names. */
    private static List<Nail> filtered(Map<String, String> p, List<Nail> list) {
        List<Nail> kept = new ArrayList<Nail>();
        for (Nail nail : list) {
            boolean match = p.get("locale") == null || p.get("locale").isEmpty()
                    || p.get("locale").equalsIgnoreCase(nail.fields.get("locale"));
            for (String tag : TAGS) {
                String value = p.get(tag);
                if (value != null && !value.isEmpty() && !value.equals(nail.fields.get(tag))) {
                    match = false;
                }
            }
            if (match) {
                kept.add(nail);
            }
        }
        return kept;
    }

    /** One page: nails posted at or before latest, from offset, at most limit. */
    private List<Object> page(List<Nail> list, Map<String, String> p, String base) {
        long latest = number(p.get("latest"), Long.MAX_VALUE);
        int offset = (int) number(p.get("offset"), 0);
        int limit = (int) number(p.get("limit"), Integer.MAX_VALUE);
        List<Object> page = new ArrayList<Object>();
        int index = 0;
        for (Nail nail : list) {
            if (nail.createdAt <= latest && index++ >= offset && page.size() < limit) {
                page.add(nailJson(nail, base));
            }
        }
        return page;
    }

    /** The filtered nails ranked by like count, with the span of their post times. */
    private List<Object> topic(Map<String, String> p, String base) {
        List<Nail> list = filtered(p, newest(nails.values()));
        if (p.get("nailist") != null && !p.get("nailist").isEmpty()) {
            list.removeIf(n -> !p.get("nailist").equals(String.valueOf(n.owner.nailist())));
        }
        list.sort(Comparator.comparingInt(this::likes).reversed());
        long from = Long.MAX_VALUE;
        long to = 0L;
        for (Nail nail : list) {
            from = Math.min(from, nail.createdAt);
            to = Math.max(to, nail.createdAt);
        }
        List<Object> answer = new ArrayList<Object>();
        for (Nail nail : list) {
            Map<String, Object> item = nailJson(nail, base);
            item.put("rank_from", from);
            item.put("rank_to", to);
            answer.add(item);
        }
        return answer;
    }

    private int likes(Nail nail) {
        int count = 0;
        for (User user : users.values()) {
            if (user.liked.contains(nail.id)) {
                count++;
            }
        }
        return count;
    }

    private Map<String, Object> nailJson(Nail nail, String base) {
        Map<String, Object> item = new LinkedHashMap<String, Object>(nail.fields);
        item.remove("frame_id");
        item.remove("image_size");
        item.put("id", nail.id);
        item.put("user_id", nail.owner.id);
        item.put("account_type", nail.owner.main);
        item.put("twitter_name", nail.owner.name("TW"));
        item.put("facebook_name", nail.owner.name("FB"));
        item.put("nailist", nail.owner.nailist());
        item.put("like_count", likes(nail));
        item.put("comment_count", nail.comments.size());
        item.put("created_at", nail.createdAt);
        item.put("date", new SimpleDateFormat("yyyy/MM/dd").format(new Date(nail.createdAt * 1000L)));
        String image = base + "/api/image/" + nail.id;
        item.put("img", image);
        item.put("img_original", image + "_original");
        item.put("img_200", image + "_200");
        item.put("img_100", image + "_100");
        return item;
    }

    /** A nail's image: as posted, or scaled to a square of 100 or 200 pixels. */
    private byte[] image(String name) throws IOException {
        String[] idAndSize = name.split("_", 2);
        Nail nail = nails.get(idAndSize[0]);
        if (nail == null) {
            return null;
        }
        if (idAndSize.length == 1 || idAndSize[1].equals("original")) {
            return nail.image;
        }
        int size = (int) number(idAndSize[1], 100);
        BufferedImage source;
        try {
            source = ImageIO.read(new ByteArrayInputStream(nail.image));
        } catch (IOException e) {
            source = null;
        }
        if (source == null) {
            // Bytes that are no image the JDK reads are served as posted.
            return nail.image;
        }
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(source.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }

    /** The icon of a user (or of a name no user has): the seed of its colour and its image URL. */
    private static final class Icon {
        final String seed;
        final String url;

        Icon(User user, String name) {
            seed = user == null ? name : user.id;
            url = user == null ? null : user.imgUrl;
        }
    }

    /**
     * The bytes of an icon: the image at the URL the user logged in with, else (none, or not to be
     * had) a small square in a colour of its own.
     */
    private static byte[] iconBytes(Icon icon) throws IOException {
        if (icon.url != null && icon.url.matches("(?i)https?://.+")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(icon.url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        return in.readAllBytes();
                    }
                }
            } catch (IOException e) {
                // the square below
            }
        }
        return square(new Color(Color.HSBtoRGB(String.valueOf(icon.seed).hashCode() / 360f, 0.5f,
                0.85f)));
    }

    /**
     * good_type "01" likes the nail, bookmark_type "11" bookmarks it and "12" removes the bookmark;
     * "00" leaves either as it is. /good/upload merges the CSV lists kept on the device. Both answer
     * the sender's liked nails.
     */
    private Object good(boolean one, User sender, Map<String, String> p) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        String id = p.get("id");
        if (sender == null || (one && !"00".equals(p.get("good_type")) && !nails.containsKey(id))) {
            answer.put("status", "NG");
            answer.put("error_info", sender == null ? "unknown sender" : "unknown nail");
            return answer;
        }
        if (one) {
            Nail nail = nails.get(id);
            if ("01".equals(p.get("good_type")) && sender.liked.add(id) && nail.owner != sender) {
                event(nail.owner, "cute", sender, Long.parseLong(id));
            }
            if ("11".equals(p.get("bookmark_type")) && nail != null && !sender.bookmarks.contains(id)) {
                sender.bookmarks.addFirst(id);
            } else if ("12".equals(p.get("bookmark_type"))) {
                sender.bookmarks.remove(id);
            }
        } else {
            for (String liked : csv(p.get("good_nail_list"))) {
                if (nails.containsKey(liked)) {
                    sender.liked.add(liked);
                }
            }
            List<String> marks = csv(p.get("bookmark_nail_list"));
            Collections.reverse(marks);
            for (String mark : marks) {
                if (nails.containsKey(mark) && !sender.bookmarks.contains(mark)) {
                    sender.bookmarks.addFirst(mark);
                }
            }
        }
        answer.put("status", "OK");
        answer.put("good_nail_list", new ArrayList<String>(sender.liked));
        return answer;
    }

    private static List<String> csv(String text) {
        List<String> list = new ArrayList<String>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    private void event(User to, String type, User from, long value) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("type", type);
        info.put("user_account", from.displayName());
        info.put("user_id", from.id);
        info.put("time", System.currentTimeMillis() / 1000L);
        info.put("value", value);
        to.history.addFirst(info);
    }

    private Object followList(User user) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        List<Object> follow = new ArrayList<Object>();
        List<Object> follower = new ArrayList<Object>();
        if (user != null) {
            for (String id : user.follows) {
                follow.add(followInfo(users.get(id)));
            }
            for (User other : users.values()) {
                if (other.follows.contains(user.id)) {
                    follower.add(followInfo(other));
                }
            }
        }
        answer.put("follow", follow);
        answer.put("follower", follower);
        return answer;
    }

    private static Map<String, Object> followInfo(User user) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("user_account", user.displayName());
        info.put("user_id", user.id);
        info.put("account_type", user.main);
        return info;
    }

    /** A user's profile; one with no account_type stands for a user who is gone. */
    private Object profile(User user) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        for (String field : PROFILE) {
            answer.put(field, user == null || user.profile.get(field) == null ? "" : user.profile.get(field));
        }
        answer.put("nailist", user == null ? 0 : user.nailist());
        int count = 0;
        if (user != null) {
            for (Nail nail : nails.values()) {
                count += nail.owner == user ? 1 : 0;
            }
            answer.put("user_id", user.id);
            answer.put("account_type", user.main);
            answer.put("twitter_name", user.name("TW"));
            answer.put("facebook_name", user.name("FB"));
        }
        answer.put("nail_count", String.valueOf(count));
        answer.put("bookmark_count", String.valueOf(user == null ? 0 : user.bookmarks.size()));
        return answer;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /** Reads a multipart/form-data body: each part's text into fields, its bytes into parts. */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields,
            Map<String, byte[]> parts) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(data, delimiter, start);
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                return;
            }
            String headers = new String(data, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
            Matcher name = NAME.matcher(headers.replace("\r\n", ";"));
            if (name.find()) {
                Matcher charset = CHARSET.matcher(headers);
                parts.put(name.group(1), content);
                fields.put(name.group(1), new String(content, charset.find()
                        ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendBytes(HttpExchange exchange, byte[] bytes) throws IOException {
        String type = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' ? "image/png"
                : bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? "image/jpeg"
                : bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K' ? "application/zip"
                : "application/octet-stream";
        send(exchange, 200, type, bytes);
    }
}
