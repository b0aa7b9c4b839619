package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import static stubserver.ParkingData.*;

/**
 * Stands in for the car park's gate and payment system (PGS) at /pgs/COMMAND/: JSON POSTs with "Authorization: Bearer"
 * a token from Gravitas getPGSToken. Parking records come from the gate (see {@link ParkingData#enter}); fees from the
 * entry time and the hourly rate, less the free hours redeemed on the record.
 */
public class Pgs {
    static void install(StubServer server) {
        server.context("/pgs/", ex -> {
            String command = ex.getRequestURI().getPath().replaceAll("^/pgs/|/$", "");
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            JsonObject b = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
            Object reply;
            synchronized (server.store) {
                reply = ParkingCommands.validPgsToken(server.store, auth) ? command(server.store, command, b) : null;
            }
            System.out.println("[pgs] " + command);
            if (reply == null) StubServer.send(ex, 401, "application/json", "{\"status\":0}".getBytes(StandardCharsets.UTF_8));
            else server.json(ex, reply);
        });
    }

    static Object command(Store s, String command, JsonObject b) {
        switch (command) {
            case "getMemberParkingRecord": {
                JsonObject r = latestRecord(s, str(b, "lpn"), str(b, "octopusNo"));
                JsonObject m = r != null || str(b, "memberID").isEmpty() ? null : s.member(str(b, "memberID"));
                if (m != null)
                    for (JsonElement c : arr(member(s, str(m, "memberID")), "cars"))
                        if (r == null) r = openRecord(s, str(c.getAsJsonObject(), "carPlate"));
                return Map.of("data", List.of(view(s, r)));
            }
            case "getParkingPayment": {
                JsonObject r = record(s, str(b, "epanNo"));
                JsonArray data = new JsonArray();
                if (r != null) {
                    JsonObject fee = new JsonObject();
                    fee.addProperty("epanNo", str(r, "epanNo"));
                    fee.addProperty("discount", 0);
                    fee.addProperty("dayParkingFlag", 0);
                    fee.addProperty("paidAmount", fee(s, r));
                    fee.addProperty("paymentMean", 1);
                    fee.addProperty("transactionTime", now());
                    fee.addProperty("transactionType", 3);
                    data.add(fee);
                    data.addAll(arr(r, "_tx"));
                }
                return Map.of("data", data);
            }
            case "updateParkingPayment": {
                // 1 redeemed; 0 or -1 invalid; -2 code already used; -3 code expired
                JsonObject r = record(s, str(b, "epanNo"));
                if (r == null) return Map.of("status", 0);
                String code = str(b, "couponID");
                int minutes = b.has("discount") ? b.get("discount").getAsInt() : 0;
                JsonObject c = null;
                if (!code.isEmpty()) {
                    for (JsonElement e : root(s).getAsJsonArray("shopParkingCodes"))
                        if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) c = e.getAsJsonObject();
                    if (c == null) return Map.of("status", -1);
                    if (c.has("_usedBy")) return Map.of("status", -2);
                    if (LocalDateTime.now().isAfter(time(str(c, "expiry")))) return Map.of("status", -3);
                    minutes = c.get("hours").getAsInt() * 60;
                }
                if (minutes <= 0 || r.has("exitTime") || arr(r, "_tx").size() > 0) return Map.of("status", 0);
                if (c != null) c.addProperty("_usedBy", str(r, "epanNo"));
                redeem(r, code, minutes);
                return Map.of("status", 1);
            }
            case "updateTouchFreeBookingParkingRecord": {
                JsonObject m = s.member(str(b, "memberID")), r = openRecord(s, str(b, "lpn"));
                if (m == null || r == null || !str(m, "memberID").equals(ownerOf(s, str(b, "lpn")))
                        || !str(member(s, str(m, "memberID")), "TouchfreeStatus").equalsIgnoreCase("enable")) return Map.of("status", 0);
                if (str(b, "inOutFlag").equals("2")) exit(s, m, r);
                return Map.of("status", 1);
            }
            default:
                return Map.of("status", 0);
        }
    }

    /** A touch-free exit: the gate opens, the fee is charged to the member's default card and the booking ends. */
    static void exit(Store s, JsonObject m, JsonObject r) {
        r.addProperty("exitTime", now());
        double fee = fee(s, r);
        boolean hasCard = false;
        for (JsonElement c : arr(member(s, str(m, "memberID")), "cards"))
            hasCard |= str(c.getAsJsonObject(), "cardStatus").equals("Default");
        JsonObject pay = new JsonObject();
        pay.addProperty("status", fee <= 0 || (hasCard && Billing.charge(fee)) ? "success" : "fail");
        pay.addProperty("car_plate", str(r, "lpn"));
        pay.addProperty("entry_time", str(r, "entryTime"));
        pay.addProperty("exit_time", str(r, "exitTime"));
        pay.addProperty("amount", (int) Math.round(fee));
        pay.addProperty("total_discount_hour", discountMinutes(r) / 60);
        r.add("_payment", pay);
        JsonObject booking = activeReservation(s, str(m, "memberID"));
        if (booking != null && str(booking, "carPlate").equalsIgnoreCase(str(r, "lpn"))) booking.addProperty("reserve_over", "1");
    }

    /** A record as PGS answers it; no record gives the "not found" one (its epanNo starts with 3). */
    static JsonObject view(Store s, JsonObject r) {
        JsonObject v = new JsonObject();
        v.addProperty("systemTime", now());
        if (r == null) {
            v.addProperty("epanNo", String.format("3%023d", 0));
            v.addProperty("status", "E1");
            return v;
        }
        int discount = discountMinutes(r);
        v.addProperty("epanNo", str(r, "epanNo"));
        v.addProperty("entryTime", str(r, "entryTime"));
        if (r.has("exitTime")) v.addProperty("exitTime", str(r, "exitTime"));
        v.addProperty("status", discount > 0 ? "N1" : "N2");
        v.addProperty("carPlateNumber", str(r, "lpn"));
        v.addProperty("parkingFee", fee(s, r));
        v.addProperty("octopusNumber", str(r, "octopus"));
        v.addProperty("canRedeemParking", discount == 0 && !r.has("exitTime"));
        v.addProperty("dayParkingFlag", 0);
        v.addProperty("discount", discount);
        return v;
    }
}
