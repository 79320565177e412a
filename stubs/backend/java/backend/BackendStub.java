package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static backend.Store.*;

/**
 * Stands in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1
 * answering what the app asks of it (see server-contract.md) from state held in memory, seeded
 * from backend/seed.json on the class path. Every /api call but /api/login needs the session
 * headers login issued; the action comes from the AT-Action header; GET parameters arrive as query
 * parameters (arrays as JSON text), POST bodies as JSON. Replies are
 * {request, status, response}; failures use a non-200 status and a top-level errorCode.
 * /data/... serves the manufacturer reference files without auth or wrapper.
 */
public final class BackendStub {
    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Transfers transfers;
    /** auToken -> session. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** userId -> whether a code was already sent, so a repeat asks to send a new one. */
    private final Map<String, Boolean> mfaSent = new HashMap<>();

    private static final class Session {
        String auId, auth, userId;
    }

    private BackendStub(JsonObject seed, int port) throws IOException {
        store = new Store(seed);
        transfers = new Transfers(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStub start() {
        return start("backend/seed.json");
    }

    /** Starts on a free port with the seed found at seedResource on the class path. */
    public static BackendStub start(String seedResource) {
        return start(seedResource, 0);
    }

    private static BackendStub start(String seedResource, int port) {
        InputStream in = BackendStub.class.getClassLoader().getResourceAsStream(seedResource);
        if (in == null) throw new IllegalArgumentException("No seed resource " + seedResource);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new BackendStub(JsonParser.parseReader(reader).getAsJsonObject(), port);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start the backend stand-in", e);
        }
    }

    /** e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Current state of an item, user or order (a copy), or null. */
    public synchronized JsonObject item(String id) { return copy(store.items.get(id)); }
    public synchronized JsonObject user(String id) { return copy(store.users.get(id)); }
    public synchronized JsonObject order(String id) { return copy(store.orders.get(id)); }

    private static JsonObject copy(JsonObject o) { return o == null ? null : o.deepCopy(); }

    /** Starts the stand-in (on the port given as the only argument, else a free one) and prints its URL. */
    public static void main(String[] args) throws InterruptedException {
        BackendStub stub = start("backend/seed.json", args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/data/")) {
                JsonElement file;
                synchronized (this) { file = dataFile(path); }
                send(ex, file == null ? 404 : 200, file == null ? errorBody(128, "No such file") : file);
                return;
            }
            String action = header(ex, "AT-Action");
            JsonObject env = new JsonObject(), request = new JsonObject();
            request.addProperty("requestId", header(ex, "AT-Request-Id"));
            request.addProperty("action", action);
            request.addProperty("version", header(ex, "AT-Version"));
            request.addProperty("platform", header(ex, "AT-Platform"));
            env.add("request", request);
            int status = 200;
            try {
                JsonObject req = readRequest(ex);
                JsonObject payload;
                synchronized (this) { payload = route(ex, path, action == null ? "" : action, req); }
                env.add("response", payload);
            } catch (ApiError e) {
                status = e.http;
                env.addProperty("errorCode", e.code);
                env.addProperty("message", e.getMessage());
                if (e.payload != null) env.add("response", e.payload);
            }
            env.addProperty("status", status);
            send(ex, status, env);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, errorBody(110, String.valueOf(e)));
        }
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** GET: each query parameter, JSON text parsed into arrays and objects; POST: the JSON body. */
    private static JsonObject readRequest(HttpExchange ex) throws IOException {
        JsonObject req = new JsonObject();
        if (ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.isEmpty()) return req;
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new ApiError(400, 114, "Body is not a JSON object");
            }
        }
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return req;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            JsonElement v = new JsonPrimitive(value);
            if (value.startsWith("[") || value.startsWith("{")) {
                try {
                    v = JsonParser.parseString(value);
                } catch (JsonParseException ignored) { }
            }
            req.add(key, v);
        }
        return req;
    }

    private static JsonObject errorBody(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("message", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- routing

    private JsonObject route(HttpExchange ex, String path, String action, JsonObject req) {
        String version = header(ex, "AT-Version");
        if (version != null && parseLong(version, Long.MAX_VALUE) < store.minAppVersion)
            throw new ApiError(400, 140, "Please update the app");
        if (path.equals("/api/login")) return login(req);
        String me = session(ex);
        switch (path + " " + action) {
            case "/api/account get": return store.accountReply();
            case "/api/sport get": return getAll("sports", store.sports, str(req, "sportId"));
            case "/api/category get": return getAll("categories", store.categories, str(req, "categoryId"));
            case "/api/size_chart get": case "/api/size_chart query": return store.sizeCharts(action, req);
            case "/api/group get": return store.groups(req);
            case "/api/item getItemIds": return store.reserveItemIds(req);
            case "/api/item search": return store.searchItems(req);
            case "/api/item get": return store.getItems(req);
            case "/api/item save": return store.saveItems(req, me);
            case "/api/item addItemRecord": return store.addItemRecord(req, me);
            case "/api/item searchRecords": return store.searchRecords(req);
            case "/api/user search": return store.searchUsers(req);
            case "/api/user get": return store.getUsers(req);
            case "/api/user save": return store.saveUsers(req, me);
            case "/api/order search": return store.searchOrders(req);
            case "/api/crowdsource/search search": return store.crowdSearch(req);
            case "/api/note search": return store.searchNotes(me);
            case "/api/note save": return store.saveNote(req, me);
            case "/api/meta_config get": return store.metaConfig(req);
            default:
                if (path.equals("/api/transfer")) return transfers.handle(action, req, me);
                throw new ApiError(path.startsWith("/api/") ? 400 : 404, 114, "Unknown call " + path + " " + action);
        }
    }

    /**
     * The signed-in user's id, from the session headers login issued. Failures answer 403, never
     * 401: the app streams its requests, and a JDK HttpURLConnection in streaming mode turns a 401
     * into an exception instead of an error body.
     */
    private String session(HttpExchange ex) {
        Session s = sessions.get(String.valueOf(header(ex, "AT-AU-Token")));
        if (s == null) throw new ApiError(403, 201, "Invalid or missing token");
        if (!s.auth.equals(header(ex, "AT-AU-Auth")) || !s.auId.equals(header(ex, "AT-AU-Id"))
                || !str(store.account, "accountId").equals(header(ex, "AT-Account-Id"))
                || !str(store.account, "siloId").equals(header(ex, "AT-Silo-Id")))
            throw new ApiError(403, 202, "Invalid authentication");
        return s.userId;
    }

    /**
     * systemName, username, password, mfaCode?, deviceId. A user with MFA on gets 218 (with where
     * the code went) until the right code comes, 219 for a wrong one.
     */
    private JsonObject login(JsonObject req) {
        String system = str(req, "systemName"), username = str(req, "username"), password = str(req, "password");
        if (blank(system)) throw new ApiError(400, 215, "Account is required");
        if (blank(username)) throw new ApiError(400, 211, "Username is required");
        if (blank(password)) throw new ApiError(400, 212, "Password is required");
        if (!system.trim().equalsIgnoreCase(str(store.account, "systemName"))) throw new ApiError(403, 216, "Unknown account");
        JsonObject user = null, login = null;
        for (JsonObject u : store.users.values()) {
            if (username.trim().equalsIgnoreCase(str(u, "username")) && store.logins.containsKey(str(u, "_cloudId"))) {
                user = u;
                login = store.logins.get(str(u, "_cloudId"));
            }
        }
        if (user == null || !password.equals(str(login, "password")) || integer(user, "status", 1) != 1)
            throw new ApiError(403, 213, "Wrong username or password");
        String userId = str(user, "_cloudId");
        JsonObject mfa = login.has("mfa") ? login.getAsJsonObject("mfa") : null;
        if (mfa != null) {
            String code = str(req, "mfaCode");
            JsonObject sent = reply("sentTo", p(str(mfa, "sentTo")));
            if (blank(code)) {
                sent.addProperty("resendMfaCode", mfaSent.getOrDefault(userId, false));
                mfaSent.put(userId, true);
                throw new ApiError(403, 218, "Security code required", sent);
            }
            if (!code.trim().equals(str(mfa, "code"))) throw new ApiError(403, 219, "Wrong security code", sent);
            mfaSent.remove(userId);
        }
        Session s = new Session();
        s.userId = userId;
        s.auId = Base64.getUrlEncoder().withoutPadding().encodeToString(userId.getBytes(StandardCharsets.UTF_8));
        s.auth = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        JsonObject out = new JsonObject();
        out.addProperty("accountId", str(store.account, "accountId"));
        out.addProperty("accountDisplayName", str(store.account, "displayName"));
        out.addProperty("auId", s.auId);
        out.addProperty("auSiloId", str(store.account, "siloId"));
        out.addProperty("auToken", token);
        out.addProperty("auAuth", s.auth);
        JsonObject u = new JsonObject();
        for (String k : new String[]{"_cloudId", "username", "firstName", "lastName", "imageName"}) if (user.has(k)) u.add(k, user.get(k));
        out.add("user", u);
        return out;
    }

    // ---------------------------------------------------------------- /data files

    /**
     * /data/manufactures/all.json: {"data":[names]}; /data/{folder}/manufactures.json or
     * manufacturers.json: [{id, name}]; /data/{folder}/{id}.json: that manufacturer with its models.
     */
    private JsonElement dataFile(String path) {
        String[] parts = path.substring("/data/".length()).split("/");
        if (parts.length != 2 || !parts[1].endsWith(".json")) return null;
        String folder = parts[0], name = parts[1].substring(0, parts[1].length() - ".json".length());
        JsonObject makers = store.manufacturers;
        if (folder.equals("manufactures") && name.equals("all")) {
            JsonArray names = new JsonArray();
            for (String f : makers.keySet())
                for (JsonObject m : objects(makers.getAsJsonArray(f))) if (!names.contains(m.get("name"))) names.add(m.get("name"));
            return reply("data", names);
        }
        if (!makers.has(folder) || !makers.get(folder).isJsonArray()) return null;
        JsonArray index = new JsonArray();
        for (JsonObject m : objects(makers.getAsJsonArray(folder))) {
            if (name.equals(str(m, "id").replace("#", ""))) return m;
            JsonObject entry = new JsonObject();
            entry.add("id", m.get("id"));
            entry.add("name", m.get("name"));
            index.add(entry);
        }
        return name.equals("manufactures") || name.equals("manufacturers") ? index : null;
    }
}
