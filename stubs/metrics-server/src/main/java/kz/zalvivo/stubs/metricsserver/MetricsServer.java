// A small replacement for the company metrics server, written for local runs and tests.
package kz.zalvivo.stubs.metricsserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the HTTP calls the ZalviVo Metrics plugin makes. The data folder keeps the issued tokens and,
 * in a JSON-lines file per path, every accepted event with the user who sent it, so a restart with the
 * same config forgets neither.
 */
public final class MetricsServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String HEARTBEATS = "/v1/heartbeats";
    private static final String TOKENS_FILE = "tokens.jsonl";
    private static final Set<String> EVENT_PATHS = Set.of(HEARTBEATS, "/v3/datasource",
            "/v1/execution-events", "/worklog/commit", "/error-handling", "/error-handling/from-queue");
    private static final Set<String> AUTHENTICATED_ROUTES =
            Set.of("GET /v1/server-settings", "GET /v1/user/today", "GET /is-project-belongs");

    private final Path configFile;
    private final HttpServer http;
    private Config config;
    private FileTime configTime;
    private final Map<String, String> userByToken = new HashMap<>();

    private MetricsServer(Path configFile) throws IOException {
        this.configFile = configFile.toAbsolutePath();
        this.configTime = Files.getLastModifiedTime(this.configFile);
        this.config = Config.load(this.configFile);
        for (JsonObject line : readLines(TOKENS_FILE)) {
            userByToken.put(line.get("token").getAsString(), line.get("user").getAsString());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), config.port), 0);
        http.createContext("/", this::handle);
    }

    /** Reads the config, starts listening on 127.0.0.1 (port 0 = a free port) and returns the running server. */
    public static MetricsServer start(Path configFile) {
        try {
            MetricsServer server = new MetricsServer(configFile);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        MetricsServer server = start(Path.of(args.length > 0 ? args[0] : "stubs/metrics-server/metrics-server.json"));
        System.out.println("Metrics server listening on http://127.0.0.1:" + server.getPort());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            reloadConfigIfChanged();
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + path;
            switch (route) {
                case "POST /v1/auth/sign-in" -> signIn(ex);
                case "GET /v1/jetbrains-plugin/version" -> sendJson(ex, 200, json("pluginVersion", config.pluginVersion));
                case "GET /v1/jetbrains-plugin/download" -> download(ex);
                default -> {
                    boolean isEvent = route.equals("POST " + path) && EVENT_PATHS.contains(path);
                    if (!isEvent && !AUTHENTICATED_ROUTES.contains(route)) {
                        send(ex, 404, "text/plain", "Not found");
                        return;
                    }
                    String user = userOf(ex);
                    if (user == null) {
                        send(ex, 401, "text/plain", "Unknown or missing token");
                        return;
                    }
                    String body;
                    if (isEvent) {
                        if (!storeEvents(user, path, readBody(ex))) {
                            send(ex, 400, "text/plain", "Payload does not decrypt to a JSON array of objects");
                            return;
                        }
                        body = "";
                    } else if (route.equals("GET /v1/server-settings")) {
                        body = GSON.toJson(config.settings);
                    } else if (route.equals("GET /v1/user/today")) {
                        body = today(user);
                    } else {
                        body = projectsBelonging(ex.getRequestURI().getRawQuery());
                    }
                    ex.getResponseHeaders().set("Plugin-Settings-Hash", settingsHash());
                    send(ex, 200, "application/json", body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    /** Re-reads the config file when its modification time changes; a broken edit keeps the old config. */
    private void reloadConfigIfChanged() throws IOException {
        FileTime time = Files.getLastModifiedTime(configFile);
        if (time.equals(configTime)) {
            return;
        }
        try {
            config = Config.load(configFile);
            configTime = time;
        } catch (Exception e) {
            System.err.println("Keeping the previous config, cannot read " + configFile + ": " + e);
        }
    }

    private void signIn(HttpExchange ex) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(readBody(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "Sign-in body is not a JSON object");
            return;
        }
        String username = stringOf(request.get("username"));
        String password = stringOf(request.get("password"));
        if (username == null || password == null || !password.equals(config.users.get(username))) {
            send(ex, 500, "text/plain", "Wrong login or password");
            return;
        }
        String token = UUID.randomUUID().toString();
        userByToken.put(token, username);
        JsonObject line = json("token", token);
        line.addProperty("user", username);
        appendLines(TOKENS_FILE, GSON.toJson(line) + "\n");
        sendJson(ex, 200, json("token", token));
    }

    private void download(HttpExchange ex) throws IOException {
        Path zip = config.pluginZip == null ? null : config.resolve(config.pluginZip);
        if (zip == null || !Files.isRegularFile(zip)) {
            send(ex, 404, "text/plain", "No plugin zip");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, Files.size(zip));
        Files.copy(zip, ex.getResponseBody());
    }

    private String userOf(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("Bearer ") ? null : userByToken.get(header.substring(7).trim());
    }

    /** Decrypts the body; if it is a JSON array of objects, appends them with their user and returns true. */
    private boolean storeEvents(String user, String path, String body) throws IOException {
        JsonArray array;
        try {
            JsonElement parsed = JsonParser.parseString(decrypt(body.trim(), config.payloadKey));
            if (!parsed.isJsonArray()) {
                return false;
            }
            array = parsed.getAsJsonArray();
        } catch (Exception e) {
            return false;
        }
        StringBuilder lines = new StringBuilder();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject line = json("user", user);
            line.add("event", element);
            lines.append(GSON.toJson(line)).append('\n');
        }
        appendLines(eventsFile(path), lines);
        return true;
    }

    private static String eventsFile(String path) {
        return path.substring(1).replace('/', '_') + ".jsonl";
    }

    private void appendLines(String file, CharSequence lines) throws IOException {
        Path folder = config.resolve(config.dataFolder);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(file), lines,
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The JSON lines of a file in the data folder; none where it does not exist yet. */
    private List<JsonObject> readLines(String file) throws IOException {
        Path data = config.resolve(config.dataFolder).resolve(file);
        List<JsonObject> lines = new ArrayList<>();
        if (Files.exists(data)) {
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                lines.add(JsonParser.parseString(line).getAsJsonObject());
            }
        }
        return lines;
    }

    /** The user's time today: the gaps between sorted heartbeat timestamps, each capped at the gap limit. */
    private String today(String user) throws IOException {
        ZoneId zone = config.zone();
        LocalDate today = LocalDate.now(zone);
        List<Double> times = new ArrayList<>();
        for (JsonObject line : readLines(eventsFile(HEARTBEATS))) {
            if (!user.equals(stringOf(line.get("user")))) {
                continue;
            }
            try {
                double seconds = line.getAsJsonObject("event").get("timestamp").getAsDouble();
                if (Instant.ofEpochMilli((long) (seconds * 1000)).atZone(zone).toLocalDate().equals(today)) {
                    times.add(seconds);
                }
            } catch (RuntimeException e) {
                // no usable timestamp: kept on file, not counted
            }
        }
        times.sort(null);
        double total = 0;
        for (int i = 1; i < times.size(); i++) {
            total += Math.min(times.get(i) - times.get(i - 1), config.gapLimitSeconds);
        }
        long s = (long) total;
        JsonObject answer = json("totalTimeSpent", String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        answer.addProperty("bonusTime", "0:00:00");
        answer.addProperty("username", user);
        return GSON.toJson(answer);
    }

    private String projectsBelonging(String rawQuery) {
        JsonArray projects = new JsonArray();
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!param.startsWith("projectNames=")) {
                continue;
            }
            for (String name : URLDecoder.decode(param.substring(13), StandardCharsets.UTF_8).split(",")) {
                if (!name.isBlank()) {
                    JsonObject project = json("projectName", name.trim());
                    project.addProperty("isBelongsToCompany", config.companyRepositories.contains(name.trim()));
                    projects.add(project);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("projects", projects);
        return GSON.toJson(answer);
    }

    private String settingsHash() throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(GSON.toJson(config.settings).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    /** The plugin's payload encoding: default "AES" cipher, key text zero-padded to 16 bytes, Base64 text. */
    private static String decrypt(String base64, String keyText) throws Exception {
        byte[] key = new byte[16];
        byte[] keyBytes = keyText.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(keyBytes, 0, key, 0, Math.min(keyBytes.length, key.length));
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static JsonObject json(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static String stringOf(JsonElement element) {
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
