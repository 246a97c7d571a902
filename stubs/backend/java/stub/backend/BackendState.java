/*
 * Stand-in for the app's backend (test scope only, never packaged into the app).
 * Holds the state of the stand-in server: loaded from stubs/backend/data.json, changed by requests.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackendState {

    static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");
    private static final long DAY = 24 * 60 * 60;
    private static final List<String> CONCERT_INTERNAL = Arrays.asList("start_day", "end_day",
            "offline_start_hour", "offline_end_hour", "seat_display_day");
    private static final List<String> TICKET_INTERNAL = Arrays.asList("owner", "receiver", "consumed_day");

    /** A user of the data file plus what requests store about it. */
    public static final class User {
        public String id;
        public String password;
        public String uuid;
        public String tguard_id;
        public String token;
        public String name;
        /** 842/843/844 forces that login answer; 0 logs in. */
        public int login_code;
        /** 801/811/812: the login check and logout fail with that retryable code; 0 runs them. */
        public int failure_code;
        /** A notice sent as the login message. */
        public String notice;
        /** 851-857 when the user has no face picture. */
        public int face_code;
        /** true: a generated face picture is served. */
        public boolean face_image;
        public String device_id;
        public String app_version;
        public String stamp_check_status;
        public transient byte[] facePicture;
    }

    public final JsonObject data;
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Tickets by tkid; the rows hold their changing state (consumption, distribution, trade). */
    public final Map<String, JsonObject> tickets = new LinkedHashMap<String, JsonObject>();
    public final Map<String, JsonObject> concerts = new LinkedHashMap<String, JsonObject>();
    /** PHPSESSID -> user id. */
    public final Map<String, String> sessions = new HashMap<String, String>();
    public final List<JsonObject> views = new ArrayList<JsonObject>();
    public final List<JsonObject> toursLogs = new ArrayList<JsonObject>();
    final Map<String, Integer> stampCounters = new HashMap<String, Integer>();
    final long loadedAt = now();
    int serial;

    BackendState(File file) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        Gson gson = new Gson();
        for (JsonElement e : data.getAsJsonArray("users")) {
            User u = gson.fromJson(e, User.class);
            users.put(u.id, u);
        }
        for (JsonElement e : data.getAsJsonArray("concerts")) {
            concerts.put(str(e.getAsJsonObject(), "cid"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("tickets")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("consumed_day")) {
                t.addProperty("consumption_status", 1);
                t.addProperty("consumed_at", midnight() + t.get("consumed_day").getAsLong() * DAY + 19 * 3600);
            }
            tickets.put(str(t, "tkid"), t);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** 00:00 Asia/Tokyo of today, in seconds. */
    static long midnight() {
        return LocalDate.now(TOKYO).atStartOfDay(TOKYO).toEpochSecond();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    public User userByUuid(String uuid) {
        for (User u : users.values()) {
            if (u.uuid.equals(uuid)) return u;
        }
        return null;
    }

    public User userByTguardId(String tguardId) {
        for (User u : users.values()) {
            if (u.tguard_id.equals(tguardId)) return u;
        }
        return null;
    }

    /** The user holds the ticket: owner, or receiver of a distribution. */
    boolean holds(User u, JsonObject t) {
        return t != null && (u.id.equals(str(t, "owner")) || u.id.equals(str(t, "receiver")));
    }

    List<JsonObject> ticketsOf(User u) {
        List<JsonObject> res = new ArrayList<JsonObject>();
        for (JsonObject t : tickets.values()) {
            if (holds(u, t)) res.add(t);
        }
        return res;
    }

    private static JsonObject merge(JsonObject defaults, JsonObject row, List<String> internal) {
        JsonObject o = defaults.deepCopy();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (!internal.contains(e.getKey())) o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    JsonObject concertJson(JsonObject c) {
        JsonObject o = merge(data.getAsJsonObject("concert_defaults"), c, CONCERT_INTERNAL);
        long start = midnight() + c.get("start_day").getAsLong() * DAY;
        o.addProperty("start_date", start);
        o.addProperty("end_date", midnight() + c.get("end_day").getAsLong() * DAY);
        o.addProperty("offline_start", start + c.get("offline_start_hour").getAsLong() * 3600);
        o.addProperty("offline_end", start + c.get("offline_end_hour").getAsLong() * 3600);
        o.addProperty("seat_display_date", c.has("seat_display_day")
                ? midnight() + c.get("seat_display_day").getAsLong() * DAY : 0);
        return o;
    }

    JsonObject ticketJson(JsonObject t, User viewer) {
        JsonObject o = merge(data.getAsJsonObject("ticket_defaults"), t, TICKET_INTERNAL);
        User owner = users.get(str(t, "owner"));
        User holder = t.has("receiver") ? users.get(str(t, "receiver")) : owner;
        o.addProperty("tguard_id", holder.tguard_id);
        o.addProperty("username", holder.name);
        o.addProperty("ownername", owner.name);
        o.addProperty("applicant_tguard_id", owner.tguard_id);
        o.addProperty("kenri_flg", viewer.id.equals(holder.id) ? 1 : 0);
        return o;
    }

    JsonObject tourJson(JsonObject tour) {
        JsonObject o = tour.deepCopy();
        o.remove("distribution_end_day");
        String tourId = str(tour, "tour_id");
        o.addProperty("id", tourId);
        for (JsonElement a : data.getAsJsonArray("artists")) {
            if (str(a.getAsJsonObject(), "id").equals(str(tour, "artist_id"))) {
                o.addProperty("artist_name", str(a.getAsJsonObject(), "name"));
            }
        }
        int future = 0;
        for (JsonObject c : concerts.values()) {
            if (tourId.equals(str(c, "tour_id")) && c.get("end_day").getAsLong() >= 0) future = 1;
        }
        o.addProperty("default_flag", future);
        o.addProperty("distribution_end", tour.has("distribution_end_day")
                ? midnight() + tour.get("distribution_end_day").getAsLong() * DAY : 0);
        return o;
    }

    /** The five app_stamp_* arrays for these tickets, put into out. */
    void addStampArrays(JsonObject out, List<JsonObject> ticketRows) {
        Set<String> tkids = new HashSet<String>();
        Set<String> configIds = new HashSet<String>();
        for (JsonObject t : ticketRows) {
            tkids.add(str(t, "tkid"));
            configIds.add(str(concerts.get(str(t, "cid")), "configuration_id"));
        }
        JsonArray relations = rows("stamp_relations", "tkid", tkids);
        JsonArray groupRelations = rows("stamp_group_relations", "configuration_id", configIds);
        JsonArray groups = rows("stamp_groups", "id", values(groupRelations, "stamp_group_id"));
        JsonArray stamps = rows("stamps", "id", values(relations, "stamp_id"));
        for (JsonElement s : stamps) {
            s.getAsJsonObject().addProperty("stamp_image_updated_at", loadedAt);
        }
        out.add("app_stamp_group_relations", groupRelations);
        out.add("app_stamp_groups", groups);
        out.add("app_stamp_coordinates", rows("stamp_coordinates", "stamp_group_id", values(groups, "id")));
        out.add("app_stamp_relations", relations);
        out.add("app_stamps", stamps);
    }

    private JsonArray rows(String table, String key, Set<String> keys) {
        JsonArray res = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(table)) {
            JsonObject o = e.getAsJsonObject();
            if (keys.contains(str(o, key))) {
                JsonObject row = o.deepCopy();
                row.addProperty("created_at", loadedAt);
                row.addProperty("updated_at", loadedAt);
                row.addProperty("deleted_at", 0);
                res.add(row);
            }
        }
        return res;
    }

    private static Set<String> values(JsonArray rows, String key) {
        Set<String> res = new HashSet<String>();
        for (JsonElement e : rows) {
            res.add(str(e.getAsJsonObject(), key));
        }
        return res;
    }

    /** The stamp group of a concert (through its configuration id), or null. */
    JsonObject stampGroup(JsonObject concert) {
        for (JsonElement r : data.getAsJsonArray("stamp_group_relations")) {
            if (str(r.getAsJsonObject(), "configuration_id").equals(str(concert, "configuration_id"))) {
                String groupId = str(r.getAsJsonObject(), "stamp_group_id");
                for (JsonElement g : data.getAsJsonArray("stamp_groups")) {
                    if (groupId.equals(str(g.getAsJsonObject(), "id"))) return g.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** true when one sample fits the group's coordinates, scored as the app's StampView does. */
    boolean matchesGroup(JsonObject group, List<float[][]> samples) {
        List<float[]> target = new ArrayList<float[]>();
        for (JsonElement e : data.getAsJsonArray("stamp_coordinates")) {
            JsonObject c = e.getAsJsonObject();
            if (str(group, "id").equals(str(c, "stamp_group_id"))) {
                target.add(new float[]{c.get("x").getAsFloat(), c.get("y").getAsFloat()});
            }
        }
        float threshold = group.get("threshold").getAsFloat();
        double offsetTheta = 0.15f;
        double offsetRadius = 0.1f;
        if (threshold >= 0 && threshold <= 1) {
            offsetTheta = threshold;
            offsetRadius = threshold;
        }
        for (float[][] sample : samples) {
            if (sample.length > 2 && sample.length == target.size()
                    && matches(score(target.toArray(new float[0][])), score(sample), offsetTheta, offsetRadius)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(List<double[][]> targetScores, List<double[][]> checkScores,
                                   double offsetTheta, double offsetRadius) {
        for (double[][] target : targetScores) {
            for (double[][] check : checkScores) {
                boolean unmatch = false;
                for (int j = 0; j < target.length; j++) {
                    if (Math.abs(target[j][0] - check[j][0]) / (2 * Math.PI) > offsetTheta
                            || Math.abs(target[j][1] - check[j][1]) > offsetRadius) {
                        unmatch = true;
                        break;
                    }
                }
                if (!unmatch) return true;
            }
        }
        return false;
    }

    /** For each farthest point from the centroid: the (theta, radius) of every point, sorted. */
    private static List<double[][]> score(float[][] points) {
        float sumX = 0;
        float sumY = 0;
        for (float[] p : points) {
            sumX += p[0];
            sumY += p[1];
        }
        float ox = sumX / points.length;
        float oy = sumY / points.length;
        float radiusMax = 0;
        List<float[]> maxPoints = new ArrayList<float[]>();
        for (float[] p : points) {
            float dx = ox - p[0];
            float dy = oy - p[1];
            float radius = dx * dx + dy * dy;
            if (radiusMax <= 0 || (radius > 0 && radiusMax / radius < 0.95f)) {
                maxPoints.clear();
                maxPoints.add(p);
                radiusMax = radius;
            } else if (radiusMax < radius || radius / radiusMax > 0.95f) {
                maxPoints.add(p);
                radiusMax = Math.max(radiusMax, radius);
            }
        }
        List<double[][]> scores = new ArrayList<double[][]>();
        for (float[] q : maxPoints) {
            double[][] score = new double[points.length][];
            for (int i = 0; i < points.length; i++) {
                float[] p = points[i];
                if (q[0] == p[0] && q[1] == p[1]) {
                    score[i] = new double[]{0, 1};
                    continue;
                }
                float ax = p[0] - ox;
                float ay = p[1] - oy;
                float bx = q[0] - ox;
                float by = q[1] - oy;
                double aLen = Math.sqrt(ax * ax + ay * ay);
                double bLen = Math.sqrt(bx * bx + by * by);
                double c = Math.max(Math.min((ax * bx + ay * by) / aLen / bLen, 1), -1);
                double s = Math.max(Math.min((ax * by - ay * bx) / aLen / bLen, 1), -1);
                double theta = (s >= 0) ? Math.acos(c) : 2 * Math.PI - Math.acos(c);
                score[i] = new double[]{theta, aLen / bLen};
            }
            Arrays.sort(score, (a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
            scores.add(score);
        }
        return scores;
    }
}
