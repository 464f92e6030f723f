package com.alvatia.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the app's cloud service, which can't be had: a small in-memory HTTP server on a
 * localhost port with the endpoints CloudApiClient calls (accounts, tokens, user data, nights,
 * session uploads, feedback, password reset), the refusal of app versions older than a set one, and
 * the error bodies the client maps. The app's own Authorization value is not decoded: any value
 * that is not "UserToken &lt;t&gt;" counts as the app's.
 * Run on its own with main(); tests use start(), url(), the read methods and stop(). The app
 * reaches it when the system property alvatia.cloud.endpoint holds url().
 */
public class CloudServer {

    /** A request the server took in: whose it is, its JSON and, for sessions, the inflated parts. */
    public static class Received {
        public final String owner;
        public final boolean anonymous;
        public final JsonObject json;
        public final Map<String, byte[]> parts;

        Received(String owner, boolean anonymous, JsonObject json, Map<String, byte[]> parts) {
            this.owner = owner;
            this.anonymous = anonymous;
            this.json = json;
            this.parts = parts;
        }
    }

    private static class Account {
        final String id;
        final String email;
        final String password;
        JsonObject data;

        Account(String id, String email, String password, JsonObject data) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.data = data;
        }
    }

    private static final Pattern USER = Pattern.compile("/api/v1/user/([^/]+)(/sleep|/session|/feedback)?");
    private static final Pattern APP_VERSION_CODE = Pattern.compile("\\((\\d+)\\)\\s*$");
    private static final Pattern ANONYMOUS = Pattern.compile("/api/v1/anonymous/([^/]+)/(sleep|session|feedback)");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<String, Account> accountsByEmail = new LinkedHashMap<>();
    private final Map<String, String> userIdsByToken = new HashMap<>();
    /** Nights by owner (user id or device uuid), then by date. */
    private final Map<String, Map<String, JsonObject>> nights = new HashMap<>();
    private final List<Received> sessions = new ArrayList<>();
    private final List<Received> feedback = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private double lastUpdated;
    private int oldestSupportedVersionCode;

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on a free localhost port. */
    public static CloudServer start() throws IOException {
        return new CloudServer(0);
    }

    /** Runs until stopped, on the port in the system property alvatia.cloud.port or a free one. */
    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(Integer.getInteger("alvatia.cloud.port", 0));
        System.out.println("Cloud stand-in at " + server.url() + " (point -Dalvatia.cloud.endpoint there)");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * From now on, requests that name an app version (header ALVATIA_APP_VERSION, "Android name
     * (code)") with a lower version code are refused as unsupported.
     */
    public synchronized void setOldestSupportedVersionCode(int versionCode) {
        oldestSupportedVersionCode = versionCode;
    }

    /** The accounts: user id by e-mail. */
    public synchronized Map<String, String> users() {
        Map<String, String> users = new LinkedHashMap<>();
        for (Account account : accountsByEmail.values()) {
            users.put(account.email, account.id);
        }
        return users;
    }

    /** The profile the server holds for a user. */
    public synchronized JsonObject userData(String userId) {
        return accountById(userId).data.deepCopy();
    }

    /** Nights of a user id or device uuid, in the order they were last updated. */
    public synchronized List<JsonObject> nights(String owner) {
        List<JsonObject> result = new ArrayList<>();
        Map<String, JsonObject> byDate = nights.get(owner);
        if (byDate != null) {
            for (JsonObject night : byDate.values()) {
                result.add(night.deepCopy());
            }
        }
        result.sort((a, b) -> Double.compare(updated(a), updated(b)));
        return result;
    }

    public synchronized List<Received> sessions() {
        return new ArrayList<>(sessions);
    }

    public synchronized List<Received> feedback() {
        return new ArrayList<>(feedback);
    }

    /** E-mail addresses that a reset was requested for. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Response response;
            synchronized (this) {
                response = route(exchange, body);
            }
            byte[] out = response.body == null ? null : response.body.getBytes(StandardCharsets.UTF_8);
            if (out != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
            exchange.sendResponseHeaders(response.status, out == null ? -1 : out.length);
            if (out != null) {
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(out);
                }
            }
        } catch (RuntimeException e) {
            byte[] out = error("bad_request", String.valueOf(e)).body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, out.length);
            exchange.getResponseBody().write(out);
        } finally {
            exchange.close();
        }
    }

    private static class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private Response route(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean app = authorization != null && !authorization.startsWith("UserToken ");
        String appVersion = exchange.getRequestHeaders().getFirst("ALVATIA_APP_VERSION");
        if (appVersion != null) {
            Matcher versionCode = APP_VERSION_CODE.matcher(appVersion);
            if (!versionCode.find() || Integer.parseInt(versionCode.group(1)) < oldestSupportedVersionCode) {
                return error("unsupported_api_version", appVersion);
            }
        }

        if (method.equals("POST") && path.equals("/api/v1/user")) {
            return app ? createUser(json(body)) : forbidden();
        }
        if (method.equals("POST") && path.equals("/api/v1/auth/authorize")) {
            return app ? authorize(form(new String(body, StandardCharsets.UTF_8))) : forbidden();
        }
        if (method.equals("POST") && path.equals("/api/v1/user/password_reset")) {
            return app ? passwordReset(json(body)) : forbidden();
        }
        Matcher anonymous = ANONYMOUS.matcher(path);
        if (anonymous.matches()) {
            if (!app) {
                return forbidden();
            }
            return store(method, anonymous.group(2), anonymous.group(1), true, exchange, body);
        }
        Matcher user = USER.matcher(path);
        if (user.matches()) {
            String userId = user.group(1);
            String token = authorization == null || app ? null : authorization.substring("UserToken ".length());
            if (!userId.equals(userIdsByToken.get(token))) {
                return forbidden();
            }
            if (user.group(2) == null) {
                if (method.equals("GET")) {
                    return ok(gson.toJson(accountById(userId).data));
                }
                if (method.equals("PUT")) {
                    return putUserData(accountById(userId), json(body));
                }
            } else if (method.equals("GET") && user.group(2).equals("/sleep")) {
                return getNights(userId, query(exchange).get("updated_after"));
            } else {
                return store(method, user.group(2).substring(1), userId, false, exchange, body);
            }
        }
        return error(404, "not_found", method + " " + path);
    }

    private Response createUser(JsonObject credentials) {
        String email = string(credentials, "username");
        String password = string(credentials, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return error("bad_request", "username and password are required");
        }
        if (accountsByEmail.containsKey(email)) {
            return error(409, "username_exists", email);
        }
        // A new account's profile holds the app's defaults: an 8-hour goal and the general audience.
        JsonObject data = new JsonObject();
        data.addProperty("sleep_time_goal", 8 * 60 * 60);
        JsonArray audiences = new JsonArray();
        audiences.add("general");
        data.add("tip_audiences", audiences);
        Account account = new Account(String.valueOf(accountsByEmail.size() + 1), email, password, data);
        accountsByEmail.put(email, account);
        JsonObject identity = new JsonObject();
        identity.addProperty("id", Integer.parseInt(account.id));
        identity.addProperty("email", email);
        return ok(identity.toString());
    }

    private Response authorize(Map<String, String> form) {
        if (!"password".equals(form.get("grant_type"))) {
            return error("bad_request", "grant_type must be password");
        }
        Account account = accountsByEmail.get(form.get("username"));
        if (account == null || !account.password.equals(form.get("password"))) {
            return error("invalid_credentials", null);
        }
        String token = UUID.randomUUID().toString();
        userIdsByToken.put(token, account.id);
        JsonObject result = new JsonObject();
        result.addProperty("user", account.id);
        result.addProperty("access_token", token);
        result.addProperty("token_type", "UserToken");
        return ok(result.toString());
    }

    private Response passwordReset(JsonObject request) {
        String email = string(request, "email");
        if (email == null || !accountsByEmail.containsKey(email)) {
            return error(404, "no_such_user", email);
        }
        passwordResets.add(email);
        JsonObject result = new JsonObject();
        result.addProperty("email", email);
        return ok(result.toString());
    }

    private Response putUserData(Account account, JsonObject data) {
        JsonElement sex = data.get("sex");
        if (sex != null && !sex.isJsonNull() && !sex.getAsString().equals("male") && !sex.getAsString().equals("female")) {
            return error("bad_request", "sex must be male or female");
        }
        account.data = data;
        return ok(null);
    }

    private Response getNights(String userId, String updatedAfter) {
        double after;
        try {
            after = updatedAfter == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(updatedAfter);
        } catch (NumberFormatException e) {
            return error("bad_request", "updated_after is not a number");
        }
        JsonArray result = new JsonArray();
        for (JsonObject night : nights(userId)) {
            if (updated(night) > after) {
                result.add(night);
            }
        }
        return ok(result.toString());
    }

    /** PUT of a night or a session, POST of feedback, for a user or a device. */
    private Response store(String method, String kind, String owner, boolean anonymous, HttpExchange exchange,
            byte[] body) throws IOException {
        if (kind.equals("sleep") && method.equals("PUT")) {
            JsonObject night = json(body);
            String date = string(night, "date");
            if (date == null) {
                return error("bad_request", "date is required");
            }
            // Updated is the server's time in seconds, always later than the one before.
            lastUpdated = Math.max(System.currentTimeMillis() / 1000.0, lastUpdated + 0.001);
            night.addProperty("updated", Double.toString(lastUpdated));
            nights.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(date, night);
            return ok(null);
        }
        if (kind.equals("session") && method.equals("PUT")) {
            Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            byte[] jsonData = parts.remove("json_data");
            if (jsonData == null) {
                return error("bad_request", "json_data part is required");
            }
            JsonObject session = json(jsonData);
            for (Received earlier : sessions) {
                if (earlier.owner.equals(owner) && earlier.json.get("start_timestamp").equals(session.get("start_timestamp"))) {
                    return error(409, "session_already_exists", null);
                }
            }
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                part.setValue(readAll(new InflaterInputStream(new ByteArrayInputStream(part.getValue()))));
            }
            sessions.add(new Received(owner, anonymous, session, parts));
            return ok(null);
        }
        if (kind.equals("feedback") && method.equals("POST")) {
            feedback.add(new Received(owner, anonymous, json(body), Collections.<String, byte[]>emptyMap()));
            return ok(null);
        }
        return error(404, "not_found", method + " " + kind);
    }

    private Account accountById(String userId) {
        for (Account account : accountsByEmail.values()) {
            if (account.id.equals(userId)) {
                return account;
            }
        }
        throw new IllegalArgumentException("No user " + userId);
    }

    private static double updated(JsonObject night) {
        return Double.parseDouble(night.get("updated").getAsString());
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? Collections.<String, String>emptyMap() : form(query);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IllegalArgumentException("Not a multipart body");
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (body.length >= headersStart + 2 && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersEnd);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find() || next < 0) {
                throw new IllegalArgumentException("Malformed multipart body");
            }
            // The part's content ends with the CRLF before the next delimiter.
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.put(name.group(1), content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Response ok(String body) {
        return new Response(200, body);
    }

    private static Response forbidden() {
        return error(403, "forbidden", null);
    }

    private static Response error(String error, String description) {
        return error(400, error, description);
    }

    private static Response error(int status, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("description", description);
        return new Response(status, body.toString());
    }
}
