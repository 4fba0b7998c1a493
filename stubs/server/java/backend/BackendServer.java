// Backend stand-in: a small working replacement of the app's backend (JDK HTTP server, data from stubs/server/data).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    enum Auth { NONE, OPTIONAL, USER }

    interface Handler { Res handle(Req r) throws Exception; }

    static final class Route {
        final String method; final Pattern pattern; final Auth auth; final Handler handler;
        Route(String method, String regex, Auth auth, Handler handler) {
            this.method = method; this.pattern = Pattern.compile(regex); this.auth = auth; this.handler = handler;
        }
    }

    /** One request: verb, decoded path groups, query, headers, body and the signed-in account (or null). */
    static final class Req {
        String method, path, body;
        String[] groups;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        JsonObject user;
        String token;
        String header(String name) { String v = headers.get(name.toLowerCase()); return v == null ? "" : v.trim(); }
        String q(String name) { String v = query.get(name); return v == null ? "" : v.trim(); }
        String g(int i) { return groups[i]; }
        JsonObject json() {
            JsonElement e = parseLenient(body);
            if (e == null || !e.isJsonObject()) throw fail(400, "The request body must be a JSON object.");
            return e.getAsJsonObject();
        }
    }

    static final class Res {
        final int status; final String type; final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Res header(String k, String v) { headers.put(k, v); return this; }
    }

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    // ---- state (fresh from the data folder at each start) ----
    final String base;
    final Path dataDir;
    final JsonObject accounts, products, stores, trade, rewards, offers, banners, inbox, web;
    final String privacyHtml, termsHtml;
    final Map<String, JsonObject> tokens = new HashMap<>();
    final List<String> analytics = Collections.synchronizedList(new ArrayList<>());
    final List<Route> routes = new ArrayList<>();
    int counter = 1000;
    private HttpServer http;
    private ExecutorService pool;

    private BackendServer(int port) throws IOException {
        base = "http://localhost:" + port;
        dataDir = Paths.get(System.getProperty("backend.data", "stubs/server/data"));
        accounts = load("accounts.json");
        products = load("products.json");
        stores = load("stores.json");
        trade = load("trade.json");
        rewards = load("rewards.json");
        offers = load("offers.json");
        banners = load("banners.json");
        inbox = load("inbox.json");
        web = load("web.json");
        privacyHtml = text("privacy.html");
        termsHtml = text("terms.html");
        new MemberRoutes(this).register();
        new CatalogRoutes(this).register();
        new ExtraRoutes(this).register();
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The analytics events the app has posted, each as compact JSON, in arrival order. */
    public List<String> analyticsEvents() {
        synchronized (analytics) { return new ArrayList<>(analytics); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Backend stand-in serving http://localhost:" + port + "/ (data: "
                + Paths.get(System.getProperty("backend.data", "stubs/server/data")).toAbsolutePath() + ")");
    }

    // ---- routing ----

    void route(String method, String regex, Auth auth, Handler h) { routes.add(new Route(method, regex, auth, h)); }

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            res = dispatch(ex);
        } catch (HttpError e) {
            res = error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, "Internal error: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", res.type);
            for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            if (res.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(res.body); }
        } finally {
            ex.close();
        }
    }

    private Res dispatch(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            r.query.put(k, v);
        }
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            if (h.getKey() != null && !h.getValue().isEmpty()) r.headers.put(h.getKey().toLowerCase(), h.getValue().get(h.getValue().size() - 1));
        try (InputStream in = ex.getRequestBody()) { r.body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }

        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            r.groups = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) r.groups[i] = m.group(i);
            if (route.auth != Auth.NONE) {
                synchronized (this) { r.user = userFromToken(r); }
                if (r.user == null && route.auth == Auth.USER)
                    throw fail(401, "Sign-in required: the session token is missing or no longer valid.");
            }
            synchronized (this) { return route.handler.handle(r); }
        }
        throw fail(pathKnown ? 405 : 404, (pathKnown ? "Method not allowed: " : "No such resource: ") + r.method + " " + r.path);
    }

    /** Authorization "GS base64(token)" → the account the token was handed to, or null. */
    JsonObject userFromToken(Req r) {
        String auth = r.header("Authorization");
        if (!auth.regionMatches(true, 0, "GS ", 0, 3)) return null;
        String enc = auth.substring(3).trim(), token;
        try { token = new String(Base64.getDecoder().decode(enc), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { token = enc; }
        r.token = token;
        return tokens.get(token);
    }

    String newToken(JsonObject account) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, account);
        return t;
    }

    // ---- responses ----

    static HttpError fail(int status, String message) { return new HttpError(status, message); }

    static Res json(JsonElement e) { return json(200, e); }

    static Res json(int status, JsonElement e) {
        return new Res(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    static Res html(String page) { return new Res(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8)); }

    static Res error(int status, String message) {
        return json(status, obj("StatusCode", status, "Message", message));
    }

    /** Pages a list by the request's "x-range: page=N,size=M" and names the slice in x-content-range. */
    static Res page(Req r, String key, List<? extends JsonElement> items, JsonObject points) {
        int total = items.size(), from = 0, to = total;
        Matcher m = Pattern.compile("page\\s*=\\s*(\\d+)\\s*,\\s*size\\s*=\\s*(\\d+)").matcher(r.header("x-range").toLowerCase());
        if (m.find()) {
            int pageNo = Math.max(1, Integer.parseInt(m.group(1))), size = Integer.parseInt(m.group(2));
            from = (int) Math.min(total, (long) (pageNo - 1) * size);
            to = Math.min(total, from + size);
        }
        JsonArray arr = new JsonArray();
        for (JsonElement e : items.subList(from, to)) arr.add(e);
        JsonObject body = obj(key, arr);
        if (points != null) body.add("Points", points);
        return json(body).header("x-content-range", "items " + from + "-" + Math.max(from, to - 1) + ", count " + total);
    }

    // ---- JSON helpers ----

    /** Builds an object from key/value pairs, in order; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Iterable) { JsonArray a = new JsonArray(); for (Object o : (Iterable<?>) v) a.add(el(o)); return a; }
        throw new IllegalArgumentException("not JSON: " + v);
    }

    static JsonElement parseLenient(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            JsonReader reader = new JsonReader(new StringReader(s));
            reader.setLenient(true);
            return JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            throw fail(400, "The request body is not readable JSON: " + e.getMessage());
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    static double num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        try { return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); } catch (RuntimeException x) { return 0; }
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject child(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonPrimitive()) out.add(e.getAsString());
        return out;
    }

    /** Copies the named fields of a data object, in the order given, leaving out those it lacks. */
    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k) && !from.get(k).isJsonNull()) o.add(k, from.get(k).deepCopy());
        return o;
    }

    static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    static boolean containsWords(String haystack, String query) {
        String h = haystack.toLowerCase();
        for (String w : query.toLowerCase().split("\\s+")) if (!w.isEmpty() && !h.contains(w)) return false;
        return true;
    }

    // ---- dates, distance, accounts ----

    static String iso(Instant t) { return ISO.format(LocalDateTime.ofInstant(t.truncatedTo(ChronoUnit.SECONDS), ZoneOffset.UTC)); }

    static Instant parseIso(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s, ISO).toInstant(ZoneOffset.UTC); }
        catch (RuntimeException e) { return null; }
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JsonObject points(JsonObject account) {
        JsonObject p = child(account, "Points");
        return obj("Available", (long) num(p, "Available"), "Lifetime", (long) num(p, "Lifetime"));
    }

    static void addPoints(JsonObject account, long available, long lifetime) {
        JsonObject p = child(account, "Points");
        account.add("Points", obj("Available", (long) num(p, "Available") + available, "Lifetime", (long) num(p, "Lifetime") + lifetime));
    }

    static boolean isMember(JsonObject account) {
        String tier = str(account, "Tier");
        return tier.equalsIgnoreCase("Basic") || tier.equalsIgnoreCase("Pro");
    }

    /** A list kept in an account, created when first written. */
    static JsonArray list(JsonObject account, String key) {
        if (!account.has(key) || !account.get(key).isJsonArray()) account.add(key, new JsonArray());
        return account.getAsJsonArray(key);
    }

    String nextId(String prefix) { return prefix + (++counter); }

    // ---- catalogue look-ups shared by the route classes ----

    /** A catalogue product by id, with or without the app's "COM-"/"LOY-" prefix. */
    JsonObject product(String id) {
        String key = id == null ? "" : id.trim();
        if (key.length() > 4 && (key.regionMatches(true, 0, "COM-", 0, 4) || key.regionMatches(true, 0, "LOY-", 0, 4))) key = key.substring(4);
        for (JsonObject p : objects(arr(products, "Products"))) if (str(p, "ProductKey").equalsIgnoreCase(key)) return p;
        return null;
    }

    /** {product, variant} for a catalogue variant SKU, or null. */
    JsonObject[] variant(String sku) {
        for (JsonObject p : objects(arr(products, "Products")))
            for (JsonObject v : objects(arr(p, "Variants"))) if (str(v, "Sku").equalsIgnoreCase(sku.trim())) return new JsonObject[] {p, v};
        return null;
    }

    JsonObject store(String number) {
        for (JsonObject s : objects(arr(stores, "Stores"))) if (str(s, "StoreNumber").equalsIgnoreCase(number.trim())) return s;
        return null;
    }

    // ---- data loading ----

    private JsonObject load(String name) throws IOException {
        return JsonParser.parseString(text(name).replace("{base}", base)).getAsJsonObject();
    }

    private String text(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }
}
