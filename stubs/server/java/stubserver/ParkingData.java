package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the car park's own records behind CRS (reservation system) and PGS (gate and payment system): the
 * garage's bays, car brands and models, each member's parking side (cars, cards, Octopus number, touch-free status),
 * reservations and parking records, all kept in the mutable tree of data/parking.json (callers hold the store's lock).
 */
public class ParkingData {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final List<String> SIZES = List.of("S", "M", "L");

    static JsonObject root(Store s) {
        return s.data("parking").getAsJsonObject();
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static LocalDateTime time(String t) {
        return LocalDateTime.parse(t, TIME);
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k)) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    /** A text of the data set: a plain string, or one per language {en, tc, sc}. */
    static String text(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        JsonObject o = e.getAsJsonObject();
        return o.has(lang) ? o.get(lang).getAsString() : o.get("en").getAsString();
    }

    static String msg(Store s, String key, String lang) {
        return text(root(s).getAsJsonObject("messages").get(key), lang);
    }

    /** The next number of a counter kept in the data set. */
    static int seq(Store s, String name) {
        int n = root(s).has(name) ? root(s).get(name).getAsInt() + 1 : 1;
        root(s).addProperty(name, n);
        return n;
    }

    /** "EN" / "tc" / null → en, tc or sc. */
    static String lang(String l) {
        l = l == null ? "" : l.toLowerCase();
        return l.equals("tc") || l.equals("sc") ? l : "en";
    }

    /** The parking side of a member, made on first use. */
    static JsonObject member(Store s, String memberID) {
        JsonObject all = root(s).getAsJsonObject("members");
        if (!all.has(memberID)) {
            JsonObject m = new JsonObject();
            m.addProperty("TouchfreeStatus", "disable");
            all.add(memberID, m);
        }
        return all.getAsJsonObject(memberID);
    }

    // ---- brands, models, cars

    static JsonObject brand(Store s, String idOrName) {
        for (JsonElement e : root(s).getAsJsonArray("brands"))
            if (matches(e.getAsJsonObject(), "ID", "CarBrand", idOrName)) return e.getAsJsonObject();
        return null;
    }

    static JsonObject model(JsonObject brand, String idOrName) {
        if (brand != null)
            for (JsonElement e : brand.getAsJsonArray("models"))
                if (matches(e.getAsJsonObject(), "id", "CarModel", idOrName)) return e.getAsJsonObject();
        return null;
    }

    static boolean matches(JsonObject o, String idKey, String nameKey, String idOrName) {
        if (str(o, idKey).equals(idOrName)) return true;
        for (String l : List.of("en", "tc", "sc"))
            if (text(o.get(nameKey), l).equalsIgnoreCase(idOrName.trim())) return true;
        return false;
    }

    /** A stored car from the names the app sends; a brand or model not in the list is kept as "Other" with its text. */
    static JsonObject car(Store s, String plate, String brandName, String modelName, String isDefault) {
        JsonObject car = new JsonObject();
        car.addProperty("carPlate", plate);
        JsonObject brand = brand(s, brandName), other = brand(s, "99");
        if (brand == null || brand == other) {
            brand = other;
            car.addProperty("otherBrand", brandName);
        }
        JsonObject model = model(brand, modelName);
        if (model == null) {
            model = other.getAsJsonArray("models").get(0).getAsJsonObject();
            car.addProperty("otherModel", modelName);
        }
        car.addProperty("brand", str(brand, "ID"));
        car.addProperty("model", str(model, "id"));
        car.addProperty("isDefaultCar", "1".equals(isDefault) ? "1" : "0");
        return car;
    }

    static JsonObject carModel(Store s, JsonObject car) {
        return model(brand(s, str(car, "brand")), str(car, "model"));
    }

    /** Length, width and height in mm. */
    static int[] carSize(Store s, JsonObject car) {
        JsonArray a = carModel(s, car).getAsJsonArray("size");
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
    }

    static JsonObject sizeView(int[] size) {
        JsonObject o = new JsonObject();
        o.addProperty("CarLength", String.valueOf(size[0]));
        o.addProperty("CarWidth", String.valueOf(size[1]));
        o.addProperty("CarHeight", String.valueOf(size[2]));
        return o;
    }

    /** A car as CRS lists it (CarList item). */
    static JsonObject carView(Store s, JsonObject car, String lang) {
        JsonObject brand = brand(s, str(car, "brand")), model = carModel(s, car);
        JsonObject v = new JsonObject();
        v.addProperty("isDefaultCar", str(car, "isDefaultCar"));
        v.addProperty("carPlate", str(car, "carPlate"));
        v.addProperty("CarBrandID", str(brand, "ID"));
        v.addProperty("CarBrandString", car.has("otherBrand") ? str(car, "otherBrand") : text(brand.get("CarBrand"), lang));
        v.addProperty("CarModelID", str(model, "id"));
        v.addProperty("CarModelString", car.has("otherModel") ? str(car, "otherModel") : text(model.get("CarModel"), lang));
        v.addProperty("EVType", str(model, "EVType"));
        v.add("CarSize", sizeView(carSize(s, car)));
        return v;
    }

    static JsonObject findCar(JsonObject member, String plate) {
        for (JsonElement e : arr(member, "cars"))
            if (str(e.getAsJsonObject(), "carPlate").equalsIgnoreCase(plate.trim())) return e.getAsJsonObject();
        return null;
    }

    /** The member ID owning a car plate, or null. */
    static String ownerOf(Store s, String plate) {
        for (Map.Entry<String, JsonElement> e : root(s).getAsJsonObject("members").entrySet())
            if (findCar(e.getValue().getAsJsonObject(), plate) != null) return e.getKey();
        return null;
    }

    // ---- reservations

    /** Whether a reservation still holds its bay; an unpaid one past its payment time is released, a paid one whose
     * car did not come by the end time is over. */
    static boolean active(JsonObject r) {
        if (str(r, "reserve_cancel").equals("1") || str(r, "reserve_over").equals("1")) return false;
        LocalDateTime now = LocalDateTime.now();
        if (str(r, "payment_result").isEmpty() && now.isAfter(time(str(r, "_payBy")))) {
            r.addProperty("reserve_cancel", "1");
            r.addProperty("reserve_cancel_datetime", str(r, "_payBy"));
            return false;
        }
        if (str(r, "enter_time").isEmpty() && now.isAfter(time(str(r, "reserve_end_datetime")))) {
            r.addProperty("reserve_over", "1");
            return false;
        }
        return true;
    }

    static JsonObject activeReservation(Store s, String memberID) {
        for (JsonElement e : arr(root(s), "reservations")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "_member").equals(memberID) && active(r)) return r;
        }
        return null;
    }

    static JsonObject reservation(Store s, String reserveID) {
        for (JsonElement e : arr(root(s), "reservations"))
            if (str(e.getAsJsonObject(), "reserve_id").equals(reserveID)) return e.getAsJsonObject();
        return null;
    }

    /**
     * Books a free bay for the car: one that fits its length, width and height (smallest size first, floors in
     * order), VIP bays for VIP members only, a charger bay when a charger is asked for, and charger bays kept for
     * electric cars, VIP bays last. Returns the bay, or the CRS error code as a String.
     */
    static Object chooseBay(Store s, JsonObject member, JsonObject car, List<String> chargers) {
        if (chargers.size() > 1) return "104032";
        Set<String> busy = new HashSet<>();
        for (JsonElement e : arr(root(s), "reservations"))
            if (active(e.getAsJsonObject())) busy.add(str(e.getAsJsonObject(), "device_id"));
        int[] size = carSize(s, car);
        boolean vip = "y".equalsIgnoreCase(str(member, "isVIP"));
        List<JsonObject> fit = new ArrayList<>();
        for (JsonElement e : root(s).getAsJsonArray("bays")) {
            JsonObject b = e.getAsJsonObject();
            JsonArray max = root(s).getAsJsonObject("baySizes").getAsJsonArray(str(b, "size"));
            if (busy.contains(str(b, "device_id")) || (b.has("vip") && !vip)) continue;
            if (size[0] <= max.get(0).getAsInt() && size[1] <= max.get(1).getAsInt() && size[2] <= max.get(2).getAsInt()) fit.add(b);
        }
        fit.sort(Comparator.comparingInt((JsonObject b) -> SIZES.indexOf(str(b, "size"))).thenComparing(b -> b.has("vip")));
        if (fit.isEmpty()) return "104006";
        boolean ev = !str(carModel(s, car), "EVType").equals("N");
        for (JsonObject b : fit) {
            if (!chargers.isEmpty() ? str(b, "charger").equals(chargers.get(0)) : ev || str(b, "charger").isEmpty()) return b;
        }
        return chargers.isEmpty() ? "104033" : chargers.get(0).equals("tesla") ? "104024" : "104026";
    }

    // ---- parking records (PGS)

    static JsonArray records(Store s) {
        JsonArray records = arr(root(s), "records");
        for (JsonElement e : records) {
            JsonObject r = e.getAsJsonObject();
            if (r.has("entryMinutesAgo"))
                r.addProperty("entryTime", LocalDateTime.now().minusMinutes(r.remove("entryMinutesAgo").getAsLong()).format(TIME));
        }
        return records;
    }

    static JsonObject record(Store s, String epanNo) {
        for (JsonElement e : records(s))
            if (str(e.getAsJsonObject(), "epanNo").equals(epanNo)) return e.getAsJsonObject();
        return null;
    }

    /** The latest record of a plate or an Octopus card (an open one first), or null. */
    static JsonObject latestRecord(Store s, String lpn, String octopus) {
        JsonObject found = null;
        for (JsonElement e : records(s)) {
            JsonObject r = e.getAsJsonObject();
            boolean mine = !lpn.isEmpty() ? str(r, "lpn").equalsIgnoreCase(lpn) : !octopus.isEmpty() && str(r, "octopus").equals(octopus);
            if (mine && (found == null || !r.has("exitTime") || found.has("exitTime"))) found = r;
        }
        return found;
    }

    static JsonObject openRecord(Store s, String lpn) {
        JsonObject r = latestRecord(s, lpn, "");
        return r == null || r.has("exitTime") ? null : r;
    }

    /** The gate's part: a car enters the car park (its plate read, its Octopus card tapped); returns the record. */
    public static JsonObject enter(Store s, String lpn, String octopus) {
        synchronized (s) {
            JsonObject r = openRecord(s, lpn);
            if (r != null) return r;
            r = new JsonObject();
            r.addProperty("epanNo", String.format("1%023d", records(s).size() + 1));
            r.addProperty("lpn", lpn.toUpperCase());
            r.addProperty("octopus", octopus == null ? "" : octopus);
            r.addProperty("entryTime", now());
            records(s).add(r);
            return r;
        }
    }

    /** The gate's part: a car leaves the car park (its plate read); returns its record, or null when it was not in. */
    public static JsonObject leave(Store s, String lpn) {
        synchronized (s) {
            JsonObject r = openRecord(s, lpn);
            if (r != null) r.addProperty("exitTime", now());
            return r;
        }
    }

    static int discountMinutes(JsonObject record) {
        int m = 0;
        for (JsonElement t : arr(record, "_tx")) m += t.getAsJsonObject().get("discount").getAsInt();
        return m;
    }

    /** Hours started since entry (at least one) less the free hours redeemed, at the hourly rate. */
    static double fee(Store s, JsonObject record) {
        LocalDateTime end = record.has("exitTime") ? time(str(record, "exitTime")) : LocalDateTime.now();
        long minutes = Duration.between(time(str(record, "entryTime")), end).toMinutes();
        long hours = Math.max(1, (minutes + 59) / 60) - discountMinutes(record) / 60;
        return Math.max(0, hours) * root(s).get("parkingHourlyRate").getAsDouble();
    }

    /** Adds a free-parking transaction (PGS type 2) to a record. */
    static void redeem(JsonObject record, String couponID, int minutes) {
        JsonObject t = new JsonObject();
        t.addProperty("epanNo", str(record, "epanNo"));
        t.addProperty("couponID", couponID);
        t.addProperty("discount", minutes);
        t.addProperty("paymentMean", 4);
        t.addProperty("transactionTime", now());
        t.addProperty("transactionType", 2);
        arr(record, "_tx").add(t);
    }
}
