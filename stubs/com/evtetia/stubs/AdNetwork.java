package com.evtetia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ad network (not the real service): an HTTPS server on localhost that answers
 * req.php with the ads of an inventory file, records the view, click and video-view reports and the
 * track-link hits, answers the api address with 200 and serves the inventory's files from the
 * "files" folder beside it. Its key is the one in javax.net.ssl.trustStore, made at build time.
 */
public class AdNetwork {
    public static final String DEFAULT_INVENTORY = "stubs/inventory.json";

    private final Path inventory;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private HttpsServer server;

    public AdNetwork(String inventory) {
        this.inventory = Paths.get(inventory);
    }

    /** Starts on a free port and points the library at it through its address settings. */
    public AdNetwork start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("evtetia.sdk", url());
        System.setProperty("evtetia.api", url());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** What was posted to a path under /v1/, or the query of each hit on a track link. */
    public synchronized List<Map<String, String>> received(String pathPrefix) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> hit : hits)
            if (hit.get("path").startsWith(pathPrefix))
                found.add(hit);
        return found;
    }

    public synchronized List<Map<String, String>> received() {
        return new ArrayList<>(hits);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/v1/")) {
                Map<String, String> fields = record(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer(exchange, 200, path.equals("/v1/req.php") ? ads(fields).toString() : "{}", "application/json");
            } else if (path.startsWith("/track/")) {
                // /track/NAME/N redirects to /track/NAME/N-1, down to /track/NAME/0, which answers 200
                record(path, exchange.getRequestURI().getRawQuery());
                int hop = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                if (hop > 0) {
                    String query = exchange.getRequestURI().getRawQuery();
                    exchange.getResponseHeaders().set("Location", path.substring(0, path.lastIndexOf('/') + 1) + (hop - 1) + (query == null ? "" : "?" + query));
                    answer(exchange, 302, "", "text/plain");
                } else {
                    answer(exchange, 200, "tracked", "text/plain");
                }
            } else if (path.startsWith("/files/")) {
                Path file = inventory.toAbsolutePath().getParent().resolve(path.substring(1)).normalize();
                if (Files.isRegularFile(file))
                    answer(exchange, 200, Files.readAllBytes(file), type(path));
                else
                    answer(exchange, 404, "not found", "text/plain");
            } else {
                answer(exchange, path.equals("/") ? 200 : 404, "", "text/plain");
            }
        } catch (Exception e) {
            answer(exchange, 500, e.toString(), "text/plain");
        }
    }

    private synchronized Map<String, String> record(String path, String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("path", path);
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        hits.add(fields);
        return fields;
    }

    /** The inventory's ads of the type, those of the zone when one is sent, else those of none. */
    private JSONObject ads(Map<String, String> fields) throws Exception {
        JSONObject type = new JSONObject(new String(Files.readAllBytes(inventory), StandardCharsets.UTF_8))
                .getJSONObject(fields.get("type"));
        JSONArray all = type.getJSONArray("ad"), ads = new JSONArray();
        String zone = fields.containsKey("zone") ? fields.get("zone") : "";
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optString("zone").equals(zone))
                ads.put(all.getJSONObject(i));
        type.put("ad", ads);
        return (JSONObject) absolute(type);
    }

    /** Addresses that start with "/" get the server's own. */
    private Object absolute(Object value) throws Exception {
        if (value instanceof String && ((String) value).startsWith("/"))
            return url() + value;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++)
                array.put(i, absolute(array.get(i)));
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, absolute(object.get(key)));
            }
        }
        return value;
    }

    private static String type(String path) {
        if (path.endsWith(".html"))
            return "text/html";
        if (path.endsWith(".gif"))
            return "image/gif";
        return path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    private static void answer(HttpExchange exchange, int code, String body, String type) throws IOException {
        answer(exchange, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
