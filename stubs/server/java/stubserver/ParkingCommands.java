package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.ParkingData.*;

/**
 * Stands in for the mall's e-parking commands: the Gravitas smart-park texts, switches, traffic news, tutorial,
 * touch-free receipt, PGS token, error log and Fast Park (a request paid with the member's points, accepted after a
 * while, then counting down), and the LBMS Octopus, touch-free and free-parking redemption commands. It also installs
 * CRS, PGS and the card commands: {@code ParkingCommands.registerAll(server)}.
 */
public class ParkingCommands {
    static void registerAll(StubServer server) {
        Crs.install(server);
        Pgs.install(server);
        Cards.registerAll();
        Gravitas.register("getSmartParkText", (f, s) -> {
            Map<String, String> texts = new LinkedHashMap<>();
            root(s).getAsJsonObject("texts").entrySet().forEach(e -> texts.put(e.getKey(), text(e.getValue(), Gravitas.lang(f))));
            return texts;
        });
        for (String cmd : List.of("getSmartParkStatus", "getSmartParkRedeemFPByPointStatus", "getSmartParkExtendStatus"))
            Gravitas.register(cmd, (f, s) -> Map.of("result", root(s).getAsJsonObject("switches").get(cmd)));
        Gravitas.register("getTrafficNews", (f, s) -> Map.of("trafficNews", root(s).get("trafficNews")));
        Gravitas.register("smartParkTutorial", (f, s) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : root(s).getAsJsonArray("tutorial")) {
                JsonObject o = new JsonObject();
                o.add("image", e);
                list.add(o);
            }
            return Map.of("tutorial", list);
        });
        Gravitas.register("getSmartParkTouchFreePaymentInfo", (f, s) -> {
            JsonObject r = record(s, f.getOrDefault("epanNo", "")), c = new JsonObject();
            c.addProperty("status", r == null ? "fail" : "pending");
            if (r != null && r.has("_payment")) c = r.getAsJsonObject("_payment");
            else if (r != null) {
                c.addProperty("car_plate", str(r, "lpn"));
                c.addProperty("entry_time", str(r, "entryTime"));
            }
            return Map.of("content", c);
        });
        Gravitas.register("getPGSToken", (f, s) -> {
            String token = "pgs-" + s.token(12);
            obj(root(s), "pgsTokens").addProperty(token, System.currentTimeMillis() + 3600_000L);
            return Map.of("result", 1, "message", "", "content", Map.of("accessToken", token, "expiresIn", "3600"));
        });
        Gravitas.register("logError", (f, s) -> {
            JsonObject e = new JsonObject();
            f.forEach(e::addProperty);
            e.addProperty("time", now());
            arr(root(s), "errorLog").add(e);
            System.out.println("[gravitas] logError " + f.get("request") + " -> " + f.get("response"));
            return Map.of("result", 1, "message", "");
        });
        Gravitas.register("getFastParkStatus", (f, s) -> fastParkStatus(s, s.member(f.getOrDefault("member_id", "").isEmpty() // asked without one: the member logged in on the device
                ? s.devices.getOrDefault(f.getOrDefault("uuid", ""), "") : f.get("member_id")), Gravitas.lang(f)));
        Gravitas.register("postFastPark", ParkingCommands::postFastPark);
        Gravitas.register("saveFastPark", (f, s) -> {
            JsonObject m = s.member(f.getOrDefault("member_id", ""));
            if (m == null) return Map.of("result", 0, "message", s.message("no_session", Gravitas.lang(f)));
            saveFastParkInfo(s, m, f);
            return Map.of("result", 1, "message", msg(s, "saved", Gravitas.lang(f)));
        });
        Gravitas.register("cancelFastpark", (f, s) -> {
            String lang = Gravitas.lang(f), key = f.getOrDefault("key", "");
            JsonObject m = s.member(f.getOrDefault("member_id", "")), q = m == null ? null : lastFastPark(s, m);
            if (q == null || !List.of("requested", "accepted").contains(fastParkState(s, q))
                    || (s.memberByKey(key) != m && !key.equals(str(q, "reservation_id"))))
                return Map.of("status", false, "message", msg(s, "fastpark_none", lang));
            q.addProperty("_cancelled", true);
            JsonObject gift = gift(s, str(fastParkConfig(s), "gift"));
            gift.addProperty("_stock", gift.get("_stock").getAsInt() + 1);
            Store.addPoints(m, q.get("_points").getAsInt(), "G", text(gift.get("name"), lang), "Fast Park cancelled");
            return Map.of("status", true, "message", msg(s, "fastpark_cancelled", lang));
        });

        Lbms.register("GetOctopus", (key, p, s) -> withMember(key, p, s, (m, pm, lang) -> {
            JsonObject data = new JsonObject();
            if (pm.has("octopus")) data.addProperty("octopus_id", str(pm, "octopus"));
            return Lbms.ok(data);
        }));
        for (String command : List.of("CreateOctopus", "UpdateOctopus"))
            Lbms.register(command, (key, p, s) -> withMember(key, p, s, (m, pm, lang) -> {
                String id = Lbms.str(p, "octopus_id").trim();
                if (!id.matches("\\d{8,10}")) return Lbms.fail("1", msg(s, "octopus_invalid", lang));
                for (Map.Entry<String, JsonElement> e : root(s).getAsJsonObject("members").entrySet())
                    if (e.getValue().getAsJsonObject() != pm && str(e.getValue().getAsJsonObject(), "octopus").equals(id))
                        return Lbms.fail("1", msg(s, "octopus_taken", lang));
                pm.addProperty("octopus", id);
                return Lbms.ok(Map.of("octopus_id", id));
            }));
        Lbms.register("SetTouchfree", (key, p, s) -> withMember(key, p, s, (m, pm, lang) -> {
            boolean enable = Lbms.str(p, "status").equals("enable"), hasCard = false;
            for (JsonElement c : arr(pm, "cards")) hasCard |= str(c.getAsJsonObject(), "cardStatus").equals("Default");
            if (str(pm, "TouchfreeStatus").equals("lock")) return Lbms.fail("1", text(root(s).getAsJsonObject("texts").get("touch_free_locked"), lang));
            if (enable && !hasCard) return Lbms.fail("1", msg(s, "touchfree_card", lang));
            pm.addProperty("TouchfreeStatus", enable ? "enable" : "disable");
            return Lbms.ok(Map.of("status", str(pm, "TouchfreeStatus")));
        }));
        Lbms.register("RedeemParking", (key, p, s) -> withMember(key, p, s, (m, pm, lang) -> {
            JsonObject r = record(s, Lbms.str(p, "epan_no")), gift = gift(s, Lbms.str(p, "pc_id"));
            if (r == null || r.has("exitTime") || !str(m, "memberID").equals(ownerOf(s, str(r, "lpn"))))
                return Lbms.fail("1", msg(s, "record_not_found", lang));
            if (arr(r, "_tx").size() > 0) return Lbms.fail("1", msg(s, "already_redeemed", lang));
            if (gift == null || !str(gift, "category").equals("PC")) return Lbms.fail("1", s.message("no_gift", lang));
            if (str(gift, "vip_gift").equals("y") && !str(m, "isVIP").equals("y")) return Lbms.fail("1", msg(s, "vip_only", lang));
            boolean bundle = !str(gift, "parkinghours").isEmpty();
            int hours = bundle ? Integer.parseInt(str(gift, "parkinghours")) : Integer.parseInt(Lbms.str(p, "hour").isEmpty() ? "0" : Lbms.str(p, "hour"));
            int points = Integer.parseInt(str(gift, "redempt")) * (bundle ? 1 : hours);
            if (hours <= 0) return Lbms.fail("1", s.message("no_gift", lang));
            if (points > Store.points(m)) return Lbms.fail("1", s.message("not_enough_points", lang));
            if (points > 0) Store.addPoints(m, -points, "G", text(gift.get("name"), lang), "Free parking " + str(r, "lpn"));
            redeem(r, str(gift, "id"), hours * 60);
            return Lbms.ok(Map.of("message", msg(s, "redeemed", lang), "hour", hours, "totpt", m.get("totpoint").getAsString()));
        }));
    }

    interface MemberCommand {
        Object run(JsonObject member, JsonObject parking, String lang) throws Exception;
    }

    static Object withMember(String key, JsonObject p, Store s, MemberCommand c) throws Exception {
        JsonObject m = s.memberByKey(key);
        if (m == null) return Lbms.fail("100", s.message("no_session", Lbms.lang(p)));
        return c.run(m, member(s, str(m, "memberID")), Lbms.lang(p));
    }

    static JsonObject obj(JsonObject o, String k) {
        if (!o.has(k)) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    static JsonObject gift(Store s, String id) {
        for (JsonElement g : s.data("gifts").getAsJsonArray())
            if (str(g.getAsJsonObject(), "id").equals(id)) return g.getAsJsonObject();
        return null;
    }

    static boolean validPgsToken(Store s, String token) {
        JsonObject tokens = obj(root(s), "pgsTokens");
        return tokens.has(token) && tokens.get(token).getAsLong() > System.currentTimeMillis();
    }

    // ---- Fast Park

    static JsonObject fastParkConfig(Store s) {
        return root(s).getAsJsonObject("fastPark");
    }

    static JsonObject lastFastPark(Store s, JsonObject m) {
        JsonObject last = null;
        for (JsonElement e : arr(fastParkConfig(s), "requests"))
            if (str(e.getAsJsonObject(), "member_id").equals(str(m, "memberID")) && !e.getAsJsonObject().has("_cancelled")) last = e.getAsJsonObject();
        return last;
    }

    /** requested → accepted (after acceptAfterSeconds) → timed out (after countdownSecond more); checked in once
     * the car has come through the gate since the request. */
    static String fastParkState(Store s, JsonObject q) {
        JsonObject c = fastParkConfig(s), r = latestRecord(s, str(q, "car_plate_name"), "");
        if (r != null && !time(str(r, "entryTime")).isBefore(time(str(q, "created_at")))) return "checked in";
        LocalDateTime accept = time(str(q, "created_at")).plusSeconds(c.get("acceptAfterSeconds").getAsLong()), now = LocalDateTime.now();
        return now.isBefore(accept) ? "requested" : now.isBefore(accept.plusSeconds(c.get("countdownSecond").getAsLong())) ? "accepted" : "timed out";
    }

    static JsonObject fastParkView(Store s, JsonObject q) {
        JsonObject c = fastParkConfig(s), v = Store.view(q);
        String state = fastParkState(s, q);
        LocalDateTime accept = time(str(q, "created_at")).plusSeconds(c.get("acceptAfterSeconds").getAsLong());
        v.addProperty("status", state);
        v.addProperty("response_at", state.equals("requested") ? "" : accept.format(TIME));
        v.addProperty("expire_date", accept.plusSeconds(c.get("countdownSecond").getAsLong()).format(TIME));
        v.addProperty("countdown_second", c.get("countdownSecond").getAsInt());
        v.addProperty("updated_at", now());
        v.addProperty("server_date", now());
        v.addProperty("message", "");
        return v;
    }

    static Map<String, Object> fastParkStatus(Store s, JsonObject m, String lang) {
        JsonObject c = fastParkConfig(s), q = m == null ? null : lastFastPark(s, m);
        boolean within = !LocalTime.now().isBefore(LocalTime.parse(str(c, "serviceFrom"))) && LocalTime.now().isBefore(LocalTime.parse(str(c, "serviceTo")));
        boolean userQuota = q == null || !List.of("requested", "accepted").contains(fastParkState(s, q));
        boolean quota = gift(s, str(c, "gift")).get("_stock").getAsInt() > 0;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", true);
        r.put("fast_park_status", c.get("enabled").getAsBoolean());
        r.put("is_within_service_period", within);
        r.put("is_user_quote_available", userQuota);
        r.put("is_quota_available", quota);
        r.put("result", 1);
        r.put("message", !within ? String.format(msg(s, "fastpark_closed", lang), str(c, "serviceFrom"), str(c, "serviceTo"))
                : !userQuota ? msg(s, "fastpark_active", lang) : !quota ? s.message("out_of_stock", lang) : "");
        if (q != null) r.put("fastPark", fastParkView(s, q));
        if (m != null && member(s, str(m, "memberID")).has("fastParkInfo")) r.put("member", member(s, str(m, "memberID")).get("fastParkInfo"));
        return r;
    }

    static void saveFastParkInfo(Store s, JsonObject m, Map<String, String> f) {
        JsonObject info = new JsonObject();
        info.addProperty("member_id", str(m, "memberID"));
        info.addProperty("car_plate_name", f.getOrDefault("car_plate_name", ""));
        info.addProperty("contact_phone", f.getOrDefault("phone", ""));
        info.addProperty("remember_me", "1".equals(f.get("remember_me")));
        member(s, str(m, "memberID")).add("fastParkInfo", info);
    }

    /** A Fast Park request: within the service hours, one at a time per member, while the gift has stock, paid
     * with the gift's points. */
    static Object postFastPark(Map<String, String> f, Store s) {
        String lang = Gravitas.lang(f);
        JsonObject m = s.memberByKey(f.get("key"));
        if (m == null || s.member(f.getOrDefault("member_id", "")) != m)
            return Map.of("status", false, "message", s.message("no_session", lang));
        Map<String, Object> status = fastParkStatus(s, m, lang);
        JsonObject gift = gift(s, str(fastParkConfig(s), "gift"));
        int points = Integer.parseInt(str(gift, "redempt"));
        if (!"".equals(status.get("message")) || !str(gift, "id").equals(f.getOrDefault("gift_id", str(gift, "id")))) {
            status.put("status", false);
            return status;
        }
        if (points > Store.points(m)) {
            status.put("status", false);
            status.put("message", s.message("not_enough_points", lang));
            return status;
        }
        Store.addPoints(m, -points, "G", text(gift.get("name"), lang), "Fast Park " + f.getOrDefault("car_plate_name", ""));
        gift.addProperty("_stock", gift.get("_stock").getAsInt() - 1);
        JsonObject q = new JsonObject();
        q.addProperty("id", str(gift, "id")); // the app opens the Fast Park gift again by this id
        q.addProperty("reservation_id", String.format("FP%06d", seq(s, "fastParkSeq")));
        q.addProperty("created_at", now());
        q.addProperty("callout_at", "");
        q.addProperty("arrival_at", "");
        for (String k : List.of("member_no", "member_name", "car_plate_name", "phone")) q.addProperty(k, f.getOrDefault(k, ""));
        q.addProperty("member_id", str(m, "memberID"));
        q.addProperty("_points", points);
        arr(fastParkConfig(s), "requests").add(q);
        if ("1".equals(f.get("remember_me"))) saveFastParkInfo(s, m, f);
        status = fastParkStatus(s, m, lang);
        status.put("message", "");
        return status;
    }
}
