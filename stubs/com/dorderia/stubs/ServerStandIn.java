/*
 * Listens for HTTPS on the loopback address, on a port the system picks, and runs handle for each
 * request on a pooled thread. handle records each request (method, raw path, decoded query,
 * lower-cased first header values) before routing it, so getRequests also lists refused and
 * unknown ones. A wrong secret, a test device with no name, or a secure-mode report that lacks a
 * key still gets status 200, with "success" false and an error_message. Any exception becomes a
 * 500 whose body is the exception's text. The sync ETag is the hex SHA-256 of the reply, so an
 * unchanged data file and the same lst give 304. /files/ serves only the last segment of the path,
 * from the data file's folder. The getters return copies taken under each list's lock, and close
 * stops the server at once.
 */
package com.dorderia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Dorderia server, for the tests and the example: an HTTPS server on this
 * machine that answers the SDK's requests from a data file and keeps what it receives.
 * <ul>
 * <li>GET /api/v1/sync/&lt;secret&gt;?lst=N: the data file's "config" and "blocked", and the
 * messages of its "inapp" list whose "updated" is newer than N, with the newest "updated" as the
 * new "lst" and an ETag of the reply; 304 when If-None-Match names that ETag.</li>
 * <li>GET /api/v1/test_device?name=..: keeps the device and answers with test_device on.</li>
 * <li>POST /report/events/: keeps the events, one JSON object a line; in secure mode ("config"
 * "secure_mode") only with ak, sign, ts and email in the query.</li>
 * <li>GET /files/&lt;name&gt;: the file of that name beside the data file.</li>
 * </ul>
 * The data file is read again on every request, so a test can change it between requests. Its
 * key is read from the key store that the system property "stub.keystore" names.
 */
public final class ServerStandIn implements Closeable {

    /**
     * One request as received.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
        }
    }

    private final File dataFile;
    private final HttpsServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<Map<String, String>> testDevices = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public ServerStandIn(File dataFile) throws Exception {
        this.dataFile = dataFile;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The address to give the SDK's "dorderia.endpoint" setting.
     */
    public String getEndpoint() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<JSONObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public List<Map<String, String>> getTestDevices() {
        synchronized (testDevices) {
            return new ArrayList<>(testDevices);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Map<String, String> headers = new LinkedHashMap<>();
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
            }
            byte[] body = readAll(exchange.getRequestBody());
            requests.add(new Request(method, path, query, headers));

            if (method.equals("GET") && path.startsWith("/api/v1/sync/")) {
                String secret = URLDecoder.decode(path.substring("/api/v1/sync/".length()), "UTF-8");
                long lst = Long.parseLong(query.containsKey("lst") ? query.get("lst") : "0");
                replyTagged(exchange, sync(secret, lst), headers.get("if-none-match"));
            } else if (method.equals("GET") && path.equals("/api/v1/test_device")) {
                replyJson(exchange, registerTestDevice(query));
            } else if (method.equals("POST") && path.equals("/report/events/")) {
                replyJson(exchange, report(query, new String(body, StandardCharsets.UTF_8)));
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                File file = new File(dataFile.getParentFile(), new File(path).getName());
                reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0], null);
            } else {
                reply(exchange, 404, new byte[0], null);
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private JSONObject readData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject sync(String secret, long lst) throws IOException, JSONException {
        JSONObject data = readData();
        if (!secret.equals(data.optString("secret"))) {
            return failure("Invalid app secret");
        }
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        reply.put("blocked", data.optBoolean("blocked"));
        reply.put("config", configOf(data));
        JSONArray inApps = new JSONArray();
        long newest = lst;
        JSONArray entries = data.optJSONArray("inapp");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            long updated = entry.getLong("updated");
            if (updated > lst) {
                inApps.put(entry.getJSONObject("message"));
            }
            newest = Math.max(newest, updated);
        }
        reply.put("inapp", inApps);
        reply.put("lst", newest);
        return reply;
    }

    private JSONObject registerTestDevice(Map<String, String> query) throws IOException, JSONException {
        if (!query.containsKey("name") || query.get("name").isEmpty()) {
            return failure("A test device needs a name");
        }
        testDevices.add(query);
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        reply.put("config", configOf(readData()).put("test_device", true));
        return reply;
    }

    private JSONObject report(Map<String, String> query, String body) throws IOException, JSONException {
        if (configOf(readData()).optBoolean("secure_mode")) {
            for (String key : new String[]{"ak", "sign", "ts", "email"}) {
                if (!query.containsKey(key) || query.get(key).isEmpty()) {
                    return failure("Secure mode: the report needs " + key);
                }
            }
        }
        List<JSONObject> received = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (!line.trim().isEmpty()) {
                received.add(new JSONObject(line));
            }
        }
        events.addAll(received);
        return new JSONObject().put("success", true);
    }

    private static JSONObject configOf(JSONObject data) throws JSONException {
        JSONObject config = data.optJSONObject("config");
        return config == null ? new JSONObject() : new JSONObject(config.toString());
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("error_message", message);
    }

    private static void replyJson(HttpExchange exchange, JSONObject json) throws IOException {
        reply(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Replies with an ETag of the body, or with 304 and no body when the client names that ETag.
     */
    private static void replyTagged(HttpExchange exchange, JSONObject json, String ifNoneMatch) throws Exception {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder etag = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) {
            etag.append(String.format("%02x", b));
        }
        etag.append('"');
        boolean unchanged = etag.toString().equals(ifNoneMatch);
        reply(exchange, unchanged ? 304 : 200, unchanged ? null : body, etag.toString());
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String etag) throws IOException {
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
