package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.ParkingData.str;

/**
 * Stands in for the garage server of the parking SDK com.valbevel, at /garage/ (deploy.properties' service.api,
 * local.api, internet.api and the gate locker URLs): app.php and local.php pages (form POSTs, reply envelope
 * {status, message, response}, an error code in "response" on failure), socketclient.php for the bay lockers (raw
 * "OK"/"Fail") and the floor maps (any path ending in FLOOR.svg or GARAGE_FLOOR.svg, from data/maps/). The car park
 * is the one of data/parking.json (its bays and reservations, made through CRS); data/garage.json adds the bays'
 * shapes, the lanes of beacons and their graph, areas, gates, and keeps the tracking records, lockers and log
 * uploads' opinions while the server runs. Bay status: 1 free, 0 used (a car's tracking record is in it), 2 reserved
 * (an active CRS reservation), or what the bay's sensor says through {@link #setBayStatus}.
 */
public class Garage {
    static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

    static void install(StubServer server) {
        server.context("/garage/", ex -> {
            String path = ex.getRequestURI().getPath(), script = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = StubServer.form(ex.getRequestURI().getRawQuery());
            Store s = server.store;
            if (script.endsWith(".svg")) {
                File map = new File(s.dir, "maps/" + (script.contains("_") ? script : str(garage(s), "garage_id") + "_" + script));
                StubServer.send(ex, map.isFile() ? 200 : 404, "image/svg+xml", map.isFile() ? Files.readAllBytes(map.toPath()) : new byte[0]);
                return;
            }
            if (script.equals("socketclient.php")) {
                String answer;
                synchronized (s) {
                    answer = locker(s, query.getOrDefault("IP", ""), query.getOrDefault("Status", ""));
                }
                StubServer.send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String page = query.getOrDefault("page", "");
            Map<String, String> f = page.equals("uploadLog") ? multipart(ex) : StubServer.form(StubServer.body(ex));
            Object reply;
            synchronized (s) {
                reply = page(s, page, f);
            }
            System.out.println("[garage] " + page);
            server.json(ex, StubServer.GSON.toJson(reply).replace("{host}", "127.0.0.1:" + server.port()));
        });
    }

    static JsonObject root(Store s) {
        return s.data("garage").getAsJsonObject();
    }

    static JsonObject garage(Store s) {
        return ParkingData.root(s).getAsJsonObject("garage");
    }

    static Map<String, Object> fail(Store s, String code) {
        return Crs.envelope("fail", str(root(s).getAsJsonObject("messages"), code), code);
    }

    /** The member's ID (the SDK may be built with the member number); an unknown one as it is. */
    static String memberID(Store s, String idOrNumber) {
        JsonObject m = s.member(idOrNumber);
        return m == null ? idOrNumber : str(m, "memberID");
    }

    static Object page(Store s, String page, Map<String, String> f) {
        JsonObject g = root(s);
        String member = memberID(s, f.getOrDefault("memberID", ""));
        switch (page) {
            case "get_garage_data": {
                float ver = Float.parseFloat(f.getOrDefault("dataVer", "-1").isEmpty() ? "-1" : f.get("dataVer"));
                if (ver >= g.get("dataVer").getAsFloat()) return Crs.ok("");
                JsonObject info = g.getAsJsonObject("garage_data").deepCopy();
                info.addProperty("garage_id", str(garage(s), "garage_id"));
                info.addProperty("garage_name", str(garage(s), "garage_name"));
                info.addProperty("space_total", bays(s).size());
                JsonObject r = new JsonObject();
                r.add("floor_sensor_data", g.get("floor_sensor_data"));
                r.add("garage_data", info);
                r.add("changeReserveSpace", g.get("changeReserveSpace"));
                r.add("garage_gate_data", g.get("garage_gate_data"));
                r.add("image_data", floors(s, ""));
                r.add("dataVer", g.get("dataVer"));
                return Crs.ok(r);
            }
            case "parking_space_list": {
                JsonArray list = new JsonArray();
                for (JsonObject b : bays(s)) list.add(bayView(s, b));
                return Crs.ok(list);
            }
            case "sdk_valid_reserve_record": {
                JsonObject r = ParkingData.activeReservation(s, member);
                if (r == null) return Crs.ok(null);
                JsonObject d = new JsonObject();
                for (String k : List.of("reserve_id", "floor", "device_id", "space_name", "locker_ip", "sentinel_1", "sentinel_2")) d.addProperty(k, str(r, k));
                String[] related = str(g.getAsJsonObject("bays").getAsJsonObject(str(r, "device_id")), "Related_N").split(",");
                if (str(r, "sentinel_1").isEmpty()) d.addProperty("sentinel_1", related[0]);
                if (str(r, "sentinel_2").isEmpty()) d.addProperty("sentinel_2", related[related.length - 1]);
                d.addProperty("reserve_status", str(r, "enter_time").isEmpty() ? 3 : 0);
                return Crs.ok(Map.of("reserve_data", d));
            }
            case "recommend_parking_space": {
                JsonObject held = g.getAsJsonObject("recommended");
                held.remove(member);
                for (JsonObject b : bays(s)) {
                    boolean here = str(b, "floor").equals(f.get("floor")) && (f.getOrDefault("area", "").isEmpty() || str(b, "area").equals(f.get("area")));
                    boolean vipOnly = b.has("vip") && !"y".equalsIgnoreCase(str(s.member(member), "isVIP"));
                    if (here && !vipOnly && status(s, str(b, "device_id")) == 1 && !held.asMap().containsValue(b.get("device_id"))) {
                        held.addProperty(member, str(b, "device_id"));
                        return Crs.ok(bayView(s, b));
                    }
                }
                return fail(s, "104006");
            }
            case "recommend_cancel": {
                if (str(g.getAsJsonObject("recommended"), member).equals(f.get("device_id"))) g.getAsJsonObject("recommended").remove(member);
                return Crs.ok("");
            }
            case "uploadLog": {
                if (!f.containsKey("fileToUpload")) return fail(s, "100400");
                String name = new File(f.get("fileToUpload.filename")).getName();
                try {
                    Files.write(new File(s.files("garage-logs"), member + "_" + name).toPath(), f.get("fileToUpload").getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return Crs.ok(name);
            }
            case "user_opinion": {
                JsonObject o = new JsonObject();
                for (String k : List.of("memberID", "opinion", "logFile")) o.addProperty(k, f.getOrDefault(k, ""));
                g.getAsJsonArray("opinions").add(o);
                return Crs.ok("");
            }
            case "garage_floor_available":
                return Crs.ok(floors(s, f.getOrDefault("floor_id", "")));
            case "get_one_space_status": {
                if (bay(s, f.getOrDefault("device_id", "")) == null) return fail(s, "100400");
                return Crs.ok(Map.of("BayStatus", String.valueOf(status(s, f.get("device_id"))))); // a text, as the SDK compares it
            }
            case "parking_tracking_insert": {
                if (member.isEmpty()) return fail(s, "100401");
                JsonObject r = "yes".equals(f.get("isOutGate")) ? new JsonObject() : position(s, f);
                r.addProperty("recordID", String.valueOf(ParkingData.seq(s, "garageRecordSeq")));
                for (String k : List.of("reserved_id", "enter_datetime", "exit_datetime", "isOutGate")) r.addProperty("_" + k, f.getOrDefault(k, ""));
                g.getAsJsonObject("tracking").add(member, r);
                return Crs.ok(Map.of("recordID", str(r, "recordID")));
            }
            case "space_tracking_lite": {
                JsonObject r = g.getAsJsonObject("tracking").getAsJsonObject(member);
                String id = f.getOrDefault("recordID", "");
                if (r == null || !r.has("floor") || (!id.isEmpty() && !id.equals(str(r, "recordID")))) return fail(s, "102026");
                return Crs.ok(Store.view(r));
            }
            case "floor_area_space_lite": {
                JsonObject node = node(s, f.getOrDefault("floor_sensor_id", ""));
                if (node == null) return fail(s, "100400");
                List<Map<String, Object>> list = new ArrayList<>();
                for (JsonObject b : bays(s))
                    if (str(b, "floor").equals(str(node, "floor")))
                        list.add(Map.of("SensorID", str(b, "device_id"), "BayStatus", status(s, str(b, "device_id")), "isBlock", "no"));
                return Crs.ok(list);
            }
            default:
                return fail(s, "100404");
        }
    }

    // ---- the car park

    static List<JsonObject> bays(Store s) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : ParkingData.root(s).getAsJsonArray("bays")) list.add(e.getAsJsonObject());
        return list;
    }

    static JsonObject bay(Store s, String deviceID) {
        for (JsonObject b : bays(s)) if (str(b, "device_id").equals(deviceID)) return b;
        return null;
    }

    static JsonObject node(Store s, String sensorID) {
        for (JsonElement e : root(s).getAsJsonArray("floor_sensor_data"))
            if (str(e.getAsJsonObject(), "sensor_id").equals(sensorID)) return e.getAsJsonObject();
        return null;
    }

    /** 0 used, 1 free, 2 reserved, or what the bay's sensor last said (5 in repair...). */
    static int status(Store s, String deviceID) {
        JsonObject said = root(s).getAsJsonObject("bayStatus");
        if (said.has(deviceID)) return said.get(deviceID).getAsInt();
        for (Map.Entry<String, JsonElement> t : root(s).getAsJsonObject("tracking").entrySet())
            if (str(t.getValue().getAsJsonObject(), "device_id").equals(deviceID)) return 0;
        for (JsonElement e : ParkingData.arr(ParkingData.root(s), "reservations"))
            if (str(e.getAsJsonObject(), "device_id").equals(deviceID) && ParkingData.active(e.getAsJsonObject())) return 2;
        return 1;
    }

    /** The bay's sensor's part (for tests and the start command): a status for the bay; 1 (free) also means the car in it has left. */
    public static void setBayStatus(Store s, String deviceID, int status) {
        synchronized (s) {
            root(s).getAsJsonObject("bayStatus").remove(deviceID);
            if (status != 1) root(s).getAsJsonObject("bayStatus").addProperty(deviceID, status);
            else root(s).getAsJsonObject("tracking").entrySet().removeIf(t -> str(t.getValue().getAsJsonObject(), "device_id").equals(deviceID));
        }
    }

    /** A bay as parking_space_list gives it (BaySensor). */
    static JsonObject bayView(Store s, JsonObject b) {
        JsonObject shape = root(s).getAsJsonObject("bays").getAsJsonObject(str(b, "device_id")), v = new JsonObject();
        JsonArray rect = shape.getAsJsonArray("rect"), size = ParkingData.root(s).getAsJsonObject("baySizes").getAsJsonArray(str(b, "size"));
        float x = rect.get(0).getAsFloat(), y = rect.get(1).getAsFloat(), w = rect.get(2).getAsFloat(), h = rect.get(3).getAsFloat();
        for (String k : List.of("floor", "area", "space_name")) v.addProperty(k, str(b, k));
        float[] points = {x, y, x + w, y, x + w, y + h, x, y + h};
        for (int i = 0; i < 8; i++) v.addProperty("point_" + (i % 2 == 0 ? "x" : "y") + (i / 2 + 1), points[i]);
        int status = status(s, str(b, "device_id"));
        v.addProperty("BayType", b.has("vip") ? "VIP" : str(b, "charger").isEmpty() ? "Normal" : "EV");
        v.addProperty("ReservationType", status == 2 ? "1" : "0");
        v.addProperty("BayStatus", status);
        v.addProperty("SensorID", str(b, "device_id"));
        v.addProperty("lockerID", str(b, "locker_ip"));
        v.addProperty("sensorIP", str(shape, "sensorIP"));
        v.addProperty("BaySize", str(b, "size"));
        v.addProperty("isBlock", "no");
        v.addProperty("Related_N", str(shape, "Related_N"));
        v.addProperty("p_bay_length", size.get(0).getAsInt());
        v.addProperty("p_bay_width", size.get(1).getAsInt());
        v.addProperty("p_bay_height", size.get(2).getAsInt());
        return v;
    }

    /**
     * Each floor (FloorStatus, with the areas' places for image_data): free bays per floor and area; current = the floor asked for.
     * Lowest floor first (the deepest basement has the highest floorSEQ), the order in which the SDK lists and selects them.
     */
    static JsonArray floors(Store s, String current) {
        JsonArray list = new JsonArray();
        List<Map.Entry<String, JsonElement>> order = new ArrayList<>(root(s).getAsJsonObject("floors").entrySet());
        order.sort((a, b) -> b.getValue().getAsJsonObject().get("floorSEQ").getAsInt() - a.getValue().getAsJsonObject().get("floorSEQ").getAsInt());
        for (Map.Entry<String, JsonElement> e : order) {
            JsonObject fl = e.getValue().getAsJsonObject(), o = new JsonObject();
            JsonArray areas = new JsonArray();
            int free = 0;
            for (Map.Entry<String, JsonElement> a : fl.getAsJsonObject("areas").entrySet()) {
                JsonArray place = a.getValue().getAsJsonArray();
                int count = 0, qty = 0;
                for (JsonObject b : bays(s))
                    if (str(b, "floor").equals(e.getKey()) && str(b, "area").equals(a.getKey())) {
                        qty++;
                        if (status(s, str(b, "device_id")) == 1) count++;
                    }
                free += count;
                JsonObject area = new JsonObject();
                area.addProperty("AreaId", a.getKey());
                area.addProperty("areaAvailableCount", count);
                area.addProperty("AreaPic", "");
                area.addProperty("ABayQty", qty);
                area.add("AreaPicCoordinateX", place.get(0));
                area.add("AreaPicCoordinateY", place.get(1));
                area.add("MacroW", place.get(2));
                area.add("MacroH", place.get(3));
                areas.add(area);
            }
            o.addProperty("floor", e.getKey());
            o.addProperty("X_Shift", 0);
            o.addProperty("Y_Shift", 0);
            o.add("floorSEQ", fl.get("floorSEQ"));
            o.addProperty("availableCount", free);
            o.addProperty("currentFloor", e.getKey().equals(current) ? "yes" : "no");
            o.addProperty("AreaQty", areas.size());
            o.add("area_data", areas);
            list.add(o);
        }
        return list;
    }

    /**
     * Where the tracking insert puts the car (CarRecord): the reserved bay when its locker went down, else the bay
     * whose P sensor was heard best (P_data), else the last lane beacon passed (N_data); none = no position.
     */
    static JsonObject position(Store s, Map<String, String> f) {
        JsonObject bay = "1".equals(f.get("locker_off")) ? bay(s, f.getOrDefault("reserved_device", "")) : null, node = null;
        double best = -1;
        for (JsonElement e : bay == null ? array(f.get("P_data")) : new JsonArray()) {
            JsonObject p = e.getAsJsonObject();
            for (JsonObject b : bays(s))
                if (str(b, "floor").equals(str(p, "floor")) && str(b, "space_name").equals(str(p, "id")) && p.get("E").getAsDouble() > best) {
                    bay = b;
                    best = p.get("E").getAsDouble();
                }
        }
        JsonArray n = array(f.get("N_data"));
        if (bay == null && n.size() > 0) {
            JsonObject last = n.get(n.size() - 1).getAsJsonObject();
            for (JsonElement e : root(s).getAsJsonArray("floor_sensor_data"))
                if (str(e.getAsJsonObject(), "floor").equals(str(last, "floor")) && str(e.getAsJsonObject(), "seq_id").equals(str(last, "id"))) node = e.getAsJsonObject();
        }
        JsonObject r = new JsonObject();
        if (bay != null) {
            JsonArray rect = root(s).getAsJsonObject("bays").getAsJsonObject(str(bay, "device_id")).getAsJsonArray("rect");
            node = node(s, str(root(s).getAsJsonObject("bays").getAsJsonObject(str(bay, "device_id")), "Related_N").split(",")[0]);
            r.addProperty("floor", str(bay, "floor"));
            r.addProperty("device_id", str(bay, "device_id"));
            r.addProperty("parking_type", "P");
            r.addProperty("space_name", str(bay, "space_name"));
            r.addProperty("point_x1", String.valueOf(rect.get(0).getAsFloat() + rect.get(2).getAsFloat() / 2));
            r.addProperty("point_y1", String.valueOf(rect.get(1).getAsFloat() + rect.get(3).getAsFloat() / 2));
        } else if (node != null) {
            r.addProperty("floor", str(node, "floor"));
            r.addProperty("device_id", str(node, "sensor_id"));
            r.addProperty("parking_type", "N");
            r.addProperty("space_name", "");
            r.addProperty("point_x1", str(node, "x"));
            r.addProperty("point_y1", str(node, "y"));
        }
        if (node != null) {
            r.addProperty("RelatedN_area", str(node, "area"));
            r.addProperty("RelatedN_x", str(node, "x"));
            r.addProperty("RelatedN_y", str(node, "y"));
        }
        return r;
    }

    static JsonArray array(String json) {
        JsonElement e = json == null || json.isBlank() ? null : JsonParser.parseString(json);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** socketclient.php: a known bay locker takes the command (LockerOff lowers it, freeing the bay for the car). */
    static String locker(Store s, String ip, String status) {
        for (JsonObject b : bays(s))
            if (str(b, "locker_ip").equals(ip) && !ip.isEmpty() && !status.isEmpty()) {
                root(s).getAsJsonObject("lockers").addProperty(ip, status);
                return "OK";
            }
        return "Fail";
    }

    /** The fields of a multipart/form-data body; a file part gives its bytes (as ISO-8859-1 text) and NAME.filename. */
    static Map<String, String> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> f = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || part.length() < head + 6) continue;
            String headers = part.substring(0, head), value = part.substring(head + 4, part.length() - 2);
            Matcher name = NAME.matcher(headers), file = FILE.matcher(headers);
            if (!name.find()) continue;
            if (file.find()) {
                f.put(name.group(1) + ".filename", file.group(1));
                f.put(name.group(1), value);
            } else f.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return f;
    }
}
