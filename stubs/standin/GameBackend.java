// Stand-in for the game backend: the kit's API at https://[env-]api.gameservice.example/ (HttpUtil,
// NetPathManager) and the log upload at https://backend.example/ (HttpUtil2). One JDK HttpsServer on
// port 443 of the address the hosts file gives for api.gameservice.example; users are kept in memory.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameBackend {
    private static final String USER = "/apiuser/v1/independent/user/";
    private static final ZoneOffset ZONE = ZoneOffset.ofHours(8);
    private static final DateTimeFormatter BIRTHDAY = DateTimeFormatter.ofPattern("uuuuMMdd");
    private static GameBackend running;

    /** Bodies of the data reports and of the log uploads received, in order. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<LocalDate, Integer> days = new ConcurrentHashMap<>();
    private final AtomicInteger nextUid = new AtomicInteger(10001);
    private final SecureRandom random = new SecureRandom();
    private volatile long clockOffset;
    private HttpsServer server;

    private static class User {
        int uid, status, hasReportRole;
        String loginName, loginPassword, uuid, authToken, birthday = "";
        long time;
    }

    public static synchronized GameBackend start() throws Exception {
        stop();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes set themselves up on their first engine; that must not meet the
        // Conscrypt provider a Robolectric test puts first, which cannot do their EC parameters.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        Security.removeProvider("Conscrypt");
        try {
            ctx.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, at);
        }
        GameBackend b = new GameBackend();
        b.server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("api.gameservice.example"), 443), 0);
        b.server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        b.server.createContext("/", b::handle);
        b.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        b.server.start();
        running = b;
        return b;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Sets the server's clock (epoch ms); it runs on from there. */
    public void setTime(long epochMs) {
        clockOffset = epochMs - System.currentTimeMillis();
    }

    /** Marks a day of the calendar: 1 holiday, 2 a weekend day that is a working day. */
    public void markDay(LocalDate day, int status) {
        days.put(day, status);
    }

    /** An account made by the operator; a birthday (yyyyMMdd) makes it real-name certified. */
    public int addUser(String loginName, String loginPassword, String birthday) {
        User u = newUser(loginName, loginPassword);
        u.birthday = birthday;
        u.status = birthday.isEmpty() ? 0 : 1;
        return u.uid;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private LocalDate today() {
        return Instant.ofEpochMilli(now()).atOffset(ZONE).toLocalDate();
    }

    private User newUser(String loginName, String loginPassword) {
        User u = new User();
        u.uid = nextUid.getAndIncrement();
        u.loginName = loginName;
        u.loginPassword = loginPassword;
        u.uuid = UUID.randomUUID().toString();
        u.time = now();
        users.put(loginName, u);
        return u;
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) query.put(pair.substring(0, i), pair.substring(i + 1));
        }
        byte[] in = ex.getRequestBody().readAllBytes();
        int code = 200;
        JsonObject answer;
        try {
            JsonObject body = in.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
            answer = answer(ex.getRequestURI().getPath(), query, body);
            if (answer == null) code = 404;
        } catch (RuntimeException e) {
            answer = null;
            code = 400;
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private JsonObject answer(String path, Map<String, String> query, JsonObject body) {
        switch (path) {
            case USER + "getTodayIsHoliday": {
                JsonObject d = new JsonObject();
                d.addProperty("date", today().toString());
                d.addProperty("status", days.getOrDefault(today(), 0));
                d.addProperty("timeStamp", now());
                return ok(d);
            }
            case USER + "getLoginNameRandomNew": {
                if (query.getOrDefault("deviceId", "").isEmpty()) return fail(400, "设备id为空");
                String name;
                do {
                    name = "mx" + (10000000 + random.nextInt(90000000));
                } while (users.containsKey(name));
                StringBuilder pwd = new StringBuilder();
                for (int i = 0; i < 8; i++) pwd.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
                User u = newUser(name, pwd.toString());
                JsonObject d = user(u);
                d.addProperty("loginPassword", u.loginPassword);
                return ok(d);
            }
            case USER + "login": {
                User u = users.get(text(body, "loginName"));
                if (u == null || !u.loginPassword.equals(text(body, "loginPassword"))) {
                    return fail(401, "账号或密码错误");
                }
                u.authToken = UUID.randomUUID().toString().replace("-", "");
                u.time = now();
                return ok(user(u));
            }
            case USER + "findUserAgeByUid": {
                User u = byUid(query.getOrDefault("uid", ""));
                if (u == null) return fail(404, "用户不存在");
                JsonObject d = new JsonObject();
                d.addProperty("age", age(u));
                d.addProperty("birthday", u.birthday);
                return ok(d);
            }
            case USER + "certificationUser": {
                User u = byUid(text(body, "uid"));
                if (u == null) return fail(404, "用户不存在");
                String idCard = text(body, "idCard");
                LocalDate birth = null;
                if (!text(body, "realName").trim().isEmpty() && idCard.matches("\\d{17}[\\dXx]")) {
                    try {
                        birth = LocalDate.parse(idCard.substring(6, 14), BIRTHDAY);
                    } catch (RuntimeException ignored) {
                    }
                }
                if (birth == null || birth.isAfter(today())) return fail(400, "姓名或身份证号有误");
                u.birthday = idCard.substring(6, 14);
                u.status = 1;
                JsonObject d = new JsonObject();
                d.addProperty("uid", u.uid);
                d.addProperty("age", age(u));
                d.addProperty("birthday", u.birthday);
                return ok(d);
            }
            case "/apitool/v1/mxcms/engine/reportedData/IndependentReportInfo": {
                reports.add(body);
                User u = byUid(text(body, "uid"));
                if (u != null) u.hasReportRole = 1;
                return ok(null);
            }
            case USER + "reportIndependentLog": {
                if (text(body, "logContent").isEmpty()) return fail(400, "日志为空");
                logs.add(body);
                return ok(null);
            }
            default:
                return null;
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private User byUid(String uid) {
        for (User u : users.values()) {
            if (String.valueOf(u.uid).equals(uid)) return u;
        }
        return null;
    }

    /** Whole years from the birthday to the server's today; 0 while no birthday is known. */
    private int age(User u) {
        if (u.birthday.isEmpty()) return 0;
        return Period.between(LocalDate.parse(u.birthday, BIRTHDAY), today()).getYears();
    }

    private JsonObject user(User u) {
        JsonObject d = new JsonObject();
        d.addProperty("uid", u.uid);
        d.addProperty("loginName", u.loginName);
        d.addProperty("age", age(u));
        d.addProperty("birthday", u.birthday);
        d.addProperty("uuid", u.uuid);
        d.addProperty("time", u.time);
        d.addProperty("authToken", u.authToken);
        d.addProperty("status", u.status);
        d.addProperty("hasReportRole", u.hasReportRole);
        return d;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("isOk", true);
        o.addProperty("code", 200);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject fail(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("isOk", false);
        o.addProperty("code", code);
        JsonObject m = new JsonObject();
        m.addProperty("message", text);
        o.add("message", m);
        return o;
    }
}
