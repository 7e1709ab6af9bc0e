package jp.co.solnevan.android.apps.nailap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Puts data on the stand-in API server the way the app's users do, through its own endpoints:
 * logging in, posting nails (upload_nail + upload_tags), liking and following.
 */
public final class ServerData {

    private static int uploads;

    private ServerData() {
    }

    /** Logs a Twitter account in (made on first use) and returns its user id. */
    public static String login(String name) throws IOException {
        String body = post("/account/login", "sender", name, "user_name", name, "account_type", "TW");
        return body.replaceFirst(".*\"user_id\":\"([^\"]+)\".*", "$1");
    }

    /** Posts a nail of the user with the tags given as name/value pairs and returns its id. */
    public static String postNail(String sender, String... tags) throws IOException {
        String key = "test-upload-" + (++uploads);
        String boundary = "----nailap" + uploads;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload_key\"\r\n\r\n" + key
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"pre\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        send("/nail/upload_nail", "multipart/form-data; boundary=" + boundary, body.toByteArray());
        String[] form = new String[tags.length + 6];
        System.arraycopy(new String[] {"upload_key", key, "sender", sender, "frame_id", "00"}, 0, form, 0, 6);
        System.arraycopy(tags, 0, form, 6, tags.length);
        return post("/nail/upload_tags", form);
    }

    /** Posts a form (name/value pairs) to the API path and returns the answer's body. */
    public static String post(String path, String... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String send(String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + stubserver.ApiServer.HOST + "/api" + path)
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A small PNG image of a nail. */
    private static byte[] png() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xE0409A);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
