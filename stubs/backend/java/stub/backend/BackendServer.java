/*
 * Stand-in for the app's backend (test scope only, never packaged into the app).
 * A small HTTP server on 127.0.0.1:18080 that speaks the protocol of shared/BACKEND.md: the REST
 * calls (JSON), the HTML pages the app fetches, the version check and placeholder images. It works
 * on the data of stubs/backend/data.json (BackendState) and keeps the changes requests make.
 * It accepts and ignores the signature headers.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import stub.backend.BackendState.User;

public final class BackendServer {

    public static final int PORT = 18080;
    public static final String ORIGIN = "http://127.0.0.1:" + PORT + "/";
    private static final String BASE = "/appli/hawks_native/";
    private static final String UTF_8 = "UTF-8";

    private static final Object LOCK = new Object();
    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static BackendState sState;

    private BackendServer() {
    }

    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        try {
            if (sState == null) {
                reset();
            }
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            sServer.createContext("/", BackendServer::handle);
            sExecutor = Executors.newCachedThreadPool();
            sServer.setExecutor(sExecutor);
            sServer.start();
        } catch (IOException e) {
            sServer = null;
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
        }
    }

    /** Reloads the state from data.json. */
    public static void reset() {
        try {
            BackendState state = new BackendState(dataFile());
            synchronized (LOCK) {
                sState = state;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current state, for tests to inspect; hold no reference across reset(). */
    public static BackendState state() {
        synchronized (LOCK) {
            return sState;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in on " + ORIGIN);
        Thread.currentThread().join();
    }

    private static File dataFile() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/backend/data.json");
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("stubs/backend/data.json not found");
    }

    // ---- request handling ----

    private static final class Request {
        HttpExchange ex;
        String path;
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        String session() {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String pair : cookie.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("PHPSESSID")) return kv[1];
                }
            }
            return null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request();
            r.ex = ex;
            r.path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], r);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
            synchronized (LOCK) {
                route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void route(Request r) throws IOException {
        String path = r.path;
        if (path.startsWith("/api/")) {
            if (path.equals("/api/version")) {
                send(r.ex, 200, "text/plain; charset=UTF-8", version(r.ex.getRequestHeaders().getFirst("v")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/face_picture")) {
                facePicture(r);
            } else {
                JsonObject res = api(r, path.substring(5));
                if (res == null) {
                    send(r.ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(r.ex, 200, "application/json; charset=UTF-8", res.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } else if (path.startsWith("/img/")) {
            send(r.ex, 200, "image/png", png(path, intOf(r.params.get("width"), 64), intOf(r.params.get("height"), 64)));
        } else {
            send(r.ex, 200, "text/html; charset=UTF-8", page(r).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject api(Request r, String name) {
        switch (name) {
            case "login": return login(r);
            case "login_check": return loginCheck(r);
            case "logout": return logout(r);
            case "contents": return contents(r);
            case "send_logs": return sendLogs(r);
            case "stampinfo": return stampInfo(r);
            case "check_stamp_points": return checkStampPoints(r);
            case "feed": return feed(r);
            case "model_check": return modelCheck(r);
            case "tours_log": return toursLog(r);
            case "distribute": return distribute(r, 1);
            case "transfer": return distribute(r, 2);
            case "receive_distribution": return receive(r);
            case "cancel_distribution": return cancelDistribution(r);
            case "return_distribution": return returnDistribution(r);
            case "trade/exhibition_approval": return trade(r, true);
            case "trade/exhibition_approval_cancel": return trade(r, false);
            case "face_upload": return faceUpload(r);
            default: return null;
        }
    }

    // ---- REST endpoints ----

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", code == 200);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject failure(User u) {
        return result(u.failure_code, "しばらくしてから再度お試しください。");
    }

    private static JsonObject unknownUuid() {
        return result(813, "ログイン情報が確認できません。再度ログインしてください。");
    }

    private static void openSession(Request r, User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sState.sessions.put(sid, u.id);
        r.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
    }

    private static JsonObject login(Request r) {
        User u = sState.users.get(r.p("id"));
        if (u == null) return result(807, "IDが正しくありません。");
        if (!u.password.equals(r.p("password"))) return result(806, "パスワードが正しくありません。");
        if (u.login_code != 0) {
            JsonObject o = result(u.login_code, u.login_code == 843
                    ? "機種変更の回数が上限に達しました。" : "本人確認が必要です。");
            o.addProperty("tguard_id", u.tguard_id);
            return o;
        }
        String deviceId = r.p("device_id");
        boolean changed = u.device_id != null && !u.device_id.isEmpty() && !deviceId.isEmpty() && !deviceId.equals(u.device_id);
        u.device_id = deviceId;
        u.app_version = r.p("v");
        u.stamp_check_status = r.p("stamp_check_status");
        JsonObject o = result(200, u.notice == null ? "" : u.notice);
        o.addProperty("uuid", u.uuid);
        o.addProperty("tguard_id", u.tguard_id);
        o.addProperty("auth_status", changed ? 1 : 0);
        openSession(r, u);
        return o;
    }

    private static JsonObject loginCheck(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return unknownUuid();
        if (u.failure_code != 0) return failure(u);
        if (!r.p("device_id").isEmpty()) u.device_id = r.p("device_id");
        if ("1".equals(r.p("device_update"))) u.app_version = r.p("app_version");
        if (r.params.containsKey("stamp_check_status")) u.stamp_check_status = r.p("stamp_check_status");
        JsonObject o = result(200, "");
        o.addProperty("uuid", u.uuid);
        o.addProperty("tguard_id", u.tguard_id);
        o.addProperty("token", u.token);
        openSession(r, u);
        return o;
    }

    private static JsonObject logout(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return unknownUuid();
        if (u.failure_code != 0) return failure(u);
        sState.sessions.values().removeIf(u.id::equals);
        return result(200, "");
    }

    private static JsonObject contents(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return unknownUuid();
        List<String> tourIds = r.p("tour_ids").isEmpty() ? null : Arrays.asList(r.p("tour_ids").split(","));
        List<JsonObject> tickets = new ArrayList<JsonObject>();
        List<String> cids = new ArrayList<String>();
        List<String> tours = new ArrayList<String>();
        for (JsonObject t : sState.ticketsOf(u)) {
            JsonObject c = sState.concerts.get(BackendState.str(t, "cid"));
            String tourId = BackendState.str(c, "tour_id");
            if (tourIds != null && !tourIds.contains(tourId)) continue;
            tickets.add(t);
            if (!cids.contains(BackendState.str(c, "cid"))) cids.add(BackendState.str(c, "cid"));
            if (!tours.contains(tourId)) tours.add(tourId);
        }
        JsonObject o = result(200, "");
        o.addProperty("request_id", "REQ" + (++sState.serial));
        o.add("app_artists", sState.data.getAsJsonArray("artists").deepCopy());
        o.add("app_banners", "1".equals(r.p("banner")) ? sState.data.getAsJsonArray("banners").deepCopy() : new JsonArray());
        JsonArray tourRows = new JsonArray();
        for (JsonElement e : sState.data.getAsJsonArray("tours")) {
            if (tours.contains(BackendState.str(e.getAsJsonObject(), "tour_id"))) tourRows.add(sState.tourJson(e.getAsJsonObject()));
        }
        o.add("app_concert_tours", tourRows);
        JsonArray concertRows = new JsonArray();
        for (String cid : cids) {
            concertRows.add(sState.concertJson(sState.concerts.get(cid)));
        }
        o.add("app_concerts", concertRows);
        JsonArray ticketRows = new JsonArray();
        for (JsonObject t : tickets) {
            ticketRows.add(sState.ticketJson(t, u));
        }
        o.add("app_tickets", ticketRows);
        sState.addStampArrays(o, tickets);
        return o;
    }

    private static JsonObject sendLogs(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return unknownUuid();
        JsonObject data = JsonParser.parseString(r.p("data").isEmpty() ? "{}" : r.p("data")).getAsJsonObject();
        List<String> resendConsumed = new ArrayList<String>();
        List<String> resendViewed = new ArrayList<String>();
        if (data.has("consumes")) {
            for (JsonElement e : data.getAsJsonArray("consumes")) {
                JsonObject c = e.getAsJsonObject();
                String tkid = c.get("tkid").getAsString();
                JsonObject t = sState.tickets.get(tkid);
                if (!sState.holds(u, t)) {
                    resendConsumed.add(tkid);
                } else if (c.get("cancelled_at").getAsLong() > 0) {
                    t.addProperty("consumption_status", 0);
                    t.addProperty("consumed_at", 0);
                } else {
                    t.addProperty("consumption_status", 1);
                    t.addProperty("consumed_at", c.get("consumed_at").getAsLong());
                }
            }
        }
        if (data.has("views")) {
            for (JsonElement e : data.getAsJsonArray("views")) {
                JsonObject v = e.getAsJsonObject();
                String tkid = v.get("tkid").getAsString();
                JsonObject t = sState.tickets.get(tkid);
                if (!sState.holds(u, t)) {
                    resendViewed.add(tkid);
                } else {
                    t.addProperty("is_new", 0);
                    JsonObject view = v.deepCopy();
                    view.addProperty("user", u.id);
                    sState.views.add(view);
                }
            }
        }
        JsonObject o = result(200, "");
        o.addProperty("resend_consumed_tkids", String.join("-", resendConsumed));
        o.addProperty("resend_received_tkids", String.join("-", resendViewed));
        return o;
    }

    private static JsonObject stampInfo(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return unknownUuid();
        List<JsonObject> tickets = new ArrayList<JsonObject>();
        for (String tkid : r.p("tkids").split(",")) {
            JsonObject t = sState.tickets.get(tkid);
            if (sState.holds(u, t)) tickets.add(t);
        }
        JsonObject o = result(200, "");
        sState.addStampArrays(o, tickets);
        return o;
    }

    private static JsonObject checkStampPoints(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return unknownUuid();
        JsonObject t = sState.tickets.get(r.p("tkid"));
        if (!sState.holds(u, t)) return result(821, "");
        JsonObject concert = sState.concerts.get(BackendState.str(t, "cid"));
        JsonObject group = sState.stampGroup(concert);
        if (!"1".equals(BackendState.str(concert, "stamp_logic")) || group == null) return result(821, "");
        boolean stamped = BackendState.num(t, "consumption_status") == 1;
        String passcode = r.p("stamp_pins_axis_passcode");
        boolean hit;
        if (!passcode.isEmpty()) {
            hit = passcode.equals(BackendState.str(group, "passcode"));
            if (hit && stamped) {
                String stampNo = BackendState.str(t, "stamp_no");
                t.addProperty("consumption_status", 0);
                t.addProperty("consumed_at", 0);
                t.addProperty("stamp_no", "");
                return stampResult("0", stampNo == null || stampNo.isEmpty() ? "1" : stampNo, 0);
            }
        } else {
            List<float[][]> samples = new ArrayList<float[][]>();
            if (!r.p("stamp_pins_axis").isEmpty()) {
                for (JsonElement s : JsonParser.parseString(r.p("stamp_pins_axis")).getAsJsonArray()) {
                    JsonArray points = s.isJsonPrimitive() ? JsonParser.parseString(s.getAsString()).getAsJsonArray() : s.getAsJsonArray();
                    float[][] sample = new float[points.size()][];
                    for (int i = 0; i < points.size(); i++) {
                        JsonObject p = points.get(i).getAsJsonObject();
                        sample[i] = new float[]{p.get("x").getAsFloat(), p.get("y").getAsFloat()};
                    }
                    samples.add(sample);
                }
            }
            hit = sState.matchesGroup(group, samples);
            if (hit && stamped) return result(851, "このチケットはすでに押印されています。マイチケットに戻り再読み込みを行います。");
        }
        if (!hit) {
            return stampResult("0", "-1", 0);
        }
        String cid = BackendState.str(t, "cid");
        int no = sState.stampCounters.getOrDefault(cid, 0) + 1;
        sState.stampCounters.put(cid, no);
        long now = BackendState.now();
        t.addProperty("consumption_status", 1);
        t.addProperty("consumed_at", now);
        t.addProperty("stamp_no", String.valueOf(no));
        return stampResult("1", String.valueOf(no), now);
    }

    private static JsonObject stampResult(String opcode, String stampNo, long consumedAt) {
        JsonObject o = result(200, "");
        o.addProperty("flg", "-1".equals(stampNo) ? "0" : "1");
        o.addProperty("opcode", opcode);
        o.addProperty("stamp_no", stampNo);
        o.addProperty("consumed_at", String.valueOf(consumedAt));
        return o;
    }

    private static JsonObject feed(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return unknownUuid();
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonElement e : sState.data.getAsJsonArray("feed")) {
            JsonObject f = e.getAsJsonObject();
            if (r.p("artist_id").isEmpty() || r.p("artist_id").equals(BackendState.str(f, "artist_id"))) items.add(f);
        }
        items.sort(Comparator.comparingLong(f -> f.get("pub_hours_ago").getAsLong()));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(BackendState.TOKYO));
        int offset = intOf(r.params.get("offset"), 0);
        int limit = intOf(r.params.get("limit"), 10);
        JsonArray rows = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            JsonObject f = items.get(i).deepCopy();
            f.addProperty("pubDate", format.format(new Date((BackendState.now() - f.get("pub_hours_ago").getAsLong() * 3600) * 1000)));
            f.remove("pub_hours_ago");
            for (JsonElement a : sState.data.getAsJsonArray("artists")) {
                if (BackendState.str(a.getAsJsonObject(), "id").equals(BackendState.str(f, "artist_id"))) {
                    f.addProperty("artistname", BackendState.str(a.getAsJsonObject(), "name"));
                    f.addProperty("artistImageUrl", BackendState.str(a.getAsJsonObject(), "thumbnail_url"));
                }
            }
            rows.add(f);
        }
        JsonObject channel = new JsonObject();
        channel.add("item", rows);
        JsonObject rss = new JsonObject();
        rss.add("channel", channel);
        JsonObject body = new JsonObject();
        body.add("rss", rss);
        JsonObject o = result(200, "");
        o.add("body", body);
        return o;
    }

    private static JsonObject modelCheck(Request r) {
        boolean unsupported = false;
        for (JsonElement e : sState.data.getAsJsonArray("unsupported_models")) {
            unsupported |= e.getAsString().equals(r.p("model"));
        }
        JsonObject o = result(200, "");
        o.addProperty("support_status", unsupported ? 1 : 0);
        return o;
    }

    private static JsonObject toursLog(Request r) {
        JsonObject log = new JsonObject();
        log.addProperty("request_id", r.p("request_id"));
        log.addProperty("tkids", r.p("tkids"));
        log.addProperty("error_code", r.p("error_code"));
        log.addProperty("user", sState.sessions.get(r.session()));
        sState.toursLogs.add(log);
        JsonObject o = result(200, "");
        o.addProperty("response_id", "RES" + (++sState.serial));
        return o;
    }

    private static JsonObject distributeResult(JsonObject t, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.addProperty("tkid", BackendState.str(t, "tkid"));
        body.addProperty("sessionId", BackendState.str(t, "ticket_distributions_sessionId"));
        JsonObject o = result(200, "");
        o.add("body", body);
        return o;
    }

    private static JsonObject distribute(Request r, int type) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return result(804, "ログインしてください。");
        JsonObject t = sState.tickets.get(r.p("tkid"));
        if (t == null || !u.id.equals(BackendState.str(t, "owner")) || t.has("receiver")) {
            return result(803, "このチケットは分配できません。");
        }
        if (BackendState.num(t, "ticket_distributions_status") != 0) {
            return result(802, "このチケットは分配中です。");
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        t.addProperty("ticket_distributions_status", 1);
        t.addProperty("ticket_distributions_type", type);
        t.addProperty("ticket_distributions_sessionId", sid);
        t.addProperty("ticket_distributions_expiredAt", BackendState.now() + 24 * 3600);
        return distributeResult(t, "チケットが届きました。下のリンクから受け取ってください。\n"
                + "hawksticketapp://distribution/receive?session_id=" + sid);
    }

    private static JsonObject receive(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return result(804, "ログインしてください。");
        for (JsonObject t : sState.tickets.values()) {
            if (r.p("session_id").equals(BackendState.str(t, "ticket_distributions_sessionId"))
                    && BackendState.num(t, "ticket_distributions_status") == 1) {
                if (u.id.equals(BackendState.str(t, "owner"))) return result(802, "ご自身のチケットは受け取れません。");
                t.addProperty("receiver", u.id);
                t.addProperty("ticket_distributions_status", 2);
                return distributeResult(t, "");
            }
        }
        return result(803, "受け取れるチケットがありません。");
    }

    private static void clearDistribution(JsonObject t) {
        t.remove("receiver");
        t.addProperty("ticket_distributions_status", 0);
        t.addProperty("ticket_distributions_sessionId", "");
        t.addProperty("ticket_distributions_expiredAt", 0);
    }

    private static JsonObject cancelDistribution(Request r) {
        for (JsonObject t : sState.tickets.values()) {
            if (!r.p("session_id").isEmpty() && r.p("session_id").equals(BackendState.str(t, "ticket_distributions_sessionId"))
                    && BackendState.num(t, "ticket_distributions_status") == 1) {
                clearDistribution(t);
                return result(200, "");
            }
        }
        return result(803, "分配中のチケットがありません。");
    }

    private static JsonObject returnDistribution(Request r) {
        User u = sState.userByTguardId(r.p("tid"));
        JsonObject t = sState.tickets.get(r.p("tkid"));
        if (u == null || t == null || !u.id.equals(BackendState.str(t, "receiver"))) {
            return result(803, "返却できるチケットがありません。");
        }
        clearDistribution(t);
        return result(200, "");
    }

    private static JsonObject trade(Request r, boolean approve) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null) return result(804, "ログインしてください。");
        JsonObject t = sState.tickets.get(r.p("tkid"));
        if (!sState.holds(u, t)) return result(801, "チケットが見つかりません。");
        if (BackendState.num(t, "ticket_distributions_status") != 0) {
            return result(1001, "分配中または分配済みのチケットです。");
        }
        t.addProperty("is_trade_selected", approve ? 1 : 0);
        t.addProperty("is_trading", approve ? 1 : 0);
        JsonObject body = new JsonObject();
        body.addProperty("result", true);
        JsonObject o = result(200, "");
        o.add("body", body);
        return o;
    }

    private static void facePicture(Request r) throws IOException {
        User u = sState.userByUuid(r.p("uuid"));
        JsonObject o;
        if (u == null) {
            o = result(804, "ログインしてください。");
        } else if (u.facePicture != null || u.face_image) {
            send(r.ex, 200, "image/png", u.facePicture != null ? u.facePicture : png("face/" + u.id, 120, 160));
            return;
        } else {
            o = result(u.face_code == 0 ? 851 : u.face_code, "顔写真の状態: " + (u.face_code == 0 ? 851 : u.face_code));
        }
        send(r.ex, 200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject faceUpload(Request r) {
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null && r.session() != null) u = sState.users.get(sState.sessions.get(r.session()));
        JsonObject o = new JsonObject();
        byte[] image = r.files.get("image_file");
        if (u == null || image == null || image.length == 0) {
            JsonObject error = new JsonObject();
            error.addProperty("message", u == null ? "ログインしてください。" : "画像がありません。");
            o.addProperty("status", 0);
            o.add("error", error);
            return o;
        }
        u.facePicture = image;
        u.face_code = 0;
        o.addProperty("status", 1);
        return o;
    }

    static String version(String v) {
        JsonObject policy = sState.data.getAsJsonObject("version");
        if (compare(v, BackendState.str(policy, "min")) < 0) return "2";
        if (compare(v, BackendState.str(policy, "latest")) < 0) return "1";
        return "0";
    }

    private static int compare(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = intOf(i < x.length ? x[i] : null, 0) - intOf(i < y.length ? y[i] : null, 0);
            if (d != 0) return d;
        }
        return 0;
    }

    // ---- HTML pages ----

    private static String page(Request r) {
        String path = r.path;
        User u = sState.userByUuid(r.p("uuid"));
        if (u == null && r.session() != null) u = sState.users.get(sState.sessions.get(r.session()));
        StringBuilder b = new StringBuilder();
        String title;
        if (path.equals(BASE)) {
            title = "ホーム";
            topPage(b, u);
        } else if (path.equals("/web/distribution")) {
            title = "チケット分配";
            distributionPage(b, sState.userByTguardId(r.p("tid")), r.p("order_no"), r.p("tkid"));
        } else if (path.startsWith("/web/device_change/")) {
            title = "本人確認";
            User t = sState.userByTguardId(r.p("tid"));
            b.append("<p>").append(t == null ? "会員情報が見つかりません。" : "SMS認証で本人確認を行います。").append("</p>")
                    .append(link(ORIGIN + "web/device_change/complete", "認証を完了する"));
        } else if (path.equals("/web/support")) {
            title = "サポート";
            b.append("<ul>").append(item(ORIGIN + "web/support/version", "バージョン情報"))
                    .append(item(ORIGIN + "web/support/stamp_check", "スタンプチェック"))
                    .append(item(ORIGIN + "web/support/logout", "ログアウト")).append("</ul>");
        } else if (path.startsWith("/web/ticket_receive/")) {
            title = "チケット受取";
            User me = sState.userByUuid(path.substring("/web/ticket_receive/".length()));
            b.append("<ul>");
            for (JsonObject t : sState.tickets.values()) {
                if (me != null && BackendState.num(t, "ticket_distributions_status") == 1
                        && !me.id.equals(BackendState.str(t, "owner"))) {
                    b.append(item("hawksticketapp://distribution/receive?session_id=" + BackendState.str(t, "ticket_distributions_sessionId"),
                            "チケット " + BackendState.str(t, "tkid") + " を受け取る"));
                }
            }
            b.append("</ul>");
        } else if (path.startsWith("/web/qr_ticket/")) {
            title = "QRチケット";
            b.append("<p>チケット番号 ").append(esc(path.substring("/web/qr_ticket/".length()))).append("</p>");
        } else if (path.equals(BASE + "mypage/") && u != null) {
            title = "マイページ";
            String upload = ORIGIN + "api/face_upload?uuid=" + u.uuid;
            b.append(link("hawksticketapp://upload_image?url=" + enc(upload), "顔写真を登録する"));
        } else if (path.equals(BASE + "register/complete/") || path.equals(BASE + "register/change/complete/")) {
            title = "登録完了";
            if (u != null && !r.p("device_id").isEmpty()) u.device_id = r.p("device_id");
            b.append("<p>").append(u == null ? "登録できませんでした。" : "登録が完了しました。").append("</p>")
                    .append(link(BASE + "?_post_=1", "ホームへ"));
        } else {
            title = path;
            b.append("<p>").append(u == null ? "" : esc(u.name)).append("</p>")
                    .append(link(BASE + "?_post_=1", "ホームへ"));
        }
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + b + "</body></html>";
    }

    private static void topPage(StringBuilder b, User u) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone(BackendState.TOKYO));
        b.append("<ul>");
        if (u == null) {
            b.append(item("register/mail/?_post_=1", "メールアドレスを登録する"))
                    .append(item("hawksticketapp://passcode/" + UUID.randomUUID().toString().replace("-", ""), "仮登録"));
        } else {
            List<JsonObject> mine = sState.ticketsOf(u);
            mine.sort(Comparator.comparing((JsonObject t) -> BackendState.str(t, "cid"))
                    .thenComparingInt(t -> t.get("branch_no").getAsInt()));
            for (JsonObject t : mine) {
                JsonObject c = sState.concerts.get(BackendState.str(t, "cid"));
                b.append(item("hawksticketapp://ticket/" + BackendState.str(t, "cid") + "." + BackendState.str(t, "tkid"),
                        BackendState.str(c, "place_name") + " " + t.get("branch_no").getAsInt() + "枚目"));
            }
            b.append(item("hawksticketapp://todaysticket?performdate=" + day.format(new Date()), "本日のチケット"))
                    .append(item("feed/?_post_=1", "お知らせ"))
                    .append(item("calendar/", "カレンダー"))
                    .append(item("hawksticketapp://regist/" + u.uuid, "会員登録"))
                    .append(item("hawksticketapp://data_takeover/" + u.uuid, "データ引き継ぎ"))
                    .append(item("register/change/?tguard_id=" + u.tguard_id, "引き継ぎの確認"))
                    .append(item("register/?_regist_=1", "端末の再登録"));
        }
        b.append(item("https://www.example.com/news/?_nb_=1", "公式サイト")).append("</ul>");
    }

    private static void distributionPage(StringBuilder b, User u, String orderNo, String tkid) {
        b.append("<ul>");
        if (u != null) {
            for (JsonObject t : sState.ticketsOf(u)) {
                boolean free = BackendState.num(t, "ticket_distributions_status") == 0;
                if (orderNo.equals(BackendState.str(t, "order_no")) && u.id.equals(BackendState.str(t, "owner")) && free
                        && (tkid.isEmpty() || tkid.equals(BackendState.str(t, "tkid")))) {
                    String query = "?tkid=" + BackendState.str(t, "tkid") + "&uuid=" + u.uuid;
                    b.append(item("hawksticketapp://distribution_page/distribute" + query, t.get("branch_no").getAsInt() + "枚目を分配する"))
                            .append(item("hawksticketapp://distribution_page/transfer" + query, t.get("branch_no").getAsInt() + "枚目を譲渡する"));
                }
            }
        }
        b.append("</ul>");
    }

    private static String item(String href, String text) {
        return "<li>" + link(href, text) + "</li>";
    }

    private static String link(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    /** A PNG filled with one colour picked from the name. */
    private static byte[] png(String name, int width, int height) {
        BufferedImage image = new BufferedImage(Math.min(Math.max(width, 1), 1024), Math.min(Math.max(height, 1), 1024),
                BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                into.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            } catch (IOException | IllegalArgumentException e) {
                into.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request r) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                r.files.put(name, bytes);
            } else {
                r.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
