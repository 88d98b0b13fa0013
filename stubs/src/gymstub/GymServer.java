package gymstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the gym's REST server (the real one cannot be had). It serves HTTPS on port 443 (and
 * plain HTTP on port 80) of 127.0.0.1, or of the loopback address the property stub.ip gives, for
 * every host name in stubs/hosts; it routes a request by its script name (the last path segment)
 * and its "method" parameter, keeps the seed data of stubs/data in memory and changes it on every
 * call. Each area of the app registers its endpoints from its own class.
 */
public class GymServer {

    /** One endpoint: answers a JsonElement (sent as JSON), a String (HTML page) or byte[] (image). */
    public interface Endpoint {
        Object handle(Req r) throws Exception;
    }

    /** A request that needs a token came with none, an unknown one or an expired one. */
    public static class Unauthorized extends RuntimeException {
    }

    /** A parsed request: query, form and multipart fields in params, a JSON body in json. */
    public static class Req {
        public String script, method, path, token;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public JsonElement json;
        public byte[] body;

        /** A parameter from the query, the form or the JSON object body; null when absent. */
        public String str(String key) {
            if (params.containsKey(key)) return params.get(key);
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has(key)) {
                JsonElement e = json.getAsJsonObject().get(key);
                return e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return null;
        }

        public JsonObject obj() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        /** The employee the token was issued to; throws Unauthorized for a bad token. */
        public JsonObject auth() {
            Token t = token == null ? null : tokens.get(token);
            if (t == null || t.expires < System.currentTimeMillis()) throw new Unauthorized();
            return t.employee;
        }
    }

    static class Token {
        JsonObject employee;
        long expires;
    }

    static final String[] AREAS = {"Login", "Clients", "Notifications", "GroupClasses", "Calendar", "Rooms",
            "Training", "Evaluations"};
    static final Map<String, Endpoint> routes = new HashMap<>();
    static final Map<String, Token> tokens = new HashMap<>();
    /** Uploaded or seeded files, by path without host (e.g. "/images/users/3.jpg"). */
    public static final Map<String, byte[]> files = new HashMap<>();
    public static final JsonObject db = new JsonObject();
    public static final Gson gson = new Gson();

    public static void route(String script, String method, Endpoint e) {
        routes.put(script + "#" + (method == null ? "" : method), e);
    }

    public static JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    /** The row of a table whose field equals value (compared as strings), or null. */
    public static JsonObject find(String table, String field, Object value) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value)))
                return o;
        }
        return null;
    }

    /** One more than the largest numeric value of field in table. */
    public static int nextId(String table, String field) {
        int max = 0;
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field)) max = Math.max(max, o.get(field).getAsInt());
        }
        return max + 1;
    }

    /** Issues a token for the employee row; its life is the property stub.tokenSeconds (4 hours by default). */
    public static String issueToken(JsonObject employee) {
        Token t = new Token();
        t.employee = employee;
        t.expires = System.currentTimeMillis() + 1000L * Long.getLong("stub.tokenSeconds", 4 * 3600);
        String s = UUID.randomUUID().toString();
        tokens.put(s, t);
        return s;
    }

    public static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.addProperty("message", message);
        return o;
    }

    /** Starts the server once per JVM (the flag is a system property, shared by every class loader). */
    public static synchronized void start() throws Exception {
        if (System.getProperty("gymstub.started") != null) return;
        File dir = new File(System.getProperty("stub.data", "stubs/data"));
        File[] seeds = dir.listFiles((d, n) -> n.endsWith(".json"));
        java.util.Arrays.sort(seeds);
        for (File f : seeds) {
            JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) db.add(e.getKey(), e.getValue());
        }
        for (String area : AREAS) {
            try {
                Class.forName("gymstub." + area).getMethod("register").invoke(null);
            } catch (ClassNotFoundException notYet) {
                // that area's endpoints have not been written yet
            }
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 80), 50);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", GymServer::serve);
            s.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
            s.start();
        }
        System.setProperty("gymstub.started", "true");
    }

    static void serve(HttpExchange ex) {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath();
            r.script = r.path.substring(r.path.lastIndexOf('/') + 1);
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();
            r.body = readAll(ex.getRequestBody());
            // The app's shared client replaces the body's own Content-Type with application/json once a
            // token is set, so the body is read by its content: JSON, multipart, a form, or bytes (images).
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) r.json = JsonParser.parseString(text);
            else if (text.startsWith("--")) parseMultipart(r, text.substring(2, text.indexOf("\r\n")));
            else if (r.body.length > 0 && (r.body[0] & 0xff) != 0xff) parseForm(text, r.params);
            if (r.token == null && r.str("token") != null) r.token = r.str("token");
            r.method = r.params.containsKey("method") ? r.params.get("method") : "";
            Object answer;
            synchronized (db) {
                Endpoint e = routes.get(r.script + "#" + r.method);
                // a page whose path carries its data (e.g. /club/FinishTask/1/2/8/<token>) is routed by a segment
                for (String segment : r.path.split("/")) if (e == null) e = routes.get(segment + "#" + r.method);
                if (e == null && files.containsKey(r.path)) answer = files.get(r.path);
                else if (e == null) answer = null;
                else {
                    try {
                        answer = e.handle(r);
                    } catch (Unauthorized u) {
                        JsonObject o = new JsonObject();
                        o.addProperty("status", 401);
                        o.addProperty("message", "Token inválido ou expirado");
                        answer = o;
                    }
                }
            }
            byte[] out;
            if (answer == null) {
                out = "not found".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, out.length);
            } else {
                String ct = answer instanceof byte[] ? "image/jpeg" : answer instanceof String ? "text/html; charset=utf-8"
                        : "application/json; charset=utf-8";
                out = answer instanceof byte[] ? (byte[]) answer : answer instanceof String
                        ? ((String) answer).getBytes(StandardCharsets.UTF_8) : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", ct);
                ex.sendResponseHeaders(200, out.length);
            }
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) into.put(URLDecoder.decode(pair, "UTF-8"), "");
            else into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    static void parseMultipart(Req r, String boundary) {
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary.replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            if (headers.contains("filename=")) r.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            else r.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
