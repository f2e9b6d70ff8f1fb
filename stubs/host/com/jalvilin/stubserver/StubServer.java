// Stand-in backend: the app's real server can't be had, so this small in-memory server takes its
// place on 127.0.0.1 (port of its choosing). It serves the endpoints the app's apis/ classes call —
// accounts, games and rankings, waves, Kegel, version info, a music search — with the reply envelope
// {"code","msg","data"} (code 0 = success, no "data": null), plus plain pages (agreement, privacy,
// stand-in game/gift/remote-control pages) and the files it was sent or made. It prints each
// verification code as the SMS/email gateway stand-in. The app reaches it through the network
// setting (system property kissone.server); see StubServer.start() and main().
package com.jalvilin.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The app's own versionCode: an offer above it prompts an update. */
    private static final int APP_VERSION = 65;
    private static final long CODE_TTL_MS = 10 * 60 * 1000;
    private static final String[] GAME_NAMES = {"", "Speed Run", "Bubble Pop", "Jump Up", "Catch Me",
            "Fly High", "Kegel Training"};
    private static final String[][] GIFTS = {{"1", "Gold Cup"}, {"2", "Silver Cup"}, {"3", "Bronze Cup"}};
    /** id, name, singer, tone Hz, length ms. */
    private static final Object[][] SONGS = {
            {1001L, "Morning Light", "Ava Stone", 440.0, 3000}, {1002L, "Night Drive", "The Tones", 392.0, 2500},
            {1003L, "Blue Wave", "Ava Stone", 523.3, 2000}, {1004L, "Slow River", "Kai Mori", 329.6, 3500},
            {1005L, "Paper Moon", "Lina Park", 349.2, 2200}, {1006L, "Summer Rain", "The Tones", 587.3, 2800},
            {1007L, "City Lights", "Kai Mori", 659.3, 2400}, {1008L, "Deep Blue", "Lina Park", 293.7, 3200},
            {1009L, "Wave Runner", "Max Reed", 493.9, 2600}, {1010L, "Starfall", "Max Reed", 698.5, 2000},
            {1011L, "Heartbeat", "Ava Stone", 261.6, 3000}, {1012L, "Ocean Song", "The Tones", 440.0, 2100}};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final class User {
        long userId;
        String phone, email, password, userName, headUrl, wxCode;
        int sexyType, registerType, isOnline, inGame;
        String yunxinUserId, yunxinToken;
        Double latitude, longitude;
    }

    private record Code(String code, long at) {
    }

    private record PlayRecord(long userId, int gameId, int score, String month) {
    }

    private static final class Wave {
        int umid, lineCount, madaType, useCount;
        long userId;
        String modelName, waveId, file1, file2;
    }

    private record Plan(int planId, int keglType, String trainTime, int period, LocalDateTime createTime) {
    }

    private record KeglResult(LocalDateTime at, int s1, int s2, int s3, int duration) {
    }

    private record Toy(int userToyId, int toyType, String toyName) {
    }

    private record FileData(String type, byte[] bytes) {
    }

    /** A business error: answered as HTTP 200 with this code and msg. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final SecureRandom random = new SecureRandom();

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();       // "sms|type|phone" / "email|type|addr"
    private final Map<String, String> lastCodes = new HashMap<>(); // phone or email -> last code sent
    private final List<PlayRecord> records = new ArrayList<>();
    private final Map<Integer, Integer> gamePlays = new HashMap<>();
    private final List<Wave> waves = new ArrayList<>();
    private final Map<Long, Plan> plans = new HashMap<>();
    private final Map<Long, List<KeglResult>> keglResults = new HashMap<>();
    private final Map<Long, List<Toy>> toys = new HashMap<>();
    private final Map<String, FileData> files = new HashMap<>();
    private final Map<String, String> queries = new HashMap<>();   // api path -> raw query of its last call
    private long nextUserId = 1001;
    private int nextId = 1;
    private int versionCode = APP_VERSION;
    private int updateType = 0;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        setUpdate(System.getProperty("kissone.stub.update", "none"));
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification code sent to this phone number or email address, or null. */
    public synchronized String lastCode(String phoneOrEmail) {
        return lastCodes.get(phoneOrEmail);
    }

    /** The raw query string of the last call to this api path (e.g. "game/list"), or null. */
    public synchronized String lastQuery(String api) {
        return queries.get(api);
    }

    /** The version offered by getAndroidVersionInfo; updateType 0 none, 1 optional, 2 forced. */
    public synchronized void setVersion(int versionCode, int updateType) {
        this.versionCode = versionCode;
        this.updateType = updateType;
    }

    private void setUpdate(String kind) {
        switch (kind.trim().toLowerCase(Locale.ROOT)) {
            case "optional" -> setVersion(APP_VERSION + 1, 1);
            case "forced" -> setVersion(APP_VERSION + 1, 2);
            default -> setVersion(APP_VERSION, 0);
        }
    }

    /**
     * Runs on its own: prints the base URL and serves until killed. -Dkissone.stub.update=
     * none|optional|forced chooses the version info it offers.
     */
    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("stub server: " + s.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Req r = new Req(ex);
            String p = r.path;
            String api = null;
            for (String prefix : new String[] {"/toy-api/api/", "/shop-api/api/", "/app-api/api/"}) {
                if (p.startsWith(prefix)) api = p.substring(prefix.length());
            }
            if (api != null) {
                Object data;
                String msg = "success";
                int code = 0;
                synchronized (this) {
                    queries.put(api, ex.getRequestURI().getRawQuery());
                    try {
                        data = api(api, r);
                    } catch (Fail f) {
                        data = null;
                        code = f.code;
                        msg = f.getMessage();
                    }
                }
                if (data instanceof Map<?, ?> m && m.containsKey("rows")) {
                    send(ex, 200, "application/json; charset=utf-8", Json.write(data).getBytes(StandardCharsets.UTF_8));
                } else {
                    json(ex, code, msg, data);
                }
            } else if (p.startsWith("/api/music/")) {
                Object data = null;
                Fail fail = null;
                synchronized (this) {
                    try {
                        data = music(p.substring(11), r);
                    } catch (Fail f) {
                        fail = f;
                    }
                }
                if (fail != null) json(ex, fail.code, fail.getMessage(), null);
                else json(ex, 0, "success", data);
            } else if (p.startsWith("/files/")) {
                FileData f;
                synchronized (this) {
                    f = file(p.substring(7));
                }
                if (f == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, f.type, f.bytes);
            } else {
                String html;
                synchronized (this) {
                    html = page(p, r);
                }
                if (html == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void json(HttpExchange ex, int code, String msg, Object data) throws IOException {
        String body = Json.write(Json.obj("code", code, "msg", msg, "data", data));
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
    }

    private Object api(String a, Req r) {
        switch (a) {
            case "common/sendCode": return sendCode(r, false);
            case "common/sendEmailCode": return sendCode(r, true);
            case "common/check/code": return checkCode(r, false);
            case "common/check/email": return checkCode(r, true);
            case "common/register": return register(r);
            case "common/loginByPassword": return login(r);
            case "common/wxLogin": return wxLogin(r);
            case "common/resetPassword": return resetPassword(r);
            case "common/upload/headimg": return uploadHead(r);
            case "common/getHomeData": return homeData();
            case "common/getPlayHomeData": return playHomeData(r);
            case "common/getPlaySortList": return Json.obj("userPlayRecords", page(rankingJson(ranking(month(r))), r));
            case "common/getAndroidVersionInfo": return Json.obj("versionCode", versionCode, "updateType", updateType,
                    "updateContentChs", "版本 " + versionCode + " 已发布。", "updateContentEn", "Version " + versionCode + " is out.",
                    "updateContentJa", "バージョン " + versionCode + " が公開されました。");
            case "common/getPowerfulPlayer": return powerful(month(r));
            case "game/list": return gameList();
            case "game/getUserGameIndexNo": return ownRank(me(r), month(r));
            case "game/enterGame": return enterGame(r);
            case "game/exitGame": me(r).inGame = 0; return null;
            case "game/submitPlayRecord": return submitPlayRecord(r);
            case "kegl/setUserPlan": return setPlan(r);
            case "kegl/getUserPlan": return planJson(plans.get(me(r).userId));
            case "kegl/submitTodayTrainInfo": return submitKegl(r);
            case "kegl/getLastestTrainInfo": return latestKegl(me(r));
            case "kegl/getWeekPlayUserCount": return weekUsers();
            case "user/update": return updateUser(r);
            case "user/getUserType": {
                User u = me(r);
                return Json.obj("userId", u.userId, "registerType", u.registerType, "sexyType", u.sexyType,
                        "phone", u.phone, "email", u.email);
            }
            case "user/enterApp": me(r).isOnline = 1; return null;
            case "user/exitApp": me(r).isOnline = 0; return null;
            case "user/toy/submitToy": return submitToy(r);
            case "user/vanishAccount": return vanish(r);
            case "user/getPlaySortList": return Json.obj("userPlayRecords", page(nearby(r), r));
            case "user/change/phone": return change(r, false);
            case "user/change/email": return change(r, true);
            case "user/model/add": return addWave(r);
            case "user/model/list": return listWaves(r);
            case "user/model/giveLike": return like(r);
            default:
        }
        if (a.startsWith("user/info/")) return userInfo(r, pathId(a));
        if (a.startsWith("user/toy/list/")) return toyList(pathId(a));
        if (a.startsWith("user/getYunxin/")) return yunxin(r, pathId(a));
        throw new Fail(404, "Unknown API: " + a);
    }

    private static long pathId(String a) {
        try {
            return Long.parseLong(a.substring(a.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            throw new Fail(1001, "Bad user id");
        }
    }

    // ---------------------------------------------------------------- accounts

    private User me(Req r) {
        String t = r.token(tokens);
        if (t == null) throw new Fail(401, "Please log in");
        return users.get(tokens.get(t));
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private String phoneParam(Req r) {
        String enc = r.str("phone");
        if (enc == null || enc.isEmpty()) return null;
        String phone = r.aes("phone");
        if (phone == null || !phone.matches("\\+?[0-9]{5,20}")) throw new Fail(1001, "Invalid phone number");
        return phone;
    }

    private static String emailParam(Req r) {
        String email = r.str("email");
        if (email == null || email.isEmpty()) return null;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(1001, "Invalid email address");
        return email.toLowerCase(Locale.ROOT);
    }

    private static String passwordParam(Req r) {
        String psw = r.aes("password");
        if (psw == null || psw.isEmpty()) throw new Fail(1001, "Invalid password");
        return psw;
    }

    /** type 1 register (address must be free), 2 reset (must exist), 3 change (must be free). */
    private Object sendCode(Req r, boolean email) {
        String to = email ? emailParam(r) : phoneParam(r);
        if (to == null) throw new Fail(1001, email ? "Email address required" : "Phone number required");
        int type = r.num("type", 0);
        if (type < 1 || type > 3) throw new Fail(1001, "Invalid code type");
        boolean exists = (email ? byEmail(to) : byPhone(to)) != null;
        if (type == 2 && !exists) throw new Fail(1003, "Account does not exist");
        if (type != 2 && exists) throw new Fail(1002, "Already registered");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put((email ? "email|" : "sms|") + type + "|" + to, new Code(code, System.currentTimeMillis()));
        lastCodes.put(to, code);
        System.out.println("[stub " + (email ? "email" : "sms") + "] code " + code + " -> " + to + " (type " + type + ")");
        return null;
    }

    private boolean codeMatches(boolean email, int type, String to, String code) {
        Code c = codes.get((email ? "email|" : "sms|") + type + "|" + to);
        return c != null && code != null && c.code.equals(code.trim())
                && System.currentTimeMillis() - c.at <= CODE_TTL_MS;
    }

    private void useCode(boolean email, int type, String to, String code) {
        if (!codeMatches(email, type, to, code)) throw new Fail(1005, "Wrong or expired verification code");
        codes.remove((email ? "email|" : "sms|") + type + "|" + to);
    }

    private Object checkCode(Req r, boolean email) {
        String to = email ? emailParam(r) : phoneParam(r);
        if (to == null || !codeMatches(email, r.num("type", 1), to, r.str("code"))) {
            throw new Fail(1005, "Wrong or expired verification code");
        }
        return null;
    }

    private User newUser(String name, int registerType) {
        User u = new User();
        u.userId = nextUserId++;
        u.userName = name == null || name.isEmpty() ? "user" + u.userId : name;
        u.registerType = registerType;
        u.yunxinUserId = "yx" + u.userId;
        u.yunxinToken = hex(16);
        users.put(u.userId, u);
        return u;
    }

    private Object register(Req r) {
        String password = passwordParam(r);
        String phone = phoneParam(r);
        String email = phone == null ? emailParam(r) : null;
        if (phone == null && email == null) throw new Fail(1001, "Phone number or email required");
        if (phone != null ? byPhone(phone) != null : byEmail(email) != null) throw new Fail(1002, "Already registered");
        User u = newUser(r.str("userName"), phone != null ? 1 : 2);
        u.phone = phone;
        u.email = email;
        u.password = password;
        u.sexyType = r.num("sex", 0);
        String head = r.str("headUrl");
        if (head != null && !head.isEmpty()) u.headUrl = head;
        return userJson(u, true, issueToken(u));
    }

    private Object login(Req r) {
        String password = passwordParam(r);
        String phone = phoneParam(r);
        String email = phone == null ? emailParam(r) : null;
        if (phone == null && email == null) throw new Fail(1001, "Phone number or email required");
        User u = phone != null ? byPhone(phone) : byEmail(email);
        if (u == null) throw new Fail(1003, "Account does not exist");
        if (!password.equals(u.password)) throw new Fail(1004, "Wrong password");
        return userJson(u, true, issueToken(u));
    }

    /** WeChat stand-in: the auth code names the WeChat account; the first login creates a user. */
    private Object wxLogin(Req r) {
        String code = r.str("code");
        if (code == null || code.isEmpty()) throw new Fail(1001, "WeChat code required");
        User u = null;
        for (User x : users.values()) if (code.equals(x.wxCode)) u = x;
        if (u == null) {
            u = newUser(null, 3);
            u.wxCode = code;
        }
        return userJson(u, true, issueToken(u));
    }

    private Object resetPassword(Req r) {
        String password = passwordParam(r);
        String phone = phoneParam(r);
        String email = phone == null ? emailParam(r) : null;
        if (phone == null && email == null) throw new Fail(1001, "Phone number or email required");
        User u = phone != null ? byPhone(phone) : byEmail(email);
        if (u == null) throw new Fail(1003, "Account does not exist");
        useCode(email != null, 2, phone != null ? phone : email, r.str("code"));
        u.password = password;
        return null;
    }

    private Object change(Req r, boolean email) {
        User u = me(r);
        String password = passwordParam(r);
        if (!password.equals(u.password)) throw new Fail(1004, "Wrong password");
        String to = email ? emailParam(r) : phoneParam(r);
        if (to == null) throw new Fail(1001, email ? "Email address required" : "Phone number required");
        User other = email ? byEmail(to) : byPhone(to);
        if (other != null && other != u) throw new Fail(1002, "Already registered");
        useCode(email, 3, to, r.str("code"));
        if (email) u.email = to;
        else u.phone = to;
        return null;
    }

    private String issueToken(User u) {
        String t = hex(16);
        tokens.put(t, u.userId);
        return t;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Map<String, Object> userJson(User u, boolean own, String token) {
        return Json.obj("token", token, "userId", u.userId, "userName", u.userName,
                "phone", own ? u.phone : null, "email", own ? u.email : null, "headUrl", u.headUrl,
                "openGameScore", 1, "openModel", 1, "isOnline", u.isOnline, "sexyType", u.sexyType,
                "registerType", u.registerType);
    }

    private Object uploadHead(Req r) {
        Req.Part part = r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (part == null || part.bytes().length == 0) throw new Fail(1001, "No image received");
        byte[] b = part.bytes();
        String ext = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "png"
                : b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "jpg" : null;
        if (ext == null) throw new Fail(1001, "Not a PNG or JPEG image");
        String name = "head/" + (nextId++) + "." + ext;
        files.put(name, new FileData(ext.equals("png") ? "image/png" : "image/jpeg", b));
        return base + "/files/" + name;
    }

    private Object userInfo(Req r, long userId) {
        User u = users.get(userId);
        if (u == null) throw new Fail(1003, "User not found");
        String t = r.token(tokens);
        boolean own = t != null && tokens.get(t) == userId;
        Map<Integer, Integer> plays = new LinkedHashMap<>();
        for (PlayRecord p : records) if (p.userId == userId) plays.merge(p.gameId, 1, Integer::sum);
        List<Object> games = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : plays.entrySet()) games.add(gameJson(e.getKey(), e.getValue()));
        List<long[]> rank = ranking(YearMonth.now().toString());
        Integer indexNo = null;
        for (int i = 0; i < rank.size(); i++) if (rank.get(i)[0] == userId) indexNo = i + 1;
        return Json.obj("user", userJson(u, own, null), "games", games, "indexNo", indexNo);
    }

    private Object updateUser(Req r) {
        User u = me(r);
        String name = r.str("userName");
        if (name != null) {
            if (name.isEmpty() || name.length() > 30) throw new Fail(1001, "Invalid name");
            u.userName = name;
        }
        String head = r.str("headUrl");
        if (head != null) u.headUrl = head.isEmpty() ? null : head;
        if (r.str("latitude") != null || r.str("longitude") != null) {
            try {
                double lat = Double.parseDouble(r.str("latitude"));
                double lon = Double.parseDouble(r.str("longitude"));
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
                u.latitude = lat;
                u.longitude = lon;
            } catch (RuntimeException e) {
                throw new Fail(1001, "Invalid location");
            }
        }
        return null;
    }

    private Object submitToy(Req r) {
        User u = me(r);
        int type = r.num("toyType", 0);
        String name = r.str("toyName");
        if (type <= 0) throw new Fail(1001, "Invalid toy type");
        if (name == null) name = "";
        List<Toy> list = toys.computeIfAbsent(u.userId, k -> new ArrayList<>());
        for (Toy t : list) if (t.toyType == type && t.toyName.equals(name)) return null;
        list.add(new Toy(nextId++, type, name));
        return null;
    }

    private Object toyList(long userId) {
        if (!users.containsKey(userId)) throw new Fail(1003, "User not found");
        List<Object> out = new ArrayList<>();
        for (Toy t : toys.getOrDefault(userId, List.of())) {
            out.add(Json.obj("toyName", t.toyName, "toyType", t.toyType, "userToyId", t.userToyId));
        }
        return out;
    }

    private Object vanish(Req r) {
        User u = me(r);
        users.remove(u.userId);
        tokens.values().removeIf(id -> id == u.userId);
        records.removeIf(p -> p.userId == u.userId);
        waves.removeIf(w -> w.userId == u.userId);
        plans.remove(u.userId);
        keglResults.remove(u.userId);
        toys.remove(u.userId);
        return null;
    }

    private Object yunxin(Req r, long userId) {
        User u = me(r);
        if (u.userId != userId) throw new Fail(403, "Not allowed");
        return Json.obj("userId", u.userId, "yunxinUserId", u.yunxinUserId, "yunxinToken", u.yunxinToken);
    }

    // ---------------------------------------------------------------- games and rankings

    private static String month(Req r) {
        String m = r.str("month");
        try {
            return YearMonth.parse(m).toString();
        } catch (Exception e) {
            return YearMonth.now().toString();
        }
    }

    private Map<String, Object> gameJson(int id, int playCount) {
        return Json.obj("gameId", id, "gameName", gameName(id), "playCount", playCount,
                "gameUrl", base + "/kistoy/game" + id + "/");
    }

    private static String gameName(int id) {
        return id >= 1 && id < GAME_NAMES.length ? GAME_NAMES[id] : "Game " + id;
    }

    private List<Object> gameList() {
        List<Object> out = new ArrayList<>();
        for (int id = 1; id < GAME_NAMES.length; id++) out.add(gameJson(id, gamePlays.getOrDefault(id, 0)));
        return out;
    }

    private static int gameId(Req r) {
        int id = r.num("gameId", 0);
        if ((id < 1 || id > 7) && id != 100) throw new Fail(1001, "Unknown game");
        return id;
    }

    private Object enterGame(Req r) {
        User u = me(r);
        int id = gameId(r);
        u.inGame = id;
        gamePlays.merge(id, 1, Integer::sum);
        return null;
    }

    private Object submitPlayRecord(Req r) {
        User u = me(r);
        int id = gameId(r);
        int score = r.num("score", -1);
        if (score < 0) throw new Fail(1001, "Invalid score");
        records.add(new PlayRecord(u.userId, id, score, YearMonth.now().toString()));
        return null;
    }

    /** The month's ranking: {userId, total score}, best first (ties: earlier user first). */
    private List<long[]> ranking(String month) {
        Map<Long, Long> sum = new LinkedHashMap<>();
        for (PlayRecord p : records) if (p.month.equals(month)) sum.merge(p.userId, (long) p.score, Long::sum);
        List<long[]> out = new ArrayList<>();
        for (Map.Entry<Long, Long> e : sum.entrySet()) out.add(new long[] {e.getKey(), e.getValue()});
        out.sort(Comparator.<long[]>comparingLong(x -> -x[1]).thenComparingLong(x -> x[0]));
        return out;
    }

    private Map<String, Object> rankJson(User u, int indexNo, long score) {
        return Json.obj("userId", u.userId, "userName", u.userName, "headUrl", u.headUrl,
                "indexNo", indexNo, "score", score, "isOnline", u.isOnline);
    }

    private List<Object> rankingJson(List<long[]> rank) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < rank.size(); i++) out.add(rankJson(users.get(rank.get(i)[0]), i + 1, rank.get(i)[1]));
        return out;
    }

    private static List<Object> page(List<Object> all, Req r) {
        int num = Math.max(1, r.num("pageNum", 1));
        int size = r.num("pageSize", 10);
        if (size <= 0) size = 10;
        int from = (int) Math.min((long) (num - 1) * size, all.size());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private Map<String, Object> ownRank(User u, String month) {
        List<long[]> rank = ranking(month);
        for (int i = 0; i < rank.size(); i++) {
            if (rank.get(i)[0] == u.userId) return rankJson(u, i + 1, rank.get(i)[1]);
        }
        return rankJson(u, 0, 0);
    }

    private Object homeData() {
        int all = 0;
        for (int v : gamePlays.values()) all += v;
        List<Object> banners = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            banners.add(Json.obj("imgGoto", base + "/pages/banner" + i + ".html", "imgId", String.valueOf(i),
                    "imgUrl", base + "/files/img/banner" + i + ".png"));
        }
        List<Object> top = rankingJson(ranking(YearMonth.now().toString()));
        return Json.obj("gameList", gameList(), "imgList", banners,
                "userPlayRecords", top.subList(0, Math.min(10, top.size())), "allPlayCount", all);
    }

    private Object playHomeData(Req r) {
        String month = month(r);
        List<Object> gifts = new ArrayList<>();
        for (String[] g : GIFTS) {
            gifts.add(Json.obj("giftId", Integer.parseInt(g[0]), "giftName", g[1],
                    "giftImg", base + "/files/img/gift" + g[0] + ".png"));
        }
        return Json.obj("gifts", gifts, "powerfulUsers", powerful(month), "userPlayRecords", rankingJson(ranking(month)));
    }

    /** The month's top ten, each tagged with the game that earned them the most points. */
    private List<Object> powerful(String month) {
        List<long[]> rank = ranking(month);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < Math.min(10, rank.size()); i++) {
            User u = users.get(rank.get(i)[0]);
            Map<Integer, Integer> byGame = new HashMap<>();
            for (PlayRecord p : records) {
                if (p.userId == u.userId && p.month.equals(month)) byGame.merge(p.gameId, p.score, Integer::sum);
            }
            int best = byGame.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
            int waveCount = (int) waves.stream().filter(w -> w.userId == u.userId).count();
            out.add(Json.obj("userId", u.userId, "userName", u.userName, "headUrl", u.headUrl, "isOnline", u.isOnline,
                    "openGameScore", 1, "openModel", 1, "reportCount", waveCount, "score", rank.get(i)[1],
                    "tag", gameName(best)));
        }
        return out;
    }

    /** The month's ranking among users within `distance` km of the caller (who is always in it). */
    private List<Object> nearby(Req r) {
        User me = me(r);
        double km = r.num("distance", 100);
        List<long[]> rank = ranking(month(r));
        List<Object> out = new ArrayList<>();
        for (long[] e : rank) {
            User u = users.get(e[0]);
            boolean near = u == me || me.latitude != null && u.latitude != null
                    && km(me.latitude, me.longitude, u.latitude, u.longitude) <= km;
            if (near) out.add(rankJson(u, out.size() + 1, e[1]));
        }
        return out;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- waves

    private Object addWave(Req r) {
        User u = me(r);
        String name = r.str("modelName");
        String waveId = r.str("waveId");
        int lineCount = r.num("lineCount", 0);
        if (name == null || name.isEmpty()) throw new Fail(1001, "Wave name required");
        if (waveId == null || waveId.isEmpty()) throw new Fail(1001, "Wave id required");
        if (lineCount < 1 || lineCount > 3) throw new Fail(1001, "Invalid line count");
        byte[] f1 = sqlite(r, "dbFile1", lineCount != 2);
        byte[] f2 = sqlite(r, "dbFile2", lineCount != 1);
        Wave w = null;
        for (Wave x : waves) if (x.userId == u.userId && x.waveId.equals(waveId)) w = x;
        if (w == null) {
            w = new Wave();
            w.umid = nextId++;
            w.userId = u.userId;
            w.waveId = waveId;
            waves.add(w);
        }
        w.modelName = name;
        w.lineCount = lineCount;
        w.madaType = r.num("madaType", 0);
        w.file1 = f1 == null ? null : "wave/" + w.umid + "_1.db";
        w.file2 = f2 == null ? null : "wave/" + w.umid + "_2.db";
        if (f1 != null) files.put(w.file1, new FileData("application/x-sqlite3", f1));
        if (f2 != null) files.put(w.file2, new FileData("application/x-sqlite3", f2));
        return null;
    }

    private static byte[] sqlite(Req r, String part, boolean needed) {
        Req.Part p = r.files.get(part);
        if (!needed) return null;
        if (p == null) throw new Fail(1001, "Missing file " + part);
        byte[] b = p.bytes();
        if (b.length < 16 || !new String(b, 0, 15, StandardCharsets.ISO_8859_1).equals("SQLite format 3")) {
            throw new Fail(1001, part + " is not an SQLite file");
        }
        return b;
    }

    private Object listWaves(Req r) {
        String mada = r.str("madaType");
        String uid = r.str("userId");
        List<Object> all = new ArrayList<>();
        for (int i = waves.size() - 1; i >= 0; i--) {
            Wave w = waves.get(i);
            if (mada != null && !mada.isEmpty() && !String.valueOf(w.madaType).equals(mada)) continue;
            if (uid != null && !uid.isEmpty() && !String.valueOf(w.userId).equals(uid)) continue;
            User u = users.get(w.userId);
            all.add(Json.obj("umid", w.umid, "userId", w.userId, "modelName", w.modelName,
                    "headUrl", u.headUrl, "userName", u.userName,
                    "dbFileUrl1", w.file1 == null ? "" : base + "/files/" + w.file1,
                    "dbFileUrl2", w.file2 == null ? "" : base + "/files/" + w.file2,
                    "status", 1, "useCount", w.useCount, "lineCount", w.lineCount,
                    "waveId", w.waveId, "madaType", w.madaType));
        }
        return Json.obj("code", 0, "msg", "success", "rows", page(all, r), "total", all.size());
    }

    private Object like(Req r) {
        int umid = r.num("umid", 0);
        for (Wave w : waves) {
            if (w.umid == umid) {
                w.useCount++;
                return null;
            }
        }
        throw new Fail(1006, "Wave not found");
    }

    // ---------------------------------------------------------------- Kegel

    private Object setPlan(Req r) {
        User u = me(r);
        int type = r.num("keglType", -1);
        int period = r.num("period", 0);
        String time = r.str("trainTime");
        if (type < 0) throw new Fail(1001, "Invalid training type");
        if (period <= 0) throw new Fail(1001, "Invalid period");
        try {
            LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm"));
        } catch (Exception e) {
            throw new Fail(1001, "Invalid training time");
        }
        plans.put(u.userId, new Plan(nextId++, type, time, period, LocalDateTime.now()));
        return null;
    }

    private static Object planJson(Plan p) {
        if (p == null) return null;
        return Json.obj("planId", p.planId, "keglType", p.keglType, "trainTime", p.trainTime,
                "period", p.period, "createTime", p.createTime.format(TIME));
    }

    private Object submitKegl(Req r) {
        User u = me(r);
        int s1 = r.num("game1Score", -1), s2 = r.num("game2Score", -1), s3 = r.num("game3Score", -1);
        int duration = r.num("duration", -1);
        if (s1 < 0 || s2 < 0 || s3 < 0 || duration < 0) throw new Fail(1001, "Invalid training data");
        List<KeglResult> list = keglResults.computeIfAbsent(u.userId, k -> new ArrayList<>());
        KeglResult res = new KeglResult(LocalDateTime.now(), s1, s2, s3, duration);
        list.removeIf(x -> x.at.toLocalDate().equals(res.at.toLocalDate())); // one result per day
        list.add(res);
        return keglJson(u, res);
    }

    /** index: the day number of this result within the current plan (days trained so far). */
    private Map<String, Object> keglJson(User u, KeglResult res) {
        Plan p = plans.get(u.userId);
        int index = 0;
        for (KeglResult x : keglResults.get(u.userId)) {
            if ((p == null || !x.at.isBefore(p.createTime)) && !x.at.isAfter(res.at)) index++;
        }
        return Json.obj("duration", res.duration, "game1Score", res.s1, "game2Score", res.s2,
                "game3Score", res.s3, "index", index, "submitTime", res.at.format(TIME));
    }

    private Object latestKegl(User u) {
        List<KeglResult> list = keglResults.get(u.userId);
        if (list == null || list.isEmpty()) return Json.obj();
        return keglJson(u, list.get(list.size() - 1));
    }

    /** Users who trained since this week's Monday. */
    private int weekUsers() {
        LocalDateTime monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay();
        int n = 0;
        for (List<KeglResult> list : keglResults.values()) {
            if (list.stream().anyMatch(x -> !x.at.isBefore(monday))) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- music search

    private Object music(String a, Req r) {
        if (a.equals("search")) {
            String q = r.str("name") == null ? "" : r.str("name").toLowerCase(Locale.ROOT);
            List<Object> hits = new ArrayList<>();
            for (Object[] s : SONGS) {
                if (((String) s[1]).toLowerCase(Locale.ROOT).contains(q) || ((String) s[2]).toLowerCase(Locale.ROOT).contains(q)) {
                    hits.add(Json.obj("id", s[0], "name", s[1], "singer", s[2], "duration", s[4],
                            "cover", base + "/files/img/song" + s[0] + ".png"));
                }
            }
            int pageNo = Math.max(1, r.num("page", 1));
            int limit = r.num("limit", 10);
            if (limit <= 0) limit = 10;
            int from = Math.min((pageNo - 1) * limit, hits.size());
            return Json.obj("songs", hits.subList(from, Math.min(hits.size(), from + limit)));
        }
        if (a.equals("url")) {
            for (Object[] s : SONGS) {
                if (String.valueOf(s[0]).equals(r.str("id"))) {
                    return Json.obj("id", s[0], "url", base + "/files/music/" + s[0] + ".wav");
                }
            }
            throw new Fail(1006, "Song not found");
        }
        throw new Fail(404, "Unknown API: music/" + a);
    }

    // ---------------------------------------------------------------- files and pages

    private FileData file(String name) {
        FileData f = files.get(name);
        if (f != null) return f;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("img/(banner|gift|song)(\\d+)\\.png").matcher(name);
        if (m.matches()) {
            int n = Integer.parseInt(m.group(2));
            int[] colours = m.group(1).equals("banner") ? new int[] {0x3F51B5, 0xE91E63}
                    : m.group(1).equals("gift") ? new int[] {0xFFC107, 0x9E9E9E, 0xCD7F32} : new int[] {0x009688};
            if (m.group(1).equals("song") ? song(n) == null : n < 1 || n > colours.length) return null;
            f = new FileData("image/png", Media.png(m.group(1).equals("banner") ? 96 : 48, 48,
                    colours[m.group(1).equals("song") ? 0 : n - 1]));
        } else if (name.startsWith("music/") && name.endsWith(".wav")) {
            Object[] s;
            try {
                s = song(Long.parseLong(name.substring(6, name.length() - 4)));
            } catch (NumberFormatException e) {
                return null;
            }
            if (s == null) return null;
            f = new FileData("audio/wav", Media.wav((Double) s[3], (Integer) s[4]));
        } else {
            return null;
        }
        files.put(name, f);
        return f;
    }

    private static Object[] song(long id) {
        for (Object[] s : SONGS) if ((Long) s[0] == id) return s;
        return null;
    }

    private String page(String p, Req r) {
        String script = "<script>function keyboardHide(s){}</script>";
        if (p.matches("/(app-api|kistoy-api)/common/agreement/index.html")) {
            return html("User agreement", script + "<p>Stand-in agreement page served by the stub backend.</p>"
                    + "<p>By using the app you agree to use the toy safely and to keep your account details private.</p>");
        }
        if (p.matches("/(app-api|kistoy-api)/common/privacy/index.html")) {
            return html("Privacy policy", script + "<p>Stand-in privacy page served by the stub backend.</p>"
                    + "<p>The app sends your account, play records and uploaded waves to its server only.</p>");
        }
        java.util.regex.Matcher g = java.util.regex.Pattern.compile("/kistoy/game(\\d+)/(index.html)?").matcher(p);
        if (g.matches()) {
            int id = Integer.parseInt(g.group(1));
            if (id < 1 || id >= GAME_NAMES.length) return null;
            return html(gameName(id), "<p>Stand-in game page: the game's own server is not part of this project.</p>"
                    + "<p>Plays so far: " + gamePlays.getOrDefault(id, 0) + "</p>");
        }
        if (p.matches("/kistoy/grid_game4/(index.html)?")) {
            return html("Grid game", "<p>Stand-in game page: the game's own server is not part of this project.</p>");
        }
        if (p.matches("/kistoy/gift/(index.html)?")) {
            StringBuilder sb = new StringBuilder("<p>Stand-in gift page.</p><ul>");
            for (String[] gift : GIFTS) sb.append("<li>No.").append(gift[0]).append(": ").append(esc(gift[1])).append("</li>");
            sb.append("</ul>");
            try {
                User u = users.get(Long.parseLong(r.str("userId")));
                if (u != null) {
                    Map<String, Object> own = ownRank(u, YearMonth.now().toString());
                    sb.append("<p>").append(esc(u.userName)).append(": rank ").append(own.get("indexNo"))
                            .append(", score ").append(own.get("score")).append(" this month</p>");
                }
            } catch (RuntimeException ignored) {
                // no or unknown userId: the page shows only the gifts
            }
            return html("Gifts", sb.toString());
        }
        if (p.matches("/pages/banner[12].html")) {
            return html("News", "<p>Stand-in banner page " + p.charAt(13) + ".</p>");
        }
        if (p.equals("/receiver/index.html") || p.equals("/web/sender/index.html")) {
            return html("Remote control", "<script>function appCallJS(s){document.getElementById('s').textContent=s;}</script>"
                    + "<p>Stand-in remote-control page: the remote-control service is not part of this project.</p><p id=\"s\"></p>");
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
