// Stand-in (test only) for the web servers the app calls: portal.example, shop.example, app.example
// and vaultplay.example. One small HTTPS server on 127.0.0.1:443 with the certificate in
// stubs/server.p12; stubs/hosts points every host name the app uses at it. It answers exactly the
// endpoints the app code calls, computing each answer from the request and its in-memory state, and
// offers a small Java API for tests to seed and inspect that state. Anything else is 404.
//
// Certificate (password changeit), made with:
//   keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -startdate 2025/01/01 -validity 7300
//     -dname "CN=stub-server, O=Stand-in test server" -storetype PKCS12 -keystore server.p12
//     -ext SAN=dns:portal.example,dns:app.example,... (every name in stubs/hosts),ip:127.0.0.1
//   keytool -exportcert -alias stub-server -keystore server.p12 -rfc -file server.pem
//   keytool -importcert -alias stub-server -file server.pem -storetype PKCS12 -keystore truststore.p12
package app.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int PORT = 443;
    public static final String PASSWORD = "changeit";
    /** The six notification preference keys, in the order they are answered. */
    public static final List<String> PREF_KEYS =
            List.of("messages", "mentions", "friends", "trophies", "purchases", "catalog");
    /** WordPress cookie suffix: md5 of the portal's site URL. */
    public static final String COOKIE_HASH = md5("https://portal.example");
    public static final String LOGGED_IN_COOKIE = "wordpress_logged_in_" + COOKIE_HASH;
    public static final String SECURE_COOKIE = "wordpress_sec_" + COOKIE_HASH;

    private static final int MAX_FAILED_LOGINS = 5;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long SESSION_MS = 14 * DAY_MS;
    private static final long TOKEN_MS = 30 * DAY_MS;
    private static final long GRANT_MS = 60L * 60 * 1000;
    private static final Pattern AVATAR_PATH = Pattern.compile("/wp-content/avatars/(\\d{1,9})\\.png");
    private static final Pattern STREAM_PATH = Pattern.compile("/stream/([0-9a-f]{32})");
    // The one listening server of the JVM. Robolectric may load this class once per sandbox, so the
    // HttpsServer (a JDK type) is kept in the system properties, which every class loader sees (as a
    // non-String value, which stringPropertyNames() skips); the loader that last called start() has
    // its handler installed, and its own state answers.
    private static final String SERVER_KEY = "app.stubs.StubServer.server";
    private static final String OWNER_KEY = "app.stubs.StubServer.owner";
    private static StubServer instance;
    private static boolean caseWarned;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByName = new LinkedHashMap<>();
    private final Map<Integer, User> usersById = new LinkedHashMap<>();
    private final Map<String, Integer> failedLogins = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, DeviceToken> tokens = new LinkedHashMap<>();
    private final Map<String, Media> catalog = new LinkedHashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final List<Map<String, Object>> authorizations = new ArrayList<>();
    private final Map<String, Long> completions = new LinkedHashMap<>();
    private final List<Integer> online = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private Map<String, String> lastLoginForm = new LinkedHashMap<>();
    private boolean maintenance;
    private boolean offline;
    private CountDownLatch mediaHold = new CountDownLatch(0);
    private int mediaHeldAfter;
    private boolean refuseTokens;
    private int latestBuild;
    private int minBuild;
    private int licenseDays;

    private StubServer() {
        reset();
    }

    /** Starts the server once per JVM (idempotent) and returns this class loader's instance. */
    public static StubServer start() {
        synchronized (HttpsServer.class) {
            Map<Object, Object> jvm = System.getProperties();
            HttpsServer server = (HttpsServer) jvm.get(SERVER_KEY);
            if (server == null) {
                server = bind();
                jvm.put(SERVER_KEY, server);
            }
            if (instance == null) instance = new StubServer();
            if (jvm.get(OWNER_KEY) != instance) {
                try {
                    server.removeContext("/");
                } catch (IllegalArgumentException none) {
                    // first handler
                }
                StubServer owner = instance;
                server.createContext("/", owner::handle);
                jvm.put(OWNER_KEY, owner);
            }
            return instance;
        }
    }

    /** Forgets all state and seeds the default users, catalog and settings again. */
    public synchronized void reset() {
        usersByName.clear();
        usersById.clear();
        failedLogins.clear();
        sessions.clear();
        tokens.clear();
        catalog.clear();
        grants.clear();
        authorizations.clear();
        completions.clear();
        online.clear();
        requests.clear();
        lastLoginForm = new LinkedHashMap<>();
        maintenance = false;
        offline = false;
        mediaHold.countDown();
        refuseTokens = false;
        latestBuild = 14;
        minBuild = 10;
        licenseDays = 30;
        addUser("ana", "senha-ana-1", 7, "Ana Souza");
        addUser("bruno", "senha-bruno-2", 12, "Bruno Lima");
        addMedia("101", "1001", generatedBytes(1001, 300_001), 42.5);
        addMedia("101", "1002", generatedBytes(1002, 450_007), 63.0);
    }

    // ---- users and login (portal.example) ----

    public synchronized void addUser(String username, String password, int userId, String displayName) {
        User old = usersByName.remove(username.toLowerCase());
        if (old != null) usersById.remove(old.id);
        User user = new User(userId, password, displayName);
        usersByName.put(username.toLowerCase(), user);
        usersById.put(userId, user);
    }

    /** A web-only account: right credentials are answered 403. */
    public synchronized void setWebOnly(String username, boolean webOnly) {
        user(username).webOnly = webOnly;
    }

    /** An account in conflict (e.g. an exchange pending confirmation): right credentials are answered 409. */
    public synchronized void setConflict(String username, boolean conflict) {
        user(username).conflict = conflict;
    }

    /** While on, the login endpoint answers 503. */
    public synchronized void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** While offline every connection is dropped without an answer, as on a network failure. */
    public synchronized void setOffline(boolean on) {
        offline = on;
    }

    /** Each media body sends its first {@code bytes} bytes, then waits for releaseMedia() to send the rest. */
    public synchronized void holdMedia(int bytes) {
        mediaHeldAfter = bytes;
        mediaHold = new CountDownLatch(1);
    }

    /** Lets held media bodies go on; later ones are sent whole. */
    public synchronized void releaseMedia() {
        mediaHold.countDown();
    }

    public synchronized int failedLogins(String username) {
        return failedLogins.getOrDefault(username.toLowerCase(), 0);
    }

    /** The form fields (username and password included) of the last login request. */
    public synchronized Map<String, String> lastLoginForm() {
        return new LinkedHashMap<>(lastLoginForm);
    }

    /** Opens a session for a user without HTTP; returns the cookie "wordpress_logged_in_<hash>=<session>". */
    public synchronized String loginCookie(String username) {
        return LOGGED_IN_COOKIE + "=" + newSession(user(username));
    }

    /** The user id of a session value, or -1. */
    public synchronized int sessionUser(String session) {
        User user = sessionUserOrNull(session);
        return user == null ? -1 : user.id;
    }

    // ---- device tokens (shop.example, app.example) ----

    /** When on, device-token answers a token without the aa1_ prefix, which the app must refuse. */
    public synchronized void setRefuseTokens(boolean refuse) {
        refuseTokens = refuse;
    }

    /** Issues a device token for a user without HTTP (as device-token would) and returns it. */
    public synchronized String issueToken(int userId) {
        return newToken(userById(userId), "aa1_").value;
    }

    public synchronized List<String> issuedTokens() {
        return new ArrayList<>(tokens.keySet());
    }

    /** The user id a token was issued for, or -1. */
    public synchronized int tokenUser(String token) {
        DeviceToken t = tokens.get(token);
        return t == null ? -1 : t.userId;
    }

    public synchronized boolean isRevoked(String token) {
        DeviceToken t = tokens.get(token);
        return t != null && t.revoked;
    }

    // ---- per-user data (app.example) ----

    /** The user's live preference map (six keys, default true); tests may read or put values. */
    public synchronized Map<String, Boolean> prefs(int userId) {
        return userById(userId).prefs;
    }

    public synchronized void addNotification(int userId, String key, String url, String title, String text) {
        userById(userId).notifications.add(Json.object("key", key, "url", url, "title", title, "text", text));
    }

    public synchronized void setUnread(int userId, int count) {
        userById(userId).unread = count;
    }

    /** The members shown as online, in order (each widget-data caller sees the others). */
    public synchronized void setOnline(int... userIds) {
        online.clear();
        for (int id : userIds) online.add(id);
    }

    public synchronized void setBuilds(int latest, int min) {
        latestBuild = latest;
        minBuild = min;
    }

    // ---- vault downloads (vaultplay.example) ----

    public synchronized void addMedia(String courseId, String videoId, byte[] bytes, double durationSec) {
        catalog.put(mediaKey(courseId, videoId), new Media(bytes.clone(), durationSec));
    }

    /** The catalog bytes of an item, or null. */
    public synchronized byte[] mediaBytes(String courseId, String videoId) {
        Media media = catalog.get(mediaKey(courseId, videoId));
        return media == null ? null : media.bytes.clone();
    }

    public synchronized void setLicenseDays(int days) {
        licenseDays = days;
    }

    /** The JSON bodies of the accepted authorize requests, oldest first. */
    public synchronized List<Map<String, Object>> authorizations() {
        return new ArrayList<>(authorizations);
    }

    /** Recorded completions: vaultId to fileBytes. */
    public synchronized Map<String, Long> completions() {
        return new LinkedHashMap<>(completions);
    }

    /** Every request answered, as "METHOD host/path -> status", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        synchronized (this) {
            if (offline) {
                ex.close();
                return;
            }
        }
        String host = host(ex);
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex.getRequestMethod(), host, path, ex, new String(body, StandardCharsets.UTF_8));
                requests.add(ex.getRequestMethod() + " " + host + path + " -> " + reply.status);
            }
        } catch (Exception e) {
            reply = error(500, "internal", String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            for (String[] header : reply.headers) ex.getResponseHeaders().add(header[0], header[1]);
            for (String[] header : reply.headers) keepCase(ex.getResponseHeaders(), header[0]);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body, 0, reply.heldAfter);
                    out.flush();
                    if (reply.hold != null) reply.hold.await();
                    out.write(reply.body, reply.heldAfter, reply.body.length - reply.heldAfter);
                }
            }
        } catch (IOException e) {
            // client went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String host, String path, HttpExchange ex, String body) {
        String where = host + path;
        switch (where) {
            case "portal.example/wp-json/app/v1/browser-session":
                return post(method) ? browserSession(body) : notAllowed();
            case "shop.example/wp-json/mobile-app/v1/device-token":
                return post(method) ? deviceToken(ex, body) : notAllowed();
            case "app.example/wp-json/example-app/v1/device-token/revoke":
                return post(method) ? revoke(ex) : notAllowed();
            case "app.example/wp-json/example-app/v1/notification-prefs":
                if ("GET".equals(method)) return prefsGet(ex);
                return post(method) ? prefsPost(ex, body) : notAllowed();
            case "app.example/wp-json/example-app/v1/widget-data":
                return "GET".equals(method) ? widgetData(ex) : notAllowed();
            case "app.example/wp-json/example-app/v1/app-config":
                return "GET".equals(method) ? appConfig(ex) : notAllowed();
            case "vaultplay.example/wp-json/vaultplay-app/v1/downloads/authorize":
                return post(method) ? authorize(ex, body) : notAllowed();
            case "vaultplay.example/wp-json/vaultplay-app/v1/downloads/complete":
                return post(method) ? complete(body) : notAllowed();
            default:
                break;
        }
        Matcher avatar = AVATAR_PATH.matcher(path);
        if ("app.example".equals(host) && "GET".equals(method) && avatar.matches()) {
            return avatar(Integer.parseInt(avatar.group(1)));
        }
        Matcher stream = STREAM_PATH.matcher(path);
        if ("vaultplay.example".equals(host) && "GET".equals(method) && stream.matches()) {
            return stream(stream.group(1));
        }
        return error(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    private Reply browserSession(String body) {
        if (maintenance) return error(503, "maintenance", "Site under maintenance.");
        Map<String, String> form = parseForm(body);
        lastLoginForm = form;
        String username = form.getOrDefault("username", "").trim();
        String password = form.getOrDefault("password", "");
        if (username.isEmpty() || password.isEmpty()) return error(400, "missing_credentials", "Username and password are required.");
        String name = username.toLowerCase();
        int failures = failedLogins.getOrDefault(name, 0);
        if (failures >= MAX_FAILED_LOGINS) return error(429, "too_many_attempts", "Too many failed logins.");
        User user = usersByName.get(name);
        if (user == null || !user.password.equals(password)) {
            failedLogins.put(name, failures + 1);
            return error(401, "invalid_login", "Wrong username or password.");
        }
        if (user.webOnly) return error(403, "web_account", "This account signs in on the website only.");
        if (user.conflict) return error(409, "account_conflict", "This account has a pending exchange.");
        failedLogins.remove(name);
        String session = newSession(user);
        Reply reply = json(200, Json.object("userId", user.id, "displayName", user.displayName));
        reply.headers.add(new String[] {"Set-Cookie", LOGGED_IN_COOKIE + "=" + session + "; path=/; secure; HttpOnly"});
        reply.headers.add(new String[] {"Set-Cookie", SECURE_COOKIE + "=" + randomHex(16) + "; path=/"});
        return reply;
    }

    private Reply deviceToken(HttpExchange ex, String body) {
        User user = cookieUser(ex);
        if (user == null) return error(401, "not_logged_in", "A logged-in cookie is required.");
        String device = parseForm(body).getOrDefault("device", "").trim();
        if (device.isEmpty()) return error(400, "missing_device", "The device model is required.");
        DeviceToken token = newToken(user, refuseTokens ? "rf0_" : "aa1_");
        return json(200, Json.object("token", token.value, "userId", user.id, "expiresAt", token.expiresAt));
    }

    private Reply revoke(HttpExchange ex) {
        DeviceToken token = tokens.get(bearer(ex));
        if (token == null) return error(401, "invalid_token", "Unknown device token.");
        token.revoked = true;
        return json(200, Json.object("revoked", true));
    }

    private Reply prefsGet(HttpExchange ex) {
        User user = authUser(ex);
        if (user == null) return error(401, "not_logged_in", "Sign in or send a device token.");
        return json(200, Json.object("prefs", prefsJson(user)));
    }

    private Reply prefsPost(HttpExchange ex, String body) {
        User user = authUser(ex);
        if (user == null) return error(401, "not_logged_in", "Sign in or send a device token.");
        Map<String, Object> json = Json.parseObject(body);
        Object prefs = json == null ? null : json.get("prefs");
        if (!(prefs instanceof Map)) return error(400, "invalid_prefs", "Body must be {\"prefs\":{...}}.");
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) prefs).entrySet()) {
            if (PREF_KEYS.contains(entry.getKey()) && entry.getValue() instanceof Boolean) {
                user.prefs.put((String) entry.getKey(), (Boolean) entry.getValue());
            }
        }
        return json(200, Json.object("prefs", prefsJson(user)));
    }

    private Reply widgetData(HttpExchange ex) {
        User user = authUser(ex);
        if (user == null) return error(401, "not_logged_in", "Sign in or send a device token.");
        List<Object> avatars = new ArrayList<>();
        for (int id : online) {
            User other = usersById.get(id);
            if (other == null || other == user) continue;
            avatars.add(Json.object("id", other.id, "name", other.displayName, "url", avatarUrl(other.id)));
        }
        return json(200, Json.object(
                "userName", user.displayName,
                "unreadCount", user.unread,
                "notifications", new ArrayList<>(user.notifications),
                "avatars", avatars));
    }

    private Reply avatar(int userId) {
        if (!usersById.containsKey(userId)) return error(404, "not_found", "No such avatar.");
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((userId * 0.618034f) % 1f, 0.55f, 0.85f);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/png", png.toByteArray());
    }

    private Reply appConfig(HttpExchange ex) {
        int build;
        try {
            build = Integer.parseInt(query(ex).getOrDefault("build", "").trim());
        } catch (NumberFormatException e) {
            return error(400, "invalid_build", "build must be an integer.");
        }
        String state;
        String message;
        if (build < minBuild) {
            state = "unsupported";
            message = "Esta versão não é mais suportada. Atualize o app para continuar.";
        } else if (build < latestBuild) {
            state = "update_available";
            message = "Uma nova versão do app está disponível (build " + latestBuild + ").";
        } else {
            state = "current";
            message = "Você está usando a versão mais recente.";
        }
        return json(200, Json.object("state", state, "latestBuild", latestBuild, "minBuild", minBuild,
                "message", message, "url", "https://appsite.example/app"));
    }

    private Reply authorize(HttpExchange ex, String body) {
        Map<String, Object> json = Json.parseObject(body);
        if (json == null) return error(400, "invalid_json", "Body must be a JSON object.");
        String deviceId = text(json.get("deviceId"));
        String courseId = text(json.get("courseId"));
        String videoId = text(json.get("videoId"));
        if (deviceId.isEmpty() || courseId.isEmpty() || videoId.isEmpty()) {
            return error(400, "missing_fields", "deviceId, courseId and videoId are required.");
        }
        String headerDevice = ex.getRequestHeaders().getFirst("X-Alcar-Device-Id");
        if (headerDevice != null && !headerDevice.equals(deviceId)) {
            return error(400, "device_mismatch", "X-Alcar-Device-Id differs from deviceId.");
        }
        Media media = catalog.get(mediaKey(courseId, videoId));
        if (media == null) return error(404, "unknown_media", "No such course and video.");
        long now = System.currentTimeMillis();
        String token = randomHex(16);
        grants.put(token, new Grant(media, deviceId, now + GRANT_MS));
        authorizations.add(json);
        return json(200, Json.object(
                "streamUrl", "https://vaultplay.example/stream/" + token,
                "duration", media.durationSec,
                "licenseExpiresAt", now + licenseDays * DAY_MS));
    }

    private Reply stream(String token) {
        Grant grant = grants.get(token);
        if (grant == null || grant.expiresAt < System.currentTimeMillis()) return error(404, "unknown_stream", "No such stream.");
        Reply reply = new Reply(200, "video/mp4", grant.media.bytes);
        if (mediaHold.getCount() > 0) {
            reply.hold = mediaHold;
            reply.heldAfter = Math.min(mediaHeldAfter, reply.body.length);
        }
        return reply;
    }

    private Reply complete(String body) {
        Map<String, Object> json = Json.parseObject(body);
        if (json == null) return error(400, "invalid_json", "Body must be a JSON object.");
        String deviceId = text(json.get("deviceId"));
        String vaultId = text(json.get("vaultId"));
        if (deviceId.isEmpty() || vaultId.isEmpty() || !(json.get("fileBytes") instanceof Double)) {
            return error(400, "missing_fields", "deviceId, vaultId and fileBytes are required.");
        }
        boolean knownDevice = false;
        for (Grant grant : grants.values()) knownDevice |= grant.deviceId.equals(deviceId);
        if (!knownDevice) return error(403, "unknown_device", "This device has no download grant.");
        long fileBytes = ((Double) json.get("fileBytes")).longValue();
        completions.put(vaultId, fileBytes);
        return json(200, Json.object("vaultId", vaultId, "fileBytes", fileBytes, "recorded", true));
    }

    // ---- state helpers ----

    private User user(String username) {
        User user = usersByName.get(username.toLowerCase());
        if (user == null) throw new IllegalArgumentException("no user " + username);
        return user;
    }

    private User userById(int userId) {
        User user = usersById.get(userId);
        if (user == null) throw new IllegalArgumentException("no user id " + userId);
        return user;
    }

    private String newSession(User user) {
        String session = randomHex(16);
        sessions.put(session, new Session(user.id, System.currentTimeMillis() + SESSION_MS));
        return session;
    }

    private User sessionUserOrNull(String session) {
        Session s = sessions.get(session);
        if (s == null || s.expiresAt < System.currentTimeMillis()) return null;
        return usersById.get(s.userId);
    }

    private DeviceToken newToken(User user, String prefix) {
        DeviceToken token = new DeviceToken(prefix + randomHex(24), user.id, System.currentTimeMillis() + TOKEN_MS);
        tokens.put(token.value, token);
        return token;
    }

    /** Bearer token (issued with aa1_, not revoked, not expired) or a logged-in cookie. */
    private User authUser(HttpExchange ex) {
        DeviceToken token = tokens.get(bearer(ex));
        if (token != null && !token.revoked && token.value.startsWith("aa1_")
                && token.expiresAt > System.currentTimeMillis()) {
            return usersById.get(token.userId);
        }
        return cookieUser(ex);
    }

    private User cookieUser(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String name = part.substring(0, eq).trim();
                if (!name.startsWith("wordpress_logged_in_")) continue;
                User user = sessionUserOrNull(part.substring(eq + 1).trim());
                if (user != null) return user;
            }
        }
        return null;
    }

    private Map<String, Object> prefsJson(User user) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : PREF_KEYS) out.put(key, user.prefs.getOrDefault(key, true));
        return out;
    }

    private static String mediaKey(String courseId, String videoId) {
        return courseId + "/" + videoId;
    }

    private static String avatarUrl(int userId) {
        return "https://app.example/wp-content/avatars/" + userId + ".png";
    }

    /** Deterministic filler bytes for a catalog item. */
    private static byte[] generatedBytes(long seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return hex(raw);
    }

    // ---- HTTP helpers ----

    private static boolean post(String method) {
        return "POST".equals(method);
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) return "";
        host = host.trim().toLowerCase();
        return host.endsWith(":443") ? host.substring(0, host.length() - 4) : host;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return "";
        return auth.substring(7).trim();
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String text(Object value) {
        if (value == null) return "";
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value).trim();
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String code, String message) {
        return json(status, Json.object("code", code, "message", message, "data", Json.object("status", status)));
    }

    private static Reply notAllowed() {
        return error(405, "rest_method_not_allowed", "Method not allowed.");
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * The JDK server writes header names as "Set-cookie". Names are case-blind in HTTP, but the JDK
     * client's getHeaderFields() map is not, so app code asking it for "Set-Cookie" would miss them.
     * With --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED the name keeps its case.
     */
    @SuppressWarnings("unchecked")
    private static void keepCase(Headers headers, String name) {
        String jdkName = name.charAt(0) + name.substring(1).toLowerCase();
        try {
            Field field = Headers.class.getDeclaredField("map");
            field.setAccessible(true);
            Map<String, List<String>> map = (Map<String, List<String>>) field.get(headers);
            List<String> values = map.remove(jdkName);
            if (values != null) map.put(name, values);
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!caseWarned) System.err.println("StubServer: header " + name + " is sent as " + jdkName
                    + " (add --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED to keep its case)");
            caseWarned = true;
        }
    }

    // ---- server setup ----

    private static HttpsServer bind() {
        try {
            File dir = new File(System.getProperty("stubs.dir", "stubs"));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", tlsProvider());
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stub-server-worker");
                thread.setDaemon(true);
                return thread;
            }));
            // The server's dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(server::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not listen on 127.0.0.1:" + PORT, e);
        }
    }

    /**
     * The server's TLS provider: a private Conscrypt instance when Conscrypt is on the class path (as
     * under Robolectric, which puts Conscrypt first in the provider list, where the JDK's TLS would
     * borrow Conscrypt's key agreement and fail), else the JDK's SunJSSE.
     */
    private static Provider tlsProvider() {
        try {
            return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return Security.getProvider("SunJSSE");
        }
    }

    // ---- records ----

    private static final class User {
        final int id;
        final String password;
        final String displayName;
        final Map<String, Boolean> prefs = Collections.synchronizedMap(new LinkedHashMap<>());
        final List<Object> notifications = new ArrayList<>();
        boolean webOnly;
        boolean conflict;
        int unread;

        User(int id, String password, String displayName) {
            this.id = id;
            this.password = password;
            this.displayName = displayName;
            for (String key : PREF_KEYS) prefs.put(key, true);
        }
    }

    private static final class Session {
        final int userId;
        final long expiresAt;

        Session(int userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class DeviceToken {
        final String value;
        final int userId;
        final long expiresAt;
        boolean revoked;

        DeviceToken(String value, int userId, long expiresAt) {
            this.value = value;
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Media {
        final byte[] bytes;
        final double durationSec;

        Media(byte[] bytes, double durationSec) {
            this.bytes = bytes;
            this.durationSec = durationSec;
        }
    }

    private static final class Grant {
        final Media media;
        final String deviceId;
        final long expiresAt;

        Grant(Media media, String deviceId, long expiresAt) {
            this.media = media;
            this.deviceId = deviceId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();
        CountDownLatch hold;
        int heldAfter;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
