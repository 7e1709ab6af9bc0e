/*
 * Stand-in for the remote servers that the app and its SDKs call. One program on loopback, http (80)
 * and https (443), which tells the servers apart by the Host header and keeps its data in memory.
 * stubs/hosts points the names at it, and its certificate (target/stubserver.p12, made by keytool at
 * build time) is trusted through javax.net.ssl.trustStore (target/stubtrust.p12).
 * Each served host or area is one handler class in this package, registered in the constructor.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final char[] PASSWORD = "stubserver".toCharArray();
    private static StubServer running;

    /** The SDS server: crash reports and the update and notice check. */
    public final SdsServer sds = new SdsServer();
    /** The tracking server of the install-referrer SDK. */
    public final TrackingServer tracking = new TrackingServer();
    /** The app's API server; the A/B test server; the salon search API. */
    public final ApiServer api = new ApiServer();
    public final AbTestServer abtest = new AbTestServer();
    public final SalonSearchServer salon = new SalonSearchServer();
    /** Twitter's and Facebook's API hosts, as the served spring-social libraries call them. */
    public final TwitterServer twitter = new TwitterServer();
    public final FacebookServer facebook = new FacebookServer();
    /** The servers of the geo-area SDK: token API, S3 lists, event-log upload, user input. */
    public final PpServer pp = new PpServer();

    private final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
    private HttpServer http;
    private HttpsServer https;

    private StubServer() {
        serve(sds, "sds.localhost", "sds.example", "dev.server.example");
        serve(tracking, "web.ad.talterel.net");
        serve(api, ApiServer.HOST);
        serve(abtest, "abtest.localhost");
        serve(salon, "api.salon-search.example");
        serve(twitter, TwitterServer.HOST);
        serve(facebook, FacebookServer.HOST);
        serve(pp, "api.service.example", "api.vendor.example", "r.service.example", "s3-ap-northeast-1.amazonaws.com");
    }

    private void serve(HttpHandler handler, String... names) {
        for (String name : names) {
            hosts.put(name, handler);
        }
    }

    /**
     * Starts the server, or returns the one already running in this class loader. One started by
     * another class loader of this JVM (another Robolectric sandbox) is stopped first, as it holds
     * the ports.
     */
    public static synchronized StubServer start() {
        if (running == null) {
            Object other = System.getProperties().remove("stubserver.stop");
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            StubServer server = new StubServer();
            try {
                server.open();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server failed to start", e);
            }
            running = server;
            System.getProperties().put("stubserver.stop", (Runnable) StubServer::stop);
        }
        return running;
    }

    /** Stops the running server and drops its data. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server: http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    private void open() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Another build on this machine may hold the ports for a while: wait for it.
        long deadline = System.currentTimeMillis() + 120000L;
        while (true) {
            try {
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                break;
            } catch (BindException e) {
                if (http != null) {
                    http.stop(0);
                    http = null;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::dispatch);
            server.setExecutor(pool);
            server.start();
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("stubserver.keystore", "target/stubserver.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASSWORD);
        // The first provider's: under Robolectric Conscrypt, as the JDK's TLS fails beside it.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        // No client keeps a connection that a restart of the server (between tests) leaves stale:
        // calvizo's HTTP client does not check for those, and a POST on one fails.
        exchange.getResponseHeaders().set("Connection", "close");
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpHandler handler = hosts.get(host);
        if (handler == null) {
            StubHandler.send(exchange, 404, "text/plain", "no server for host " + host);
            exchange.close();
            return;
        }
        handler.handle(exchange);
    }
}
