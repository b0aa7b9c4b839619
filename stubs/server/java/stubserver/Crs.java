/*
 * Serves the reservation pages at /crs/app.php. The install handler reads the page name from the
 * query string and the form from the body. It runs page() while holding the store's lock, so
 * concurrent requests read and change the shared JSON data one at a time, and it writes the
 * returned map back as JSON. page() checks the access token before its switch: pages in ANONYMOUS
 * must carry the root's apiKey, and every other page must carry a token that maps to a member; a
 * failed check, an unknown page or bad input gives the fail envelope, whose message is the
 * localized text for the code, or the code itself when no text exists. Reservations live in the
 * root's "reservations" array and are numbered from its size, so the third one added gets R000003.
 * An extension is allowed only while reserve_extend stays below extendMaxHr; with a limit of 3 and
 * 1 hour used, extendLeft gives 2.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.ParkingData.*;

/**
 * Stands in for the car park's reservation system (CRS) at /crs/app.php?page=PAGE: form POSTs, reply envelope
 * {status, message, response}, an error code string in "response" on failure. Member pages take the CRS access
 * token that Gravitas login / getCRSToken gave the member; the others take the app's API key.
 */
public class Crs {
    static final Set<String> ANONYMOUS = Set.of("get_CarBrand", "get_CarModel", "get_SpecialNeeds", "isAvailableSpace",
            "LPR_enter", "LPR_update_epanNo", "get_backendBeacon");

    static void install(StubServer server) {
        server.context("/crs/app.php", ex -> {
            String page = StubServer.form(ex.getRequestURI().getRawQuery()).getOrDefault("page", "");
            Map<String, String> f = StubServer.form(StubServer.body(ex));
            Object reply;
            synchronized (server.store) {
                reply = page(server.store, page, f);
            }
            System.out.println("[crs] " + page);
            server.json(ex, reply);
        });
    }

    static Map<String, Object> envelope(String status, String message, Object response) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        m.put("response", response);
        return m;
    }

    static Map<String, Object> ok(Object response) {
        return envelope("success", "", response);
    }

    static Map<String, Object> fail(Store s, String code, String lang) {
        JsonElement text = root(s).getAsJsonObject("texts").get(code);
        return envelope("fail", text == null ? code : text(text, lang), code);
    }

    static Map<String, Object> page(Store s, String page, Map<String, String> f) {
        String lang = lang(f.get("lan")), token = f.getOrDefault("access_token", "");
        JsonObject m = null, p = null;
        if (ANONYMOUS.contains(page)) {
            if (!token.equals(str(root(s), "apiKey"))) return fail(s, "CRS_error", lang);
        } else {
            m = s.memberByCrsToken(token);
            if (m == null) return fail(s, "CRS_error", lang);
            p = member(s, str(m, "memberID"));
        }
        JsonObject reservation = m == null ? null : activeReservation(s, str(m, "memberID"));
        switch (page) {
            case "user_data_list": {
                JsonObject u = new JsonObject();
                u.addProperty("memberID", str(m, "memberno"));
                u.addProperty("mobile", p.has("mobile") ? str(p, "mobile") : str(m, "mobile"));
                u.addProperty("title", p.has("title") ? str(p, "title") : str(m, "salutation"));
                u.addProperty("familyName", p.has("familyName") ? str(p, "familyName") : str(m, "lastname"));
                u.addProperty("TouchfreeStatus", str(p, "TouchfreeStatus"));
                JsonArray cars = new JsonArray();
                for (JsonElement c : arr(p, "cars")) cars.add(carView(s, c.getAsJsonObject(), lang));
                u.add("CarList", cars);
                return ok(List.of(u));
            }
            case "get_CarBrand": {
                List<Map<String, String>> list = new ArrayList<>();
                for (JsonElement e : root(s).getAsJsonArray("brands"))
                    list.add(Map.of("ID", str(e.getAsJsonObject(), "ID"), "CarBrand", text(e.getAsJsonObject().get("CarBrand"), lang)));
                return ok(list);
            }
            case "get_CarModel": {
                JsonObject brand = brand(s, f.getOrDefault("CarBrandID", ""));
                if (brand == null) return fail(s, "CRS_error", lang);
                List<Map<String, String>> list = new ArrayList<>();
                for (JsonElement e : brand.getAsJsonArray("models")) {
                    JsonObject mo = e.getAsJsonObject();
                    list.add(Map.of("id", str(mo, "id"), "CarTypeID", str(mo, "id"), "CarModel", text(mo.get("CarModel"), lang), "EVType", str(mo, "EVType")));
                }
                return ok(list);
            }
            case "get_SpecialNeeds": {
                JsonObject r = new JsonObject();
                r.add("adminCharge", root(s).get("adminCharge"));
                r.add("hourlyRate", root(s).get("hourlyRate"));
                JsonArray needs = new JsonArray();
                for (JsonElement e : root(s).getAsJsonArray("specialNeeds")) {
                    JsonObject n = new JsonObject();
                    n.addProperty("ID", str(e.getAsJsonObject(), "ID"));
                    n.addProperty("description", text(e.getAsJsonObject().get("description"), lang));
                    n.add("charge", e.getAsJsonObject().get("charge"));
                    needs.add(n);
                }
                r.add("specialNeeds", needs);
                return ok(r);
            }
            case "isAvailableSpace": {
                Map<String, Integer> free = new LinkedHashMap<>(Map.of("L3", 0, "B2", 0, "B3", 0));
                boolean normal = false, vip = false;
                List<String> busy = new ArrayList<>();
                for (JsonElement e : arr(root(s), "reservations"))
                    if (active(e.getAsJsonObject())) busy.add(str(e.getAsJsonObject(), "device_id"));
                for (JsonElement e : root(s).getAsJsonArray("bays")) {
                    JsonObject b = e.getAsJsonObject();
                    if (busy.contains(str(b, "device_id"))) continue;
                    free.merge(str(b, "floor"), 1, Integer::sum);
                    if (b.has("vip")) vip = true;
                    else normal = true;
                }
                Map<String, String> floors = new LinkedHashMap<>();
                free.forEach((floor, n) -> floors.put(floor + "AvailableNO", String.valueOf(n)));
                // availableVipSlot / vipSlotCharge: the bays free to reserve and the base fee the reservation form shows
                double charge = root(s).get("adminCharge").getAsDouble() + root(s).getAsJsonObject("hourlyRate").get("currentHour").getAsDouble();
                return ok(Map.of("isNormalAvalable", normal ? "yes" : "no", "isVIPAvailable", vip ? "yes" : "no", "floor_available", floors,
                        "availableVipSlot", free.values().stream().mapToInt(Integer::intValue).sum(), "vipSlotCharge", charge));
            }
            case "user_valid_reserve_record": {
                Map<String, Object> r = new LinkedHashMap<>();
                if (reservation != null) r.put("reserve_data", Store.view(reservation));
                r.put("sysTime", now());
                return ok(r);
            }
            case "reserve_set": {
                JsonObject car = findCar(p, f.getOrDefault("carPlate", ""));
                if (reservation != null || car == null) return fail(s, "CRS_error", lang);
                List<String> chargers = new ArrayList<>();
                double fee = root(s).get("adminCharge").getAsDouble() + root(s).getAsJsonObject("hourlyRate").get("currentHour").getAsDouble();
                for (JsonElement e : root(s).getAsJsonArray("specialNeeds")) {
                    JsonObject n = e.getAsJsonObject();
                    if (!List.of(f.getOrDefault("specialNeed", "").split(",")).contains(str(n, "ID"))) continue;
                    fee += n.get("charge").getAsDouble();
                    if (n.has("charger")) chargers.add(str(n, "charger"));
                }
                Object bay = chooseBay(s, m, car, chargers);
                if (bay instanceof String) return fail(s, (String) bay, lang);
                JsonObject b = (JsonObject) bay, r = new JsonObject();
                JsonArray all = arr(root(s), "reservations");
                r.addProperty("reserve_id", String.format("R%06d", all.size() + 1));
                r.addProperty("garage_id", str(root(s).getAsJsonObject("garage"), "garage_id"));
                r.addProperty("garage_name", str(root(s).getAsJsonObject("garage"), "garage_name"));
                for (String k : List.of("floor", "area", "device_id", "space_name", "locker_ip")) r.addProperty(k, str(b, k));
                for (String k : List.of("sentinel_1", "sentinel_2", "reserve_cancel_datetime", "payment_reference", "payment_result"))
                    r.addProperty(k, "");
                LocalDateTime now = LocalDateTime.now();
                r.addProperty("reserve_begin_datetime", now.format(TIME));
                r.addProperty("reserve_end_datetime", now.plusMinutes(root(s).get("arrivalMinutes").getAsLong()).format(TIME));
                r.addProperty("reserve_extend", "0");
                r.addProperty("reserve_cancel", "0");
                r.addProperty("reserve_over", "0");
                r.addProperty("reserve_cost", String.valueOf(fee));
                r.addProperty("carPlate", str(car, "carPlate"));
                r.addProperty("_member", str(m, "memberID"));
                r.addProperty("_fee", fee);
                r.addProperty("_payBy", now.plusMinutes(root(s).get("reserveTimeOutMinutes").getAsLong()).format(TIME));
                all.add(r);
                return ok(Map.of("reserve_data", Store.view(r), "sysTime", now(), "reserveTimeOut", str(root(s), "reserveTimeOutMinutes")));
            }
            case "reserve_cancel": {
                if (reservation == null || !str(reservation, "reserve_id").equals(f.get("reserve_id")) || !str(reservation, "enter_time").isEmpty())
                    return fail(s, "CRS_error", lang);
                reservation.addProperty("reserve_cancel", "1");
                reservation.addProperty("reserve_cancel_datetime", now());
                return ok("cancelled");
            }
            case "reserve_get_timer":
                return ok(Map.of("extendMaxHr", String.valueOf(extendLeft(s, reservation)), "expiredAlert", str(root(s), "expiredAlertMinutes")));
            case "reserve_get_extendFee": {
                int hours = Integer.parseInt(f.getOrDefault("extHours", "0"));
                if (reservation == null || str(reservation, "payment_result").isEmpty() || hours < 1 || hours > extendLeft(s, reservation)
                        || (f.containsKey("reserve_id") && !str(reservation, "reserve_id").equals(f.get("reserve_id"))))
                    return fail(s, "CRS_error", lang);
                return ok(Map.of("extend_reserveFee", hours * root(s).getAsJsonObject("hourlyRate").get("nextHour").getAsDouble()));
            }
            case "user_car_set": {
                String plate = f.getOrDefault("carPlate", "").trim(), op = f.getOrDefault("op", "");
                JsonObject existing = findCar(p, plate);
                if (op.equals("add") && ownerOf(s, plate) != null) return fail(s, "101060", lang);
                if (plate.isEmpty() || (!op.equals("add") && existing == null) || !List.of("add", "update", "del").contains(op))
                    return fail(s, "CRS_error", lang);
                JsonArray cars = arr(p, "cars");
                if (op.equals("del")) {
                    cars.remove(existing);
                    return ok(msg(s, "car_saved", lang));
                }
                JsonObject car = ParkingData.car(s, plate.toUpperCase(), f.getOrDefault("carBrand", ""), f.getOrDefault("carModel", ""), f.get("isDefaultCar"));
                if (car.get("isDefaultCar").getAsString().equals("1"))
                    for (JsonElement c : cars) c.getAsJsonObject().addProperty("isDefaultCar", "0");
                if (existing != null) cars.set(indexOf(cars, existing), car);
                else cars.add(car);
                return ok(msg(s, "car_saved", lang));
            }
            case "MIRA_member": {
                String id = f.getOrDefault("memberID", "");
                if (!id.isEmpty() && !id.equals(str(m, "memberno")) && !id.equals(str(m, "memberID"))) return fail(s, "CRS_error", lang);
                for (String k : List.of("mobile", "title", "familyName"))
                    if (!f.getOrDefault(k, "").isEmpty()) p.addProperty(k, f.get(k));
                return ok("updated");
            }
            case "LPR_check_enter":
            case "LPR_check_enter_backend": {
                JsonObject r = new JsonObject();
                r.addProperty("isArrived", "No");
                r.addProperty("memberID", str(m, "memberno"));
                r.addProperty("TouchfreeStatus", str(p, "TouchfreeStatus"));
                for (JsonElement c : arr(p, "cars")) {
                    String plate = str(c.getAsJsonObject(), "carPlate");
                    if (openRecord(s, plate) == null) continue;
                    r.addProperty("isArrived", "Yes");
                    r.addProperty("carPlate", plate);
                    r.addProperty("reserve_id", plate.equalsIgnoreCase(str(reservation, "carPlate")) ? str(reservation, "reserve_id") : "");
                    r.add("CarSize", sizeView(carSize(s, c.getAsJsonObject())));
                    break;
                }
                return ok(r);
            }
            case "LPR_enter": {
                String plate = f.getOrDefault("carPlate", "");
                JsonObject record = openRecord(s, plate);
                if (record == null) return fail(s, "CRS_error", lang);
                String owner = ownerOf(s, plate);
                JsonObject r = owner == null ? null : activeReservation(s, owner);
                if (r != null && str(r, "carPlate").equalsIgnoreCase(plate) && str(r, "enter_time").isEmpty())
                    r.addProperty("enter_time", str(record, "entryTime"));
                return ok(ok("entered")); // read by the app as a CRS response of its own
            }
            case "LPR_update_epanNo": {
                JsonObject r = reservation(s, f.getOrDefault("reserve_id", "")), record = record(s, f.getOrDefault("epanNo", ""));
                if (r == null || record == null) return fail(s, "CRS_error", lang);
                r.addProperty("enter_time", f.getOrDefault("enter_time", "").isEmpty() ? str(record, "entryTime") : f.get("enter_time"));
                r.addProperty("_epanNo", str(record, "epanNo"));
                return ok(ok("updated")); // likewise
            }
            case "get_backendBeacon":
                return ok(Map.of("backendBeacon", root(s).get("backendBeacon")));
            default:
                return fail(s, "CRS_error", lang);
        }
    }

    /** Hours that the reservation can still be extended by. */
    static int extendLeft(Store s, JsonObject reservation) {
        int used = reservation == null ? 0 : Integer.parseInt(str(reservation, "reserve_extend"));
        return Math.max(0, root(s).get("extendMaxHr").getAsInt() - used);
    }

    static int indexOf(JsonArray a, JsonElement e) {
        for (int i = 0; i < a.size(); i++) if (a.get(i) == e) return i;
        return -1;
    }
}
